package com.tormeren.app.domain;

import java.io.Serializable;

/**
 * Filled by Gson by field name. The id is the user token the app stores after signing in.
 * Serializable because a Review carries its author.
 */
public class User implements Serializable {
	private String id;
	private String name;
	private String profile_picture;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getProfile_picture() {
		return profile_picture;
	}
}
