/*
 * Declares the lifecycle operations a socket protocol handler must implement; no call order is set
 * here.
 */
package com.jalvitor.module.socket.protocol;

public interface ProtocolHandler {
	
    public void startSocket();
	
    public void stopSocket();

	public void initSocket();
	
	public void connect();
	
	public void disConnect();
	
	public void shutdown();
}
