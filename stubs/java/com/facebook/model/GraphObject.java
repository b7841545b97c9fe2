/*
 * Stand-in for the Facebook SDK 3's GraphObject: an object of the Graph API, over its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	/** The JSON seen as the given kind of object (GraphUser, GraphMultiResult, ...). */
	public static <T extends GraphObject> T create(JSONObject json, Class<T> type) {
		try {
			return type.getConstructor(JSONObject.class).newInstance(json);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
