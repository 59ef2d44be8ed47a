/*
 * Unzips an archive from a file path or an InputStream as a queued job and reports progress to a
 * Handler as message codes. A create overload stores the source and output location, then pushes
 * this Runnable onto ConnectionManager's queue. run posts DID_START and lets Decompress extract.
 * It then posts DID_SUCCEED or DID_ERROR from the boolean result, or DID_ERROR carrying the
 * exception as obj, and finally calls didComplete.
 */
package com.belberex.funtastic.core;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

public class ZipManager implements Runnable{

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	public static final int UNZIP_PATH = 0;
	public static final int UNZIP_IS = 1;
	
	private Handler m_handler;
	private int m_method;
	private String m_location;
	private String m_zipPath;
	private InputStream m_islocation;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one.
	 */
	public ZipManager() {
		this(new Handler());	
	}
	
	public ZipManager(Handler handler) {
		m_handler = handler;
	}
	
	/**
	 * Use UNZIP_PATH with this overload, since run reads m_zipPath only in that case.
	 */
	public void create(int method, String location, String outLocation) {
		m_method = method;
		m_zipPath = location;
		m_location = outLocation;
		
		ConnectionManager.getInstance().push(this);
	}
	
	public void create(int method, InputStream location, String outLocation) {
		m_method = method;
		m_islocation = location;
		m_location = outLocation;
		
		ConnectionManager.getInstance().push(this);
	}
	
	public void run() {
		
		m_handler.sendMessage(Message.obtain(m_handler, DID_START));
		
		try {
			// Unknown methods send DID_START and nothing after it.
			switch (m_method) {
				case UNZIP_IS:
					m_handler.sendMessage(Message.obtain(m_handler, new Decompress(m_islocation, m_location).unzip() ? DID_SUCCEED : DID_ERROR));
					break;
				case UNZIP_PATH:
					m_handler.sendMessage(Message.obtain(m_handler, new Decompress(m_zipPath, m_location).unzip() ? DID_SUCCEED : DID_ERROR));
					break;
			}
		}
		catch(Exception e) {
			m_handler.sendMessage(Message.obtain(m_handler, DID_ERROR, e));
		}
		ConnectionManager.getInstance().didComplete(this);
	}
	
}
