/*
 * Stand-in for the Facebook SDK 3's GraphMultiResult: a Graph API answer holding a "data" list.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphMultiResult extends GraphObject {
	public GraphMultiResult(JSONObject json) {
		super(json);
	}

	public GraphObjectList getData() {
		return new GraphObjectList(getInnerJSONObject().optJSONArray("data"));
	}
}
