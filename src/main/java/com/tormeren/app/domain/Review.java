package com.tormeren.app.domain;

import java.io.Serializable;

/**
 * Filled by Gson by field name. Serializable because the review screen receives it as an extra.
 * rating is a whole number from 1 to 5 as text; created_at starts with yyyy-MM-dd.
 */
public class Review implements Serializable {
	private String description;
	private String comment;
	private String rating;
	private String created_at;
	private User user;

	public String getDescription() {
		return description;
	}
	public String getComment() {
		return comment;
	}
	public String getRating() {
		return rating;
	}
	public String getCreated_at() {
		return created_at;
	}
	public User getUser() {
		return user;
	}
}
