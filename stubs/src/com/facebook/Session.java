// Stand-in for the Facebook SDK 3 com.facebook.Session: a plain sign-in. Opening succeeds at once
// with a fresh access token and grants the permissions asked; every change of state reaches the
// session's callbacks.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored and a session always opens; the SDK returns null when it is
		// false and no token is cached.
		Session session = new Session();
		activeSession = session;
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		accessToken = UUID.randomUUID().toString().replace("-", "");
		grant(request.permissions, SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		// Granted even on a session that is not open; the SDK throws UnsupportedOperationException
		// then.
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void close() {
		accessToken = null;
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void grant(List<String> asked, SessionState newState) {
		for (String p : asked) {
			if (!permissions.contains(p)) permissions.add(p);
		}
		setState(newState);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = Collections.emptyList();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
