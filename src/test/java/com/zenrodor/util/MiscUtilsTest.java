package com.zenrodor.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File png(int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = tmp.newFile();
		try (FileOutputStream fos = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return f;
	}

	@Test
	public void encryptedPackImageDecryptsToTheSameBitmap() throws Exception {
		// generateKey sets the key that encrypt and decryptBitmap both use afterwards, so it must
		// come first.
		MiscUtils.generateKey("seed".getBytes());
		File plain = png(8, 4, Color.RED), enc = tmp.newFile();
		MiscUtils.encrypt(new FileInputStream(plain), new FileOutputStream(enc));
		// The encrypted file must differ from the PNG, or decrypting would prove nothing.
		assertFalse(Arrays.equals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(enc.toPath())));
		Bitmap b = MiscUtils.decryptBitmap(enc);
		assertEquals(8, b.getWidth());
		assertEquals(Color.RED, b.getPixel(3, 3));
	}

	@Test
	public void prescaleFactors() throws Exception {
		File f = png(1000, 600, Color.GREEN);
		// From a file: a power of two nearest to the ratio; from a stream: the ratio rounded up.
		assertEquals(2, MiscUtils.loadPrescaledBitmapSize(f.getPath(), 400));
		assertEquals(3, MiscUtils.loadPrescaledBitmapSize(new FileInputStream(f), 400));
		// 0 means the default limits (1200 and 1600), which 1000 px is within.
		assertEquals(1, MiscUtils.loadPrescaledBitmapSize(f.getPath(), 0));
		assertEquals(1, MiscUtils.loadPrescaledBitmapSize(new FileInputStream(f), 0));
	}

	@Test
	public void convertToMutableKeepsPixels() throws Exception {
		int[] px = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		Bitmap in = Bitmap.createBitmap(px, 2, 2, Bitmap.Config.ARGB_8888);
		// A bitmap made from a pixel array is immutable, which is the input convertToMutable is
		// for.
		assertFalse(in.isMutable());
		Bitmap out = MiscUtils.convertToMutable(in, tmp.getRoot());
		assertTrue(out.isMutable());
		// Pixel (0, 1) is row 1, column 0, index 2 of px: BLUE, so row order is kept.
		assertEquals(Color.BLUE, out.getPixel(0, 1));
		// The temporary file used during the copy must be removed afterwards.
		assertFalse(new File(tmp.getRoot(), "temp.tmp").exists());
	}

	@Test
	public void deleteRecursiveRemovesTree() throws Exception {
		File d = tmp.newFolder("d");
		new File(d, "s").mkdir();
		new File(d, "s/f.txt").createNewFile();
		new File(d, "g.txt").createNewFile();
		MiscUtils.deleteRecursive(d);
		// The tree holds a non-empty subfolder, so deletion has to recurse before removing d.
		assertFalse(d.exists());
	}

	/**
	 * Returns one row under whatever column is asked for, with the path built from the URI's last
	 * segment: .../42 gives /sdcard/DCIM/p42.jpg.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(proj);
			c.addRow(new Object[] { "/sdcard/DCIM/p" + uri.getLastPathSegment() + ".jpg" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void realPathFromImageContentUri() {
		Robolectric.setupContentProvider(Media.class, "media");
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("/sdcard/DCIM/p42.jpg",
				MiscUtils.getRealPathFromURI(Uri.parse("content://media/external/images/media/42"), act));
	}
}
