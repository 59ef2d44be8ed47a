package com.zenrodor.TouchImage;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageTest {

	private TouchImage img;
	private int stops;

	@Before
	public void setUp() {
		img = new TouchImage(RuntimeEnvironment.getApplication());
		// Non-square, starting at the view's one-pixel offset: centre (51, 26).
		img.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		img.listener = new TouchImageListener() {
			public void didStopTouching() {
				stops++;
			}
		};
	}

	private void touch(int action, float... xy) {
		// Arguments come in x, y pairs, one pair per pointer. Pointer ids follow the pair index.
		int n = xy.length / 2;
		PointerProperties[] p = new PointerProperties[n];
		PointerCoords[] c = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new PointerProperties();
			p[i].id = i;
			c[i] = new PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		img.onTouch(img, MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void twoFingers(float... xy) {
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		// The second finger's index (1) goes in the action's pointer-index bits. The first finger
		// goes down alone beforehand, as on a device.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
	}

	@Test
	public void dragMovesByFingerOffset() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 30, 50);
		touch(MotionEvent.ACTION_UP, 30, 50);
		// The finger moved by (20, 40). Added to the one-pixel offset, the pan is (21, 41).
		assertEquals(21f, img.getPan().x, 0.01f);
		assertEquals(41f, img.getPan().y, 0.01f);
		// Lifting the finger reports didStopTouching exactly once.
		assertEquals(1, stops);
	}

	@Test
	public void pinchScalesAboutTheImageCentre() {
		twoFingers(40, 20, 60, 20);
		// The fingers spread from 20 apart to 40 apart, a scale of 2: width 100 becomes 200 while
		// the centre stays at (51, 26).
		touch(MotionEvent.ACTION_MOVE, 30, 20, 70, 20);
		RectF r = img.getImageRect();
		assertEquals(200f, r.width(), 0.01f);
		assertEquals(51f, r.centerX(), 0.01f);
		assertEquals(26f, r.centerY(), 0.01f);
	}

	@Test
	public void twistRotatesAboutTheImageCentre() {
		twoFingers(40, 20, 60, 20);
		// The finger line turns from horizontal to vertical, a quarter turn, so 100x50 becomes
		// 50x100.
		touch(MotionEvent.ACTION_MOVE, 50, 10, 50, 30);
		RectF r = img.getImageRect();
		assertEquals(50f, r.width(), 0.01f);
		assertEquals(100f, r.height(), 0.01f);
		assertEquals(51f, r.centerX(), 0.01f);
		assertEquals(26f, r.centerY(), 0.01f);
		// A later pinch on the turned image still scales about its centre.
		touch(MotionEvent.ACTION_UP, 50, 10);
		twoFingers(40, 20, 60, 20);
		touch(MotionEvent.ACTION_MOVE, 30, 20, 70, 20);
		r = img.getImageRect();
		// After the quarter turn the long side is vertical, so a 2x pinch shows in the height: 100
		// becomes 200.
		assertEquals(200f, r.height(), 0.01f);
		assertEquals(51f, r.centerX(), 0.01f);
		assertEquals(26f, r.centerY(), 0.01f);
	}

	@Test
	public void unitoolsHeldStillDoNotKeepChanging() {
		img.setMode(TouchImage.MODE_UNITOUCH);
		img.setTool(TouchImage.TOOL_ZOOM);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		// Repeating the same position must not apply the change again.
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		assertEquals(2f, img.getZoom(), 0.01f);
		img.setTool(TouchImage.TOOL_ROTATE);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 105, 10);
		// Holding still at 105 must leave the rotation at the 9 degrees set by the first move.
		touch(MotionEvent.ACTION_MOVE, 105, 10);
		assertEquals(9f, img.currentRotate, 0.01f);
		float[] v = new float[9];
		img.matrix.getValues(v);
		// Matrix value 1 is MSKEW_X, which is -scale*sin(angle). The zoom of 2 set earlier still
		// applies.
		assertEquals(-2 * Math.sin(Math.toRadians(9)), v[1], 0.01);
	}

	private int filtered(int color) {
		// The filter drawn here must be the very one set on the view.
		assertSame(img.getCurrentColorFilter(), img.getColorFilter());
		Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		src.eraseColor(color);
		Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setColorFilter(img.getCurrentColorFilter());
		// Drawing one pixel through the filter gives the filtered colour to read back.
		new Canvas(out).drawBitmap(src, 0, 0, p);
		return out.getPixel(0, 0);
	}

	private static void assertRgb(int r, int g, int b, int c) {
		// A tolerance of 1 allows for rounding in the colour matrix.
		assertEquals(r, Color.red(c), 1);
		assertEquals(g, Color.green(c), 1);
		assertEquals(b, Color.blue(c), 1);
	}

	@Test
	public void colourFilters() {
		int grey = Color.rgb(100, 100, 100);
		img.setBrightness(60);
		assertRgb(110, 110, 110, filtered(grey));
		// Settings stack, so this result includes the brightness of 60 set above.
		img.setContrast(100);
		assertRgb(200, 200, 200, filtered(grey));
		img.setSaturation(0);
		int g = filtered(Color.rgb(200, 0, 0));
		// At saturation 0 all three channels are equal.
		assertRgb(Color.red(g), Color.red(g), Color.red(g), g);
		img.setColor(50);
		assertRgb(200, 40, 10, filtered(Color.rgb(200, 40, 10)));
	}
}
