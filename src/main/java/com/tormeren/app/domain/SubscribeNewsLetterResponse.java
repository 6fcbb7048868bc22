/*
 * Result type of both newsletter calls in RestClient, holding one boolean that is read and written
 * through getSubscribe and setSubscribe.
 */
package com.tormeren.app.domain;

public final class SubscribeNewsLetterResponse {

    private boolean subscribed;

    public void setSubscribe(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean getSubscribe() {
        return subscribed;
    }

}
