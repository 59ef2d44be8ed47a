// Stand-in for the Presage SDK's relocated android-async-http handler
// (shared_presage.com.loopj.android.http.AsyncHttpResponseHandler): the served android-async-http 1.4.4 one.
package shared_presage.com.loopj.android.http;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
