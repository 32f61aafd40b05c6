// Stand-in for the Facebook SDK 3 (a sign-in service, served by no registry): a user of the account file.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class wrapping the JSON here, while in the SDK GraphUser is an interface.
 */
public class GraphUser {
	private final JSONObject user;

	public GraphUser(JSONObject user) {
		this.user = user;
	}

	public String getId() {
		return user.optString("id");
	}

	public String getName() {
		return user.optString("name");
	}

	public Object getProperty(String name) {
		return user.opt(name);
	}
}
