package com.zenrodor.TouchImage;

/**
 * Callback that TouchImage fires whenever a finger lifts in multitouch mode.
 */
public interface TouchImageListener {
	public void didStopTouching();
}
