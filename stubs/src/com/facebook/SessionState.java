// Stand-in for the Facebook SDK 3 com.facebook.SessionState: the states a Session passes through.
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED, OPENING and CLOSED_LOGIN_FAILED.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
