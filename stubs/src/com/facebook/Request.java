// Stand-in for the Facebook SDK 3 com.facebook.Request: a Graph API call made over real HTTP to
// https://graph.facebook.com/, with the parameters and the session's access token; uploads go as
// multipart POSTs.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.UUID;

public class Request {
	static final String GRAPH_BASE = "https://graph.facebook.com/";
	private final Session session;
	private final String graphPath;
	private final String httpMethod;
	private Bundle parameters = new Bundle();
	private Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, String graphPath, String httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", "GET", new Callback() {
			public void onCompleted(Response response) {
				// A null callback throws here; the SDK's newMeRequest skips a null callback.
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, "GET", callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", "POST", callback);
		request.parameters.putParcelable("picture", image);
		return request;
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		if (!file.isFile()) throw new FileNotFoundException(file.getPath());
		Request request = new Request(session, "me/videos", "POST", callback);
		// The File itself is kept and read when sent; the SDK opens a ParcelFileDescriptor for it
		// here.
		request.parameters.putSerializable(file.getName(), file);
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/** Runs the call on the calling thread. */
	Response execute() {
		HttpURLConnection connection = null;
		try {
			Bundle params = new Bundle(parameters);
			if (session != null && session.getAccessToken() != null) params.putString("access_token", session.getAccessToken());
			if (httpMethod.equals("GET")) {
				StringBuilder query = new StringBuilder();
				for (String key : params.keySet()) {
					query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
				}
				// Only the given parameters and token are sent; the SDK also adds format=json and
				// sdk=android.
				connection = (HttpURLConnection) new URL(GRAPH_BASE + graphPath + query).openConnection();
			} else {
				connection = (HttpURLConnection) new URL(GRAPH_BASE + graphPath).openConnection();
				writeMultipart(connection, params);
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			return new Response(connection, code, body);
		} catch (IOException e) {
			return new Response(connection, e);
		}
	}

	void deliver(Response response) {
		if (callback != null) callback.onCompleted(response);
	}

	private static void writeMultipart(HttpURLConnection connection, Bundle params) throws IOException {
		String boundary = UUID.randomUUID().toString();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		DataOutputStream w = new DataOutputStream(out);
		for (String key : params.keySet()) {
			Object value = params.get(key);
			w.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"");
			if (value instanceof Bitmap) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
				w.writeBytes("; filename=\"" + key + ".png\"\r\nContent-Type: image/png\r\n\r\n");
				png.writeTo(w);
			} else if (value instanceof File) {
				w.writeBytes("; filename=\"" + ((File) value).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				Files.copy(((File) value).toPath(), w);
			} else {
				w.writeBytes("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
				w.write(String.valueOf(value).getBytes("UTF-8"));
			}
			w.writeBytes("\r\n");
		}
		w.writeBytes("--" + boundary + "--\r\n");
		w.flush();
		out.close();
	}
}
