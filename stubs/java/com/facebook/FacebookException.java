/*
 * Stand-in for the Facebook SDK 3's FacebookException: an SDK call or dialog that failed.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}
}
