/*
 * Stand-in for the Facebook SDK 3's Response: the answer to one Graph API call, read from its JSON.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	private final Request request;
	private final String rawResponse;
	private final JSONObject json;
	private final FacebookRequestError error;

	Response(Request request, String rawResponse, JSONObject json, FacebookRequestError error) {
		this.request = request;
		this.rawResponse = rawResponse;
		this.json = json;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return getGraphObjectAs(GraphObject.class);
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return json == null ? null : GraphObject.create(json, graphObjectClass);
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public Request getRequest() {
		return request;
	}
}
