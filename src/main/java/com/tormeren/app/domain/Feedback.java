package com.tormeren.app.domain;

/**
 * Reply to the feedback and download-sources posts. No caller reads it, so Gson fills nothing.
 */
public class Feedback {
}
