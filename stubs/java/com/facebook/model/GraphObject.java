// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here: an object of the profile
// (the user or its location) whose properties are read by name.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public Object getProperty(String propertyName) {
		Object value = json.opt(propertyName);
		return value == JSONObject.NULL ? null : value;
	}

	String getString(String propertyName) {
		Object value = getProperty(propertyName);
		return value == null ? null : value.toString();
	}
}
