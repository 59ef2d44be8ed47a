// Stand-in for the Facebook SDK 3 com.facebook.Response: a Graph call's JSON answer, its connection,
// and an error when the call failed (connection failure, HTTP error or an "error" object).
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	private final HttpURLConnection connection;
	private GraphObject graphObject;
	private FacebookRequestError error;

	Response(HttpURLConnection connection, int code, String body) {
		this.connection = connection;
		try {
			// A body that is no JSON object, such as true, becomes an error; the SDK wraps it as a
			// graph object.
			JSONObject json = new JSONObject(body);
			JSONObject err = json.optJSONObject("error");
			if (code != HttpURLConnection.HTTP_OK || err != null) {
				error = new FacebookRequestError(code, err != null ? err.optString("message") : body);
			} else {
				graphObject = new JsonGraphObject(json);
			}
		} catch (JSONException e) {
			error = new FacebookRequestError(code, e.toString());
		}
	}

	Response(HttpURLConnection connection, IOException exception) {
		this.connection = connection;
		error = new FacebookRequestError(-1, exception.toString());
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	private static class JsonGraphObject implements GraphUser {
		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public String getId() {
			return json.optString("id", null);
		}

		public String getName() {
			return json.optString("name", null);
		}
	}
}
