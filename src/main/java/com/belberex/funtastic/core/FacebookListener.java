/*
 * Callback that receives a FacebookManager queue entry once its response is set.
 */
package com.belberex.funtastic.core;

public interface FacebookListener {
	public void FacebookEvent(FacebookManager.QueueEntry opt);
}
