package com.tormeren.app.domain;

/**
 * One page of a property search. Gson fills the array from the JSON key properties.
 */
public class Properties {
	private Property[] properties;

	public Property[] getProperties() {
		return properties;
	}
}
