package com.belberex.funtastic.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

import com.belberex.funtastic.AppSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Test
	public void httpConnectionStoresDownsampledPngCache() throws Exception {
		// A 200x100 source against a limit of 100 must be halved to 100x50. A single colour makes
		// any pixel a fair check.
		Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick a free port, which is read back from getAddress() for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img.png", ex -> {
			// The exact body length is sent, so the response is fixed-length rather than chunked.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		server.start();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			AppSettings.context = ctx;
			AppSettings.dataRoot = ctx.getFilesDir();
			// The cache file name joins "cache" with the key passed as the second argument to
			// bitmap().
			File cache = new File(ctx.getFilesDir(), "cache7");
			new HttpConnection().bitmap("http://127.0.0.1:" + server.getAddress().getPort() + "/img.png", "7", 100);
			Bitmap got = null;
			// The download finishes off this thread, so this polls up to 100 times at 100 ms
			// (about 10 s) until the file decodes.
			for (int i = 0; i < 100 && got == null; i++) {
				Thread.sleep(100);
				got = BitmapFactory.decodeFile(cache.getPath());
			}
			assertNotNull(got);
			// 200 px wide with limit 100 gives sample factor 2
			assertEquals(100, got.getWidth());
			assertEquals(50, got.getHeight());
			// The colour must survive the downsampling and the PNG write.
			assertEquals(Color.BLUE, got.getPixel(10, 10));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void zipManagerUnzipsAndReportsStartThenSuccess() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry("a.txt"));
			zos.write("hello".getBytes());
			// Two folders deep, with no directory entries for them.
			zos.putNextEntry(new ZipEntry("d/e/b.txt"));
			zos.write("world".getBytes());
		}
		HandlerThread t = new HandlerThread("zip");
		t.start();
		final LinkedBlockingQueue<Integer> what = new LinkedBlockingQueue<Integer>();
		// The callback runs on thread t and queues each message's what. The test reads them in
		// order with a timeout.
		Handler h = new Handler(t.getLooper(), m -> { what.add(m.what); return true; });
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// More jobs than run at once: each must free its place for the next.
		for (int i = 0; i <= ConnectionManager.MAX_CONNECTIONS; i++) {
			new ZipManager(h).create(ZipManager.UNZIP_IS, new ByteArrayInputStream(bos.toByteArray()),
					dir + "/z" + i + "/");
			// poll gives null after 5 s, which fails the check instead of hanging the test.
			assertEquals(Integer.valueOf(ZipManager.DID_START), what.poll(5, TimeUnit.SECONDS));
			assertEquals(Integer.valueOf(ZipManager.DID_SUCCEED), what.poll(5, TimeUnit.SECONDS));
			// "hello" is 5 bytes.
			assertEquals(5, new File(dir, "z" + i + "/a.txt").length());
		}
		// The file form unzips the file at the given path.
		File zip = new File(dir, "p.zip");
		java.nio.file.Files.write(zip.toPath(), bos.toByteArray());
		new ZipManager(h).create(ZipManager.UNZIP_PATH, zip.getPath(), dir + "/zp/");
		assertEquals(Integer.valueOf(ZipManager.DID_START), what.poll(5, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(ZipManager.DID_SUCCEED), what.poll(5, TimeUnit.SECONDS));
		assertEquals(5, new File(dir, "zp/a.txt").length());
		assertEquals(5, new File(dir, "zp/d/e/b.txt").length());
		t.quit();
	}

	@Test
	public void connectionManagerHoldsExtraJobsUntilOneCompletes() throws Exception {
		final ConnectionManager cm = ConnectionManager.getInstance();
		final CountDownLatch release = new CountDownLatch(1);
		// These fill every slot with jobs that block until release opens.
		for (int i = 0; i < ConnectionManager.MAX_CONNECTIONS; i++) {
			cm.push(new Runnable() {
				public void run() {
					try { release.await(); } catch (InterruptedException e) { }
					// Without didComplete the slot stays taken and the held job below never
					// starts.
					cm.didComplete(this);
				}
			});
		}
		final CountDownLatch started = new CountDownLatch(1);
		cm.push(new Runnable() {
			public void run() {
				started.countDown();
				cm.didComplete(this);
			}
		});
		// No start within 300 ms shows the extra job is queued while all slots are busy.
		assertFalse(started.await(300, TimeUnit.MILLISECONDS));
		release.countDown();
		// Freeing one slot must let the queued job run.
		assertTrue(started.await(5, TimeUnit.SECONDS));
	}
}
