/*
 * Runs Graph API requests on one background thread, which the constructor starts. The get methods
 * build a URL and enqueue a QueueEntry. The worker takes entries oldest first, and doRequest sets
 * the entry's response to the body text, ERROR or TIMEOUT. The entry's listener, if any, is then
 * called on that worker thread. stop empties the queue and wakes the worker so its loop ends.
 */
package com.belberex.funtastic.core;

import android.util.Log;

import com.zenrodor.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class FacebookManager implements Runnable{

	/**
	 * Sentinel strings written into QueueEntry.response in place of a body when a request fails.
	 */
	public static final String ERROR="ERROR";
	public static final String TIMEOUT="TIMEOUT";

	/**
	 * Values for QueueEntry.httpMethod. doRequest treats any value other than METHOD_POST as a
	 * GET.
	 */
	public static final int METHOD_POST=0x02;
	public static final int METHOD_GET=0x03;

	/**
	 * Values for QueueEntry.method. enqueue compares them to drop older pending requests of the
	 * same kind.
	 */
	public static final int OPTION_GET_FRIENDS=0x01;
	public static final int OPTION_GET_ALBUMS=0x02;
	public static final int OPTION_GET_PHOTO=0x03;
	public static final int OPTION_GET_PHOTOS=0x04;

	
	private final ArrayList<QueueEntry> _queue=new ArrayList<QueueEntry>();
	private boolean stop;
	/**
	 * Holds the user agent string, which only POST requests send.
	 */
	private Hashtable<String,String> _options=new Hashtable<String,String>();

	public FacebookManager() {
		_options.put("ua", "Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		new Thread(this).start();
	}

	public void enqueue(QueueEntry entry) {
		// the access token is masked before logging
		MyLog.d(MyLog.logName, "Manager add entry request: " + String.valueOf(entry.request).replaceAll("access_token=[^&]*", "access_token=***"));
		Log.d(MyLog.logName, "Manager add entry body: " + entry.requestBody);
		synchronized (_queue) {
			// Matches are gathered first and removed afterwards, because removing from the list
			// while iterating it would throw ConcurrentModificationException.
			ArrayList<QueueEntry> dels=new ArrayList<QueueEntry>();
			for (QueueEntry op : _queue) {
				// Deduplication compares only the method code, not the URL or key. So a second
				// getPhoto call replaces a still-pending earlier one, even for a different photo.
				if(op.method==entry.method)
				{
					dels.add(op);	
				}
			}
			for (QueueEntry op : dels) {
				_queue.remove(op);
			}
			_queue.add(entry);
			// Wakes the worker if it is waiting on an empty queue.
			_queue.notify();
		}
	}

	public void run() {
		while ((!stop) ||(!_queue.isEmpty())) {
			QueueEntry entry=null;
			synchronized(_queue) {
				// Blocks until an entry arrives or stop is set. After stop, the queue has been
				// cleared, so nothing is taken and the outer loop exits.
				while (!stop && _queue.isEmpty()) {
					try { _queue.wait(); } catch(InterruptedException e) { Log.d(MyLog.logName, e.getMessage()); }
				}
				if(!_queue.isEmpty()) {
					entry=_queue.get(0);
					_queue.remove(0);
				}
			}
			if(entry!=null)
			{
				// The request and callback run outside the lock, so enqueue is never blocked
				// behind network I/O.
				doRequest(entry);
				if(entry.listener != null) {
					entry.listener.FacebookEvent(entry);
				}
			}
		}
	}

	public void stop() {
		synchronized (_queue) {
			stop = true;
			_queue.clear();
			_queue.notify();
		}
	}

	/**
	 * An inner class, so each entry is created through a FacebookManager instance. key is passed
	 * through untouched so a listener can tell responses apart.
	 */
	public class QueueEntry {
		public int httpMethod;
		public int method;
		public String response;
		public String request;
		public String requestBody;
		public FacebookListener listener;
		public String key;

		public QueueEntry(int httpMethod,int method, String request, String requestBody, FacebookListener listener, String key) {
			this.httpMethod = httpMethod;
			this.method = method;
			this.request = request;
			this.requestBody = requestBody;
			this.listener = listener;
			this.key = key;
		}
	}

	/**
	 * Each request gets a fresh client with 10-second connect and read timeouts. The outcome is
	 * stored in entry.response rather than returned.
	 */
	private void doRequest(QueueEntry entry){
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient client = new DefaultHttpClient(httpParameters); // HttpClient
		try{

			HttpResponse response;

			if(entry.httpMethod==METHOD_POST)
			{
				HttpPost methodPost = new HttpPost(entry.request); // HttpPost
				methodPost.addHeader("User-Agent", _options.get("ua"));			
				// A JSON content type is declared only for POST bodies. GET requests are sent
				// without extra headers.
				methodPost.addHeader("Content-Type", "application/json");
				StringEntity se = new StringEntity(entry.requestBody); 
				se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				methodPost.setEntity(se);
				response = client.execute(methodPost);
			}else{
				HttpGet methodGet = new HttpGet(entry.request); // HttpGet

				response = client.execute(methodGet);
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {

				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				StringBuilder str = new StringBuilder();
				String line = null;
				// Each line is rejoined with "\n", so the stored response ends with a newline even
				// when the body did not.
				while((line = reader.readLine()) != null){
					// Append data
					str.append(line + "\n");
				}
				in.close();
				entry.response = str.toString();
			} else {
				entry.response = ERROR;
			}
			Log.d(MyLog.logName, entry.response);
		} 
		catch (SocketTimeoutException e) { entry.response = TIMEOUT; }
		catch (IOException e) {
			// Any I/O failure, not only a socket timeout, is reported to listeners as TIMEOUT.
			entry.response = TIMEOUT;
		}
		catch (Exception e) { 
			entry.response = ERROR;
		}
		finally {
			// Closes the connection, including a response stream left open by a failed read.
			client.getConnectionManager().shutdown();
		}

	}
	
	//API
	public void getFriends(String sessionKey,FacebookListener l)
	{
		// The token is URL-encoded so characters such as "&" or "=" cannot split the query string.
		sessionKey=URLEncoder.encode(sessionKey);
		StringBuilder sbUrl = new StringBuilder(200);
		sbUrl.append("https://graph.facebook.com/me/friends").append("?access_token=").append(sessionKey).append("&format=json&fields=name");
		enqueue(new QueueEntry(METHOD_GET,OPTION_GET_FRIENDS, sbUrl.toString(), null, l,null));
	}
	
	public void getAlbums(String sessionKey,String id,FacebookListener l)
	{
		sessionKey=URLEncoder.encode(sessionKey);
		StringBuilder sbUrl = new StringBuilder(100);
		sbUrl.append("https://graph.facebook.com/").append(id).append("/albums").append("?access_token=").append(sessionKey);
		enqueue(new QueueEntry(METHOD_GET,OPTION_GET_ALBUMS, sbUrl.toString(), null, l,null));
	}
	
	public void getPhotos(String sessionKey,String albumId,FacebookListener l)
	{
		sessionKey=URLEncoder.encode(sessionKey);
		StringBuilder sbUrl = new StringBuilder(100);
		sbUrl.append("https://graph.facebook.com/").append(albumId).append("/photos").append("?access_token=").append(sessionKey);
		enqueue(new QueueEntry(METHOD_GET,OPTION_GET_PHOTOS, sbUrl.toString(), null, l,null));
	}
	
	public void getPhoto(String sessionKey,String photoId,FacebookListener l,String key)
	{
		sessionKey=URLEncoder.encode(sessionKey);
		StringBuilder sbUrl = new StringBuilder(100);
		sbUrl.append("https://graph.facebook.com/").append(photoId).append("?access_token=").append(sessionKey);
		enqueue(new QueueEntry(METHOD_GET,OPTION_GET_PHOTO, sbUrl.toString(), null, l,key));	
	}
	
}
