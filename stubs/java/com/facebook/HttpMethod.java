/*
 * Stand-in for the Facebook SDK 3's HttpMethod: the HTTP method of a Graph API call.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
