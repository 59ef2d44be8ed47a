package com.belberex.funtastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberex.funtastic.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {

	private StubServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void explore() throws Exception {
		File data = Files.createTempDirectory("stub").toFile();
		File cdn = new File(data, "cdn");
		cdn.mkdirs();
		String base = "http://studio.example/CDN/FuntasticFace/";
		Files.write(new File(cdn, "elementsGroupsInfo.json").toPath(), ("{\"elementsGroupsInfo\":[{\"elementsGroupId\":\"hats\","
				+ "\"elementsGroupName\":{\"EN\":\"Hats\"},\"elementsGroupFreeUrl\":\"" + base + "hats_free.zip\",\"elementsGroupUrl\":\""
				+ base + "hats.zip\",\"elementsGroupVersion\":\"1\",\"elementPaidNum\":\"0\",\"elementsInfo\":[{\"elementBaseName\":\"hat\","
				+ "\"elementScale\":\"1\",\"elementPointX\":\"0\",\"elementPointY\":\"0\",\"elementVersion\":\"1\"}]}]}").getBytes());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cdn, "hats_free.zip")));
		zip.putNextEntry(new ZipEntry("hat.png"));
		zip.write(png(40, 40, Color.RED));
		zip.putNextEntry(new ZipEntry("thumbnails/tn_hat.png"));
		zip.write(png(20, 20, Color.RED));
		zip.close();
		for (int i = 0; server == null; i++) {
			try { server = StubServer.start(data); } catch (java.net.BindException e) { if (i > 300) throw e; Thread.sleep(1000); }
		}

		Robolectric.buildActivity(Main.class).setup();
		MainTest.idleUntil(() -> AppSettings.cats.size() == 1);
		AppSettings.original = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		AppSettings.original.eraseColor(Color.BLUE);

		Studio studio = Robolectric.buildActivity(Studio.class).setup().get();
		ViewGroup bar2 = studio.findViewById(AppSettings.getID("scrollbar2"));
		System.out.println("cats " + bar2.getChildCount() + " vis " + bar2.getVisibility());
		idle(100);
		System.out.println("after 100 vis " + bar2.getVisibility());
		for (int i = 0; i < 20; i++) { idle(100); }
		System.out.println("after 2s vis " + bar2.getVisibility());
		MainTest.idleUntil(() -> studio.getSharedPreferences("settings", 0).contains("hatsfree"));
		idle(1000);
		View cat = bar2.getChildAt(0);
		System.out.println("cat " + ((TextView) ((ViewGroup) cat).getChildAt(1)).getText() + " prog " + ((ViewGroup) cat).getChildAt(3).getVisibility());
		cat.performClick();
		idle(2000);
		ViewGroup bar3 = studio.findViewById(AppSettings.getID("scrollbar3"));
		System.out.println("bar3 " + bar3.getChildCount() + " vis " + bar3.getVisibility() + " w " + bar3.getWidth());
	}
}
