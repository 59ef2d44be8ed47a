package com.belberex.funtastic.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

	private static InputStream trickle(byte[] data) {
		// Hands out at most 3 bytes per read, as a network stream may.
		return new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(3, len));
			}
		};
	}

	@Test
	public void chunkedByteBlobFillsFromShortReadsAndWritesBack() throws Exception {
		byte[] data = new byte[10];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i + 1);
		// 10 bytes in chunks of 4 give 3 chunks of 4, 4 and 2. The last chunk holds only the
		// remainder.
		ChunkedByteBlob blob = new ChunkedByteBlob(10, 4);
		// With 3-byte reads, the fill must keep reading across chunk boundaries.
		blob.fillFrom(trickle(data));
		assertEquals(3, blob.totalChunks());
		assertEquals(2, blob.chunk(2).length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		blob.writeTo(out);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test(expected = EOFException.class)
	public void chunkedByteBlobRejectsAShortStream() throws Exception {
		// A 9-byte stream for a 10-byte blob ends early. It must fail with EOFException rather
		// than leave the last byte unset.
		new ChunkedByteBlob(10, 4).fillFrom(trickle(Arrays.copyOf(new byte[10], 9)));
	}

	@Test
	public void isPackBoughtOnlyForRowsMarkedBought() {
		DbManager db = new DbManager(RuntimeEnvironment.getApplication(), DbManager.DATABASE_NAME, null,
				DbManager.DATABASE_VERSION);
		// The rows are written directly, so only the groupid and isbuy columns matter here.
		db.getWritableDatabase().execSQL("INSERT INTO packs (groupid, isbuy) VALUES (?, ?), (?, ?)",
				new Object[] { "g1", 1, "g0", 0 });
		assertTrue(db.isPackBought("g1"));
		assertFalse(db.isPackBought("g0"));
		// A group with no row counts as not bought.
		assertFalse(db.isPackBought("none"));
		db.close();
	}
}
