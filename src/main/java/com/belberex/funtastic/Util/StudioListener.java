/*
 * Declares a single no-argument callback, didStopTouching, for implementers.
 */
package com.belberex.funtastic.Util;

public interface StudioListener {
	
	public void didStopTouching();
}
