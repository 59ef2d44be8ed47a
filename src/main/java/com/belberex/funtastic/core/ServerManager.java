/*
 * Sends requests to the studio server on one background thread, which the constructor starts.
 * doSendMail posts a form-encoded message and doGetJSONCats fetches a JSON file; both append to a
 * FIFO queue that keeps every pending entry. The worker sets each entry's response to the body,
 * ERROR, NORESULTS or TIMEOUT, then passes the entry to every registered listener on that thread.
 * stop clears listeners and queue and wakes the worker to exit.
 */
package com.belberex.funtastic.core;

import com.zenrodor.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.apache.http.util.EntityUtils;

public class ServerManager implements Runnable {

	/**
	 * Sentinel response values. OK is set before the body is read and is then always replaced by
	 * the body, NORESULTS or ERROR.
	 */
	public static final String OK="OK";
	public static final String ERROR="ERROR";
	public static final String TIMEOUT="TIMEOUT";
	public static final String NORESULTS="NORESULTS";


	public static final int METHOD_POST=0x02;
	public static final int METHOD_GET=0x03;

	public static final int SEND_MAIL=0x01;
	public static final int GET_JSONCATS=0x02;

	private final ArrayList<QueueEntry> _queue=new ArrayList<QueueEntry>();
	private final CopyOnWriteArrayList<ServerListener> _listeners=new CopyOnWriteArrayList<ServerListener>();
	private boolean stop;
	private Hashtable<String,String> _options=new Hashtable<String,String>();

	public ServerManager() {
		_options.put("ua", "Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		// Endpoints for doSendMail and doGetJSONCats respectively.
		_options.put("url", "http://studio.example/FuntasticFace/app/sendmail.asp");
		_options.put("urljson", "http://studio.example/CDN/FuntasticFace/elementsGroupsInfo.json");
		
		new Thread(this).start();
	}

	public void registerListener(ServerListener listener) {
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}

	public void removeListener(ServerListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	public void enqueue(QueueEntry entry) {
		MyLog.d(MyLog.logName, "Manager add entry request: " + entry.request);
		MyLog.d(MyLog.logName, "Manager add entry body: " + entry.requestBody);
		synchronized (_queue) {
			_queue.add(entry);
			_queue.notify();
		}
	}

	public void run() {
		while ((!stop) || (!_queue.isEmpty())) {
			QueueEntry entry = null;
			synchronized (_queue) {
				while (!stop && _queue.isEmpty()) {
					try {
						_queue.wait();
					} catch (InterruptedException e) {
					}
				}
				if (!_queue.isEmpty()) {
					entry = _queue.get(0);
					_queue.remove(0);
				}
			}
			if (entry != null) {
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
					// Surrounding whitespace is trimmed from the URL before it is parsed.
					entry.request=entry.request.trim();
					HttpResponse response;
					//apenas usado por sendmail que precisa de dados POST
					if(entry.httpMethod==METHOD_POST)
					{
						HttpPost methodPost = new HttpPost(entry.request); // HttpPost
						methodPost.addHeader("User-Agent", _options.get("ua"));			
						methodPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
						StringEntity se = new StringEntity(entry.requestBody, HTTP.UTF_8);
						
						se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded"));
						methodPost.setEntity(se);
						response = client.execute(methodPost);
					}else{
						HttpGet methodGet = new HttpGet(entry.request); // HttpGet

						methodGet.addHeader("User-Agent", _options.get("ua"));			
						methodGet.addHeader("Content-Type", "application/json");

						response = client.execute(methodGet);
					}
					// Any status other than 200 becomes ERROR without reading the body.
					if(response.getStatusLine().getStatusCode()!=200)
					{
						entry.response = ERROR;
					}else{		
						entry.response=OK;

						HttpEntity entity = response.getEntity();
						if (entity != null) {
							entry.response = EntityUtils.toString(entity);
							// An empty body becomes NORESULTS, so listeners can tell "nothing
							// returned" apart from real content.
							if(entry.response==null || entry.response.equals(""))
								entry.response=NORESULTS;

						} else {
							entry.response = ERROR;
						}
					}
					MyLog.d(MyLog.logName, entry.response);
				} 
				catch (SocketTimeoutException e) { 
					if(MyLog.LEVEL==3)
						e.printStackTrace();
					entry.response = TIMEOUT; 
				}
				catch (IOException e) {
					if(MyLog.LEVEL==3)
						e.printStackTrace();
					// Any I/O failure, not only a socket timeout, is reported as TIMEOUT.
					entry.response = TIMEOUT;
				}
				finally {
					client.getConnectionManager().shutdown();
				}
				// The connection manager is shut down before listeners run. Listeners are called
				// on the worker thread.
				notifyListeners(entry);
			}
		}
	}

	public void stop() {
		synchronized (_queue) {
			// Listeners are removed first, so a request still in flight when stop is called
			// reaches no one.
			_listeners.clear();
			stop = true;
			_queue.clear();
			_queue.notify();
		}
	}


	private void notifyListeners(QueueEntry entry) {
		// Walks a snapshot of the listener list, so register or remove during a callback is safe.
		for (ServerListener _listener : _listeners) {
			_listener.ServerEvent(entry);
		}
	}


	public class QueueEntry {
		public int httpMethod;
		public int method;
		public String response;
		public String request;
		public String requestBody;
		public boolean useSession=true;

		public QueueEntry(int httpMethod,int method, String request, String requestBody,boolean useSession) {
			this.httpMethod = httpMethod;
			this.method = method;
			this.request = request;
			this.requestBody = requestBody;
			this.useSession=useSession;
		}
	}

	public void doSendMail(String nome,String from,String text,String subject)
	{
		StringBuilder sbUrl = new StringBuilder(100);
		sbUrl.append(_options.get("url"));

		StringBuilder sbBody = new StringBuilder(100);
		// Each value is URL-encoded (UTF-8), so "&", "=" or "+" inside it stay in its field.
		sbBody.append("sender=").append(encode(nome)).append("&email=").append(encode(from)).append("&text=").append(encode(text)).append("&subject=").append(encode(subject));

		// Mail entries are created with useSession set to false.
		enqueue(new QueueEntry(METHOD_POST,SEND_MAIL, sbUrl.toString(), sbBody.toString(),false));
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unavailable, the value would be sent unencoded.
			return value;
		}
	}

	public void doGetJSONCats()
	{
		StringBuilder sbUrl = new StringBuilder(100);
		sbUrl.append(_options.get("urljson"));
		enqueue(new QueueEntry(METHOD_GET,GET_JSONCATS, sbUrl.toString(), null,false));
	}
}
