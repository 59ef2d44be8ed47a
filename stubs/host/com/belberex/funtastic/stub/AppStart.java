/*
 * The host's part of the start (what a device and the Play Store do): run by the README's start
 * command under Robolectric. It serves a copy of stubs/data with StubServer, makes the stand-in
 * Google Play billing service bindable, creates the launcher activity, lets the category load
 * finish, writes the window to target/screen.png, prints the texts it shows, then exits.
 */
package com.belberex.funtastic.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.belberex.funtastic.AppSettings;
import com.belberex.funtastic.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Path from = new File("stubs/data").toPath(), to = new File("target/start-data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path q = to.resolve(from.relativize(p));
				if (Files.isDirectory(p)) Files.createDirectories(q);
				else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		StubServer server = StubServer.start(to.toFile());

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
				new ComponentName(app, StandInBillingService.class), StandInBillingService.binder());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView cats = (TextView) main.findViewById(AppSettings.getID("cats"));
		for (int i = 0; i < 200 && cats.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View root = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream fos = new FileOutputStream("target/screen.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		printTexts(root);
		server.stop();
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}
}
