/*
 * Stand-in for the Facebook SDK 3's FacebookRequestError: why a Graph API call failed (the
 * answer's "error" message, or the failure of the call itself).
 */
package com.facebook;

public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
