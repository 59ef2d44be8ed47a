package com.zenrodor.util;

import com.zenrodor.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;
    private InputStream _zipis;
    private DecompressListener listener;
    private int id;

    public Decompress(String zipFile, String location, DecompressListener listener, int id) {
        this.id = id;
        this.listener = listener;
        this._zipFile = zipFile;
        this._location = location;
        _dirChecker("");
    }

    public Decompress(InputStream zipStream, String location, DecompressListener listener) {
        this.listener = listener;
        this._zipis = zipStream;
        this._location = location;
        _dirChecker("");
    }

    public boolean unzip() {
        try {
            int count = 0;
            int totFiles = 0;
            BufferedInputStream in = null;
            FileInputStream fin = null;
            ZipFile zip = null;
            ZipInputStream zin = null;

            if (_zipFile != null) {
                zip = new ZipFile(_zipFile);
                totFiles = zip.size();
                fin = new FileInputStream(_zipFile);
                zin = new ZipInputStream(fin);
            } else {
                zin = new ZipInputStream(_zipis);
            }

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String filepath = ze.getName().replace("\\", "/");
                if (!_isInsideLocation(new File(_location + filepath))) {
                    MyLog.d("Decompress", "Skipping entry " + ze.getName());
                    continue;
                }
                if (filepath.contains("/")) {
                    String dir = filepath.substring(0, filepath.lastIndexOf("/"));
                    _dirChecker(dir);
                }

                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());

                } else {

                    in = new BufferedInputStream(zin);
                    MyLog.d("Decompress", "File " + _location + filepath);
                    FileOutputStream out = new FileOutputStream(new File(_location + filepath));
                    int n;
                    byte[] buffer = new byte[1024];

                    while ((n = in.read(buffer, 0, 1024)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                }
                count++;
                // the total is only known when reading from a zip file
                if (listener != null && totFiles > 0) {
                    listener.onZipPercent(count * 100 / totFiles, id);
                }

            }
            if (in != null)
                in.close();
            if (_zipis != null)
                _zipis.close();
            _zipis = null;
            if (zip != null) {
                zip.close();
            }
            zin.close();
            return true;
        } catch (Exception e) {
            MyLog.d("Decompress", e, "unzip");
            return false;
        }

    }

    private boolean _isInsideLocation(File target) throws IOException {
        String base = new File(_location).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }


    public interface DecompressListener {

        void onZipPercent(int percent, int id);

    }

}
