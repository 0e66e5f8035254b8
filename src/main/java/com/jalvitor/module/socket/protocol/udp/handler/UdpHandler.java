/*
 * Receives decoded inbound messages on a UDP channel and hands each one, together with the
 * socket's configuration map, to the ReciveHandler singleton. The constructor copies settings out
 * of that map. channelRead adds the channel each message arrived on before dispatching it, and the
 * SK_LOG setting controls whether reads are logged. The other lifecycle callbacks only log, and
 * exceptionCaught logs the cause one stack frame at a time.
 */
package com.jalvitor.module.socket.protocol.udp.handler;

import com.jalvitor.module.socket.recive.ReciveHandler;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ============================================================
 * 1.TYPE    : CLASS
 * 2.FILE    : UdpHandler.java
 * 3.PACKAGE : com.jalvitor.module.socket.protocol.udp.handler
 * 4.DESC    : UdpHandler 
 * ============================================================
 * </pre>
 */
public class UdpHandler  extends ChannelInboundHandlerAdapter {
	
	//LOGGER
	private static final Logger logger=LoggerFactory.getLogger(UdpHandler.class);
	
	//MEMBER VARIABLE
	private CMap<String,Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skLog;
	private String skGroup;
	

	/**
	 * <pre>
	 * ====================================================================
	 * 1.PARAM	: CMap<String, Object> skMap
	 * 2.METHOD	: 
	 * 3.RETURN	: 
	 * 4.DESC	: 생성자
	 * ====================================================================
	 * </pre>
	 */
	public UdpHandler(CMap<String, Object> skMap) {
		// The map reference is kept because channelRead passes it on with every message; the
		// fields below are read from it once, so later edits to the map do not reach them.
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skLog = skMap.getString("SK_LOG");
		this.skGroup = skMap.getString("SK_GROUP");
	}
	
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelRegistered");
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelUnregistered");
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelActive");
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelInactive");
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Relies on the decoder placed earlier in the pipeline producing a CMap; any other message
		// type throws ClassCastException here, which Netty reports to exceptionCaught.
		@SuppressWarnings("unchecked")
		CMap<String,Object> cMap = (CMap<String,Object>)msg;
		// Stores the receiving channel in the message map itself, so ReciveHandler gets the data
		// and the channel in one object.
		cMap.put("RECIVE_CHANNEL", ctx.channel());
		// Logging happens only when SK_LOG is exactly "Y"; "y", null or any other value skips it.
		if(null != skLog && "Y".equals(skLog)) {
			logger.info("channelRead"+cMap+skMap);
		}
		ReciveHandler.getInstance().onReceiveData(cMap,skMap);
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		if(null != skLog && "Y".equals(skLog)) {
			logger.info("channelReadComplete");
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		logger.info("userEventTriggered");
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelWritabilityChanged");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The exception is only logged, with one line for the cause and one per stack frame; it is
		// not passed further down the pipeline and the channel is left open.
		logger.info("TcpHandler exceptionCaught Exception::"+cause);
		StackTraceElement[] stackTraceElements = cause.getStackTrace();
		for(int i=0;i<stackTraceElements.length;i++) {
			logger.info("TcpHandler exceptionCaught Exception::"+stackTraceElements[i]);
		}
	}
	
}
