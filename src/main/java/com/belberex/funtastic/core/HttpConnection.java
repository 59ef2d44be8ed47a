/*
 * Downloads an image, decodes it and saves it as a PNG cache file named "cache" followed by the
 * extra string. Large images are downsampled when limitSize is positive. The file goes under
 * AppSettings.dataRoot when external storage is mounted, and into app-internal storage otherwise.
 * create stores the parameters and pushes this object to ConnectionManager. run calls didComplete
 * after the attempt, including after an IOException.
 */
package com.belberex.funtastic.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Environment;

import com.belberex.funtastic.AppSettings;
import com.zenrodor.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnection implements Runnable{	
		
	public final static int DID_START = 0;
	public final static int DID_ERROR = 1;
	public final static int DID_SUCCEED = 2;
	
	private String data;
	private String url;
	/**
	 * Maximum wanted side length in pixels. Zero or less means decode at full size.
	 */
	private int limitSize=0;
	
	public HttpConnection() {
	}
	
	public void create(String url, String extra,int limitSize) {
		this.url=url;
		this.data = extra;
		this.limitSize=limitSize;
		ConnectionManager.getInstance().push(this);
	}
	
	public void bitmap(String url,String extra,int limitSize){
		create(url,extra,limitSize);
	}

	public void run() {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		MyLog.d(MyLog.logName,"PHOTO URL: "+url);
		
		 try {
		
	            HttpUriRequest request = new HttpGet(url);
	            HttpResponse httpResponse = httpClient.execute(request);
	            
				// Buffering makes the entity repeatable, so its content can be read twice: once
				// for the bounds pass and once for the real decode.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
	            
	            String storageState = Environment.getExternalStorageState();
				File fichTmp = null;
					
				if (Environment.MEDIA_MOUNTED.equals(storageState) )
				{
					fichTmp = new File(AppSettings.dataRoot, "cache"+data);
				}
				else // Ficheiro da photo no internal storage.
				{
					fichTmp = AppSettings.context.getApplicationContext().getFileStreamPath("cache"+data);
				}	           
	            FileOutputStream fileo = null;
	            if (fichTmp != null) {
	            	fileo = new FileOutputStream(fichTmp);
	            }
	            Bitmap bm = null;
	            if(limitSize>0){
	            	Options opts = new BitmapFactory.Options();
					// The first stream is used only to measure the image. A second, fresh stream
					// from the buffered entity does the actual decode.
					opts.inSampleSize = loadPrescaledBitmapSize(bufHttpEntity.getContent());
					bm = BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, opts);            		
	            }else
	            	bm = BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, null);
	            if(bm!=null){
		            // PNG is lossless, so the quality argument of 100 has no effect on the output.
		            bm.compress(Bitmap.CompressFormat.PNG, 100, fileo);
		            if (fileo != null) {
		            	fileo.close();			
		            }
	            } else if (fileo != null) {
	            	// Nothing decoded: the empty cache file is closed and removed.
	            	fileo.close();
	            	fichTmp.delete();
	            }
	            MyLog.d(MyLog.logName,"THUMB SAVED: "+fichTmp.toString());    
		 	} 
          catch (IOException e) {
          	e.printStackTrace();    
          }
         
		  ConnectionManager.getInstance().didComplete(this);
    }
	
	/**
	 * Reads only the image bounds and returns a sample factor of at least 1. The longer side, or
	 * the height when the sides are equal, is divided by limitSize and rounded up. For example, a
	 * 1000x600 image with limitSize 300 gives ceil(1000/300) = 4.
	 */
	private int loadPrescaledBitmapSize(InputStream imageStream) {
		int IMAGE_MAX_SIZE = limitSize;
	    int i = 0;
	    
	    Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(imageStream, null, o);

	    if ((o.outHeight > IMAGE_MAX_SIZE) || (o.outWidth > IMAGE_MAX_SIZE)) 
	    {
	    	if (o.outWidth > o.outHeight)
	    	{
	    		i = (int)Math.ceil((float) o.outWidth / IMAGE_MAX_SIZE);
	    	}
	    	else
	    	{
	    		i = (int)Math.ceil((float) o.outHeight / IMAGE_MAX_SIZE);
	    	}	        
	    }
	    else // Tamanho da imagem e menor que IMAGE_MAX_SIZE
	    {
	    	i = 1;
	    }
	    
	    return i;
	}
}
