package io.presage.utils.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.presage.Presage;
import io.presage.handlers.ActionHandler;
import io.presage.handlers.ActionRouter;
import io.presage.utils.network.AdListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdResponseHandlerTest {

    /**
     * These record what the router hands each registered handler, keyed by response key.
     */
    private final Map<String, Map<String, String>> routedFields = new HashMap<>();
    private final Map<String, List<Map<String, String>>> routedParams = new HashMap<>();
    private final Map<String, ResultCallback> routedCallbacks = new HashMap<>();
    private final List<AdResult> results = new ArrayList<>();
    private final List<RequestCallback> handled = new ArrayList<>();
    private final ResultCallback callback = results::add;
    private final AdListener2 listener = handled::add;
    private Application app;
    private AdResponseHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Presage.getInstance().setContext(app);
        // Only "ad" and "launch" get handlers; each receives the whole response's fields, as
        // "other" shows in the first test.
        for (final String key : new String[] {"ad", "launch"}) {
            ActionRouter.getInstance().register(key, new ActionHandler() {
                public void setParams(Map<String, String> params) { routedFields.put(key, params); }
                public void setParamList(List<Map<String, String>> list) { routedParams.put(key, list); }
                public void setCallback(ResultCallback c) { routedCallbacks.put(key, c); }
            });
        }
        setUpHandler();
    }

    /**
     * A fresh handler per case, with the listener set after construction, so earlier responses
     * leave nothing behind.
     */
    private void setUpHandler() {
        handler = new AdResponseHandler(app, callback);
        handler.setListener(listener);
    }

    // As the SDK's HTTP client hands a response over: through android-async-http's handler.
    private void respond(int status, String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status, "x"));
        response.setEntity(new StringEntity(body, "UTF-8"));
        handler.sendResponseMessage(response);
        // Delivery is posted to the main looper; idling runs it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An ad with id a1 of the given format, an application param with no required permissions, and
     * a launch key so routing is checked alongside.
     */
    private static String ad(String type, String params) {
        return "{\"ad\":{\"id\":\"a1\",\"campaign_id\":\"c1\",\"format\":{\"type\":\"" + type + "\",\"params\":"
                + params + "},\"params\":[{\"name\":\"application\",\"value\":{\"require_permissions\":[]}}]},"
                + "\"launch\":\"now\"}";
    }

    @Test
    public void responseKeysReachTheirHandlersAndTheCallbackHearsSuccess() throws Exception {
        handler.addParam("zone", "home");
        respond(200, "{\"launch\":\"now\",\"other\":\"x\"}");

        Map<String, String> fields = routedFields.get("launch");
        assertEquals("now", fields.get("launch"));
        assertEquals("x", fields.get("other"));
        // A param added before the response reaches handlers as a list entry whose "content" holds
        // the value.
        assertEquals("home", routedParams.get("launch").get(0).get("content"));
        assertSame(callback, routedCallbacks.get("launch"));
        assertFalse(routedFields.containsKey("ad"));
        assertEquals(1, results.size());
        assertEquals("success", results.get(0).status);
        // The callback gets the very map the handler got.
        assertSame(fields, results.get(0).fields);
        // On success the listener hears the handler itself, once.
        assertEquals(List.of(handler), handled);
    }

    @Test
    public void anAdOfAFormatItCanProcessBuildsItsController() throws Exception {
        respond(200, ad("multi_webviews", "{\"is_video\":false}"));

        // A processed ad is not routed to the "ad" handler; launch still is.
        assertFalse(routedFields.containsKey("ad"));
        assertEquals("now", routedFields.get("launch").get("launch"));
        assertEquals("success", results.get(0).status);
        // The registered AdVisibilityReceiver and the log line show the controller was built.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof AdVisibilityReceiver));
        assertTrue(ShadowLog.getLogsForTag("Presage").stream()
                .anyMatch(l -> l.msg.startsWith("Ad a1 (multi_webviews")));
    }

    @Test
    public void onlyMultiWebviewsExecuteOrALaunchWithTheMultiWebviewsHelperAreProcessed() throws Exception {
        // Each case is format type, format params and the expected outcome; "built" means not
        // routed.
        String[][] cases = {{"execute", "{}", "built"}, {"launch_activity", "{\"helper\":\"multi_webviews\"}", "built"},
                {"launch_activity", "{\"helper\":\"other\"}", "routed"}, {"banner", "{}", "routed"}};
        for (String[] c : cases) {
            // Cleared per case so an earlier routing can't satisfy a later assert.
            routedFields.clear();
            setUpHandler();
            respond(200, ad(c[0], c[1]));
            assertEquals(c[0] + " " + c[1], c[2].equals("routed"), routedFields.containsKey("ad"));
        }
    }

    @Test
    public void aFailureGivesFailureAndOnlyServerErrorsAreHandedBack() throws Exception {
        respond(404, "no");
        assertEquals("failure", results.get(0).status);
        // A failure carries no fields.
        assertNull(results.get(0).fields);
        // A 404 is not handed to the listener.
        assertTrue(handled.isEmpty());

        respond(500, "down");
        // Index 1: results accumulate across both responses.
        assertEquals("failure", results.get(1).status);
        assertEquals(List.of(handler), handled);
        // Nothing is routed on either failure.
        assertTrue(routedFields.isEmpty());
    }
}
