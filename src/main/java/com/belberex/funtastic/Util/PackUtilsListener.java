/*
 * Callback for pack encryption progress; encryptPack reports values from 0 up to 50.
 */
package com.belberex.funtastic.Util;

public interface PackUtilsListener {

	public  void encryptPackProgress(int p);

}
