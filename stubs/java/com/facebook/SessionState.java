/*
 * Stand-in for the Facebook SDK 3's SessionState: the states a Session reports to its callbacks.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
