/*
 * Stand-in for the Facebook SDK 3's Request: one Graph API call, sent as real HTTP
 * (HttpURLConnection) to the Graph base URL (system property facebook.graph.url, default the real
 * Graph host) with the session's access token and the parameters. The callback gets the Response
 * on the main thread.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final HttpMethod method;
	final Callback callback;
	private Bundle parameters;
	private String version;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.method = method;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, response -> callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response));
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** The API version the path is asked under: "v2.2" asks for <base>/v2.2/me. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** A batch here sends its entries one after another as plain calls: the name labels nothing. */
	public void setBatchEntryName(String name) {
	}

	public void executeAsync() {
		RequestBatch batch = new RequestBatch();
		batch.add(this);
		batch.executeAsync();
	}

	/** Sends the call: an answer with an "error" object, or a call that failed, gives the error. */
	Response execute() {
		String raw = null;
		try {
			StringBuilder query = new StringBuilder();
			if (session != null && session.token != null)
				query.append("access_token=").append(URLEncoder.encode(session.token, "UTF-8"));
			for (String key : parameters.keySet())
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
			String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + (version == null ? "" : "/" + version) + (graphPath.startsWith("/") ? "" : "/") + graphPath;
			boolean post = method == HttpMethod.POST;
			HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
			connection.setRequestMethod(method.name());
			if (post) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JSONObject json = new JSONObject(raw);
			JSONObject error = json.optJSONObject("error");
			return error != null ? new Response(this, raw, null, new FacebookRequestError(error.optString("message"))) : new Response(this, raw, json, null);
		} catch (Exception e) {
			return new Response(this, raw, null, new FacebookRequestError(e.toString()));
		}
	}
}
