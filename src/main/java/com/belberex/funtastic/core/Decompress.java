/*
 * Extracts a zip archive, read from a file path or from a given stream, under a destination
 * prefix. Each output path is the prefix concatenated with the entry name, with no separator
 * added. Each entry must resolve inside the parent directory of that prefix before its folders are
 * made and its bytes copied. unzip returns true after the last entry and false after any
 * exception. The zip stream is closed in both cases.
 */
package com.belberex.funtastic.core;

import com.zenrodor.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class Decompress {
	private String _zipFile;
	private InputStream _zipis;
	private String _location;

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		// The destination folder is made up front: with an empty argument, _dirChecker creates the
		// directory named by _location itself.
		_dirChecker("");
	}
	
	public Decompress(InputStream zipFileis, String location) {
		_zipis = zipFileis;
		_location = location;

		_dirChecker("");
	}

	/**
	 * Returns false if extraction failed, so the caller knows the output may be partial.
	 */
	public boolean unzip() {
		ZipInputStream zin = null;
		try  {
			if(_zipFile!=null)
			{
				FileInputStream fin = new FileInputStream(_zipFile);
				zin = new ZipInputStream(fin);	
			}else{
				zin = new ZipInputStream(_zipis);
			}
			
			
			
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// Backslashes become slashes so both the containment check and the parent-folder
				// split see one separator style.
				String filepath=ze.getName().replace("\\", "/");
				if(!_isInsideLocation(filepath)) {
					MyLog.d("Decompress", "Skipping entry outside destination: " + ze.getName());
					continue;
				}
				// All parent folders of the entry are created, so archives without directory
				// entries also extract.
				if(filepath.contains("/")){
					String dir=filepath.substring(0, filepath.lastIndexOf("/"));
					_dirChecker(dir);
				}
				if(ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// ZipInputStream reports end of stream at the end of the current entry, so
					// this loop copies one entry only. The wrapper is not closed, because closing
					// it would close the archive stream before the next entry.
					BufferedInputStream in=new BufferedInputStream(zin);
					MyLog.d("Decompress", "File " + _location + filepath);
					FileOutputStream out = new FileOutputStream(new File(_location + filepath));
					
					
					byte b[]=new byte[1024];
					int n;
					try {
						// A read of 0 bytes writes nothing and loops again; only -1, the end of
						// the entry, stops the copy.
						while ((n = in.read(b,0,1024)) >= 0) {
							out.write(b, 0, n);
						}
					} finally {
						out.close();
					}
				}
			}
			
			// The caller's stream is closed as well and the field cleared, so this object cannot
			// unzip the same stream twice.
			if(_zipis!=null)
				_zipis.close();
			_zipis=null;
			zin.close();
			return true;
		} catch(Exception e) {
			MyLog.d("Decompress", "unzip", e);
			IOUtils.closeQuietly(zin);
			return false;
		}

	}

	private boolean _isInsideLocation(String path) throws IOException {
		// The base is _location cut after its last separator. For a location of "/data/out/", the
		// base is "/data/out". An entry "../x" resolves to "/data/x", lacks the "/data/out/"
		// prefix and is skipped. An entry "a/b.png" resolves to "/data/out/a/b.png" and passes.
		int cut = Math.max(_location.lastIndexOf('/'), _location.lastIndexOf(File.separatorChar));
		String baseDir = _location.substring(0, cut + 1);
		// A location with no separator at all uses the current directory as its base.
		String base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
		String target = new File(_location + path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
