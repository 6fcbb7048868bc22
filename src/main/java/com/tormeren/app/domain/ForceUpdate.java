/*
 * Holds the one boolean that RestClient.forceUpdate returns from the server's force-update check.
 */
package com.tormeren.app.domain;

public class ForceUpdate {
	boolean force_update;

	public boolean getForce_update() {
		return force_update;
	}

	public void setForce_update(boolean force_update) {
		this.force_update = force_update;
	}
}
