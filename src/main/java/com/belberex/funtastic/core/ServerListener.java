package com.belberex.funtastic.core;

/**
 * Callback that receives a finished ServerManager request.
 */
public interface ServerListener {
	public void ServerEvent(ServerManager.QueueEntry opt);
}
