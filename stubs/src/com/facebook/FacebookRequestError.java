// Stand-in for the Facebook SDK 3 com.facebook.FacebookRequestError: why a Graph call failed (the
// HTTP status and the server's message, or the connection's exception).
package com.facebook;

public class FacebookRequestError {
	private final String description;

	FacebookRequestError(int requestStatusCode, String errorMessage) {
		// toString gives "status: message"; the SDK's gives a braced list of HTTP status, error
		// code, type and message.
		description = requestStatusCode + ": " + errorMessage;
	}

	@Override
	public String toString() {
		return description;
	}
}
