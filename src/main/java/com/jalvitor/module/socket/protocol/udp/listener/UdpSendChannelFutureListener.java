/*
 * Logs a failed channel operation once its future completes, but only when the socket's SK_LOG
 * setting is "Y". Identifying values are copied from the socket map at construction so that the
 * log line can name the socket and its parent. A successful completion produces no output.
 */
package com.jalvitor.module.socket.protocol.udp.listener;

import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ============================================================
 * 1.TYPE    : CLASS
 * 2.FILE    : UdpSendChannelFutureListener.java
 * 3.PACKAGE : com.jalvitor.module.socket.protocol.udp.listener
 * 4.DESC    : UdpSendChannelFutureListener 
 * ============================================================
 * </pre>
 */
public class UdpSendChannelFutureListener implements ChannelFutureListener {
	
	//LOGGER
	private static final Logger logger=LoggerFactory.getLogger(UdpSendChannelFutureListener.class);
	
	//MEMBER VARIABLE
	private CMap<String, Object> socketMap;
	private String skLog;
	private String parentSkId;
	private String skId;
	private byte[] bytes;
	private String timeStampSeq;
	private String skGroup;

	/**
	 * <pre> 
	 * ====================================================================
	 * 1.PARAM	: CMap<String, Object> socketMap, byte[] bytes
	 * 2.METHOD	: 
	 * 3.RETURN	: 
	 * 4.DESC	: 생성자
	 * ====================================================================
	 * </pre>
	 */
	public UdpSendChannelFutureListener(CMap<String, Object> socketMap, byte[] bytes) {
		super();
		this.socketMap = socketMap;
		// Read once here; operationComplete runs later and uses these copies rather than the map.
		this.parentSkId = socketMap.getString("PARENT_SK_ID");
		this.skId = socketMap.getString("SK_ID");
		this.skLog = socketMap.getString("SK_LOG");
		this.bytes = bytes;
		this.skGroup = socketMap.getString("SK_GROUP");
	}

	@Override
	public void operationComplete(ChannelFuture future) {
		// cause() is non-null for a failed or cancelled future; SK_LOG must also be exactly "Y"
		// for anything to be logged.
		if(null != future.cause() && null != skLog && "Y".equals(skLog)) {
			logger.info("(TCP SEND-CHANNEL) grpSocket:"+parentSkId+" socket:"+skId+" sendMessageChannel case:"+future.cause());
		}
	}

}
