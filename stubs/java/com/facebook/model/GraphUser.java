// Stand-in for the Facebook SDK 3 sign-in, which cannot be had here: the signed-in user, read
// from the profile given with -Dfacebook.profile (see com.facebook.Session).
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getString("id");
	}

	public String getFirstName() {
		return getString("first_name");
	}

	public String getLastName() {
		return getString("last_name");
	}

	public String getBirthday() {
		return getString("birthday");
	}

	public GraphObject getLocation() {
		Object location = getProperty("location");
		return location instanceof JSONObject ? new GraphObject((JSONObject) location) : null;
	}
}
