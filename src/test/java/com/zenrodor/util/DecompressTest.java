package com.zenrodor.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String zip(String... names) throws Exception {
		File f = tmp.newFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				zos.putNextEntry(new ZipEntry(n));
				zos.write(n.getBytes());
			}
		}
		return f.getPath();
	}

	@Test
	public void unzipsFileAndReportsProgress() throws Exception {
		final ArrayList<Integer> seen = new ArrayList<Integer>();
		String out = tmp.getRoot() + "/out/";
		new Decompress(zip("a.txt", "d/b.txt"), out, new Decompress.DecompressListener() {
			public void onZipPercent(int percent, int id) {
				// Packs percent and id into one number: 50 % with id 7 gives 507, so one list
				// checks both.
				seen.add(percent * 10 + id);
			}
		}, 7).unzip();
		// Two entries give 50 then 100; by bytes (5 of 12) the first would be 41, so progress
		// counts entries.
		assertEquals(Arrays.asList(507, 1007), seen);
		assertEquals("d/b.txt", new String(Files.readAllBytes(new File(out, "d/b.txt").toPath())));
	}

	@Test
	public void unzipsNestedFoldersAndReportsFailure() throws Exception {
		String out = tmp.getRoot() + "/out/";
		// A null listener must be accepted.
		assertTrue(new Decompress(zip("d/e/f.txt"), out, null, 0).unzip());
		assertEquals("d/e/f.txt", new String(Files.readAllBytes(new File(out, "d/e/f.txt").toPath())));
		File bad = tmp.newFile();
		Files.write(bad.toPath(), "not a zip".getBytes());
		// A file that isn't a zip makes unzip return false rather than throw.
		assertFalse(new Decompress(bad.getPath(), out, null, 0).unzip());
	}

	@Test
	public void skipsEntriesOutsideTheDestination() throws Exception {
		String out = tmp.getRoot() + "/out/";
		new Decompress(zip("../evil.txt", "ok.txt"), out, null, 0).unzip();
		assertTrue(new File(out, "ok.txt").exists());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
