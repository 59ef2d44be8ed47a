package com.belberex.funtastic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belberex.funtastic.stub.StubServer;
import com.zenrodor.fb.FBMainTest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's TLS (SunJSSE) fails with Conscrypt installed
public class FacebookManagerTest {
	/**
	 * The listener is called from other threads. Entries are keyed by method, so there is one per
	 * call kind.
	 */
	final Map<Integer, FacebookManager.QueueEntry> got = new ConcurrentHashMap<Integer, FacebookManager.QueueEntry>();
	CountDownLatch done;
	/**
	 * done is read when the listener fires, so each test sets it before making calls.
	 */
	final FacebookListener listener = e -> {
		got.put(e.method, e);
		done.countDown();
	};
	final FacebookManager manager = new FacebookManager();
	StubServer server;

	@After
	public void tearDown() {
		// This runs after every test, pass or fail, so no manager or server is carried into the
		// next test.
		manager.stop();
		if (server != null) server.stop();
	}

	@Test
	public void fourCallsReachTheListenerWithTheBody() throws Exception {
		server = StubServer.start(FBMainTest.graphData());
		done = new CountDownLatch(4);
		// A token containing '&' must still bring back the friends body.
		manager.getFriends("t&k", listener);
		manager.getAlbums("tok", "100", listener);
		manager.getPhotos("tok", "a100", listener);
		manager.getPhoto("tok", "a100_beach", listener, "k1");
		// A single 20 s wait covers all four calls finishing in any order.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(got.get(FacebookManager.OPTION_GET_FRIENDS).response.contains("\"name\":\"Bruno Costa\""));
		assertTrue(got.get(FacebookManager.OPTION_GET_ALBUMS).response.contains("\"name\":\"Holidays\""));
		assertTrue(got.get(FacebookManager.OPTION_GET_PHOTOS).response.contains("\"id\":\"a100_sunset\""));
		FacebookManager.QueueEntry photo = got.get(FacebookManager.OPTION_GET_PHOTO);
		assertTrue(photo.response.contains("media/a100/beach.png"));
		// The key given to getPhoto comes back unchanged on its entry.
		assertEquals("k1", photo.key);
	}

	@Test
	public void unreachableServerIsReportedAsTimeout() throws Exception {
		// No server is started here, so the call cannot connect. Its response must be the TIMEOUT
		// text.
		done = new CountDownLatch(1);
		manager.getAlbums("tok", "100", listener);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(FacebookManager.TIMEOUT, got.get(FacebookManager.OPTION_GET_ALBUMS).response);
	}
}
