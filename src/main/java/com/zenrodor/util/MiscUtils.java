package com.zenrodor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class MiscUtils {


    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static String getRealPathFromURI(Uri contentUri, Activity act) {
        RealPath pathFinder;
        if (Build.VERSION.SDK_INT >= 11) {
            pathFinder = new RealPathNew();
        } else {
            pathFinder = new RealPathOld();
        }
        return pathFinder.getRealPathFromURI(contentUri, act);
    }

    public static int loadPrescaledBitmapSize(String imagePath, int preferedMaxSize) {
        int IMAGE_MAX_SIZE = preferedMaxSize > 0 ? preferedMaxSize : 1200;
        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, o);

        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            scale = (int) Math.pow(
                    2,
                    (int) Math.round(Math.log(IMAGE_MAX_SIZE
                            / (double) Math.max(o.outHeight, o.outWidth))
                            / Math.log(0.5)));
        }
        return scale;
    }

    public static int loadPrescaledBitmapSize(InputStream imageStream, int preferedMaxSize) {

        int IMAGE_MAX_SIZE = preferedMaxSize != 0 ? preferedMaxSize : 1600;
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, o);

        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            if (o.outWidth > o.outHeight) {
                scale = (int) Math.ceil((float) o.outWidth / IMAGE_MAX_SIZE);
            } else {
                scale = (int) Math.ceil((float) o.outHeight / IMAGE_MAX_SIZE);
            }
        }
        return scale;
    }

    public static byte[] mailFinger;

    public static void generateKey(byte[] seed) {
        KeyGenerator kgen;
        try {
            kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(seed);
            kgen.init(256, sr);
            SecretKey skey = kgen.generateKey();
            mailFinger = skey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    public static void encrypt(FileInputStream fis, FileOutputStream fos)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        SecretKeySpec sks = new SecretKeySpec(mailFinger, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        try {
            byte[] encrypted = cipher.doFinal(IOUtils.toByteArray(fis));
            IOUtils.write(encrypted, fos);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        fis.close();
        fos.close();
    }

    public static Bitmap decryptBitmap(File f) {

        SecretKeySpec sks = new SecretKeySpec(mailFinger, "AES");
        Bitmap bitmap = null;

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            FileInputStream fis = new FileInputStream(f);
            byte[] bytes = IOUtils.toByteArray(fis);
            fis.close();

            byte[] decrypted = cipher.doFinal(bytes);
            bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (IOException e) {
        } catch (BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        }
        return bitmap;
    }

    public static Bitmap decrypt(FileInputStream fis)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        SecretKeySpec sks = new SecretKeySpec(mailFinger, "AES");
        Bitmap bitmap = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            byte[] bytes = IOUtils.toByteArray(fis);

            byte[] decrypted = cipher.doFinal(bytes);
            bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
        } catch (BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        }

        return bitmap;
    }

    public static Bitmap convertToMutable(Bitmap imgIn, File file) {
        try {
            // this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.

            // Now create a RandomAccessFile.
            // The mode "rw" indicate to Java that we will read and write in this file.

            File temp = new File(file, "temp.tmp");
            RandomAccessFile randomAccessFile = new RandomAccessFile(temp, "rw");


            // Get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            FileChannel channel = randomAccessFile.getChannel();
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);

            imgIn = Bitmap.createBitmap(width, height, type);

            ((Buffer) map).position(0);

            imgIn.copyPixelsFromBuffer(map);


            channel.close();
            randomAccessFile.close();

            temp.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imgIn;
    }

    public static boolean isKindleFire() {
        if (Build.MANUFACTURER.equals("Amazon")
                && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"))) {
            return true;
        } else {
            return false;
        }
    }

    public static int getSmallestWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        int widthDp = (int) (widthPixels / displayMetrics.density);
        int heightDp = (int) (heightPixels / displayMetrics.density);
        return Math.min(widthDp, heightDp);
    }

    // Calculate the number of inches of the hardware screen
    public static double getScreenInches(Context context) {
        double screenInches = 0;

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        } catch (Throwable t) {
        }

        return screenInches;
    }

    public static boolean isWide(int width, int height) {
        float ls = ((float) width / (float) height);

        float standardLandscape = 1.3333333333333f;
        float standardWidescreen = 1.7777777777778f;

        float deltaLandscape = Math.abs(ls - standardLandscape);
        float deltaWidescreen = Math.abs(ls - standardWidescreen);
        return deltaLandscape > deltaWidescreen;
    }
}
