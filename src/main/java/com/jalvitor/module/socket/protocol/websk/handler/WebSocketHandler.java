/*
 * Follows each WebSocket connection through its life and hands decoded messages to the receive
 * layer. On activation it builds a channel record and stores status "1" through the socket
 * service. It then adds the record to ProtocolMain.channelList, fires an ACTIVE business event,
 * and starts a keep-alive schedule for KEEP clients. On inactivation it looks the record up again,
 * stores status "0", stops the schedule, removes the record and fires IN_ACTIVE. Idle events
 * become IDLE_* business events. keepAliveRun and keepAliveStop share the keepExec field.
 */
package com.jalvitor.module.socket.protocol.websk.handler;

import com.jalvitor.module.Application;
import com.jalvitor.module.schedule.SocketKeepScheduled;
import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.handler.EventBZMethodHandler;
import com.jalvitor.module.socket.recive.ReciveHandler;
import com.jalvitor.module.socket.service.impl.SocketServiceImpl;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * webSocket 데이터 핸들러
 */
public class WebSocketHandler extends ChannelInboundHandlerAdapter {

	private static final Logger logger = LoggerFactory.getLogger(WebSocketHandler.class);

	/**
	 * Exists only after keepAliveRun has run; it stays null for other client types.
	 */
	private ScheduledThreadPoolExecutor keepExec;

	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skLog;
	private String skGroup;
	private String deviceId;

	public WebSocketHandler(CMap<String, Object> skMap) {
		this.skMap = skMap;
		skId = skMap.getString("SK_ID");
		skIp = skMap.getString("SK_IP");
		skPort = skMap.getInt("SK_PORT");
		skLog = skMap.getString("SK_LOG");
		skGroup = skMap.getString("SK_GROUP");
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
		CMap<String, Object> channelMap = new CMap<String, Object>();
		Channel channel = ctx.channel();
		channelMap.put("CHANNEL", channel);
		// The decoder compares this string against the current channel to avoid echoing a frame
		// back to its sender.
		channelMap.put("STR_CHANNEL", channel.toString());
		channelMap.put("SK_ID", this.skId);
		channelMap.put("SK_CLIENT_TYPE", skMap.getString("SK_CLIENT_TYPE"));
		channelMap.put("PKG_ID", Application.getBean("package_id"));
		if (null != this.skGroup) {
			channelMap.put("SK_GROUP", this.skGroup);
		}
		channelMap.put("CHANNEL_STATUS", "1");
		SocketServiceImpl socketServiceImpl = Application.getBean(SocketServiceImpl.class);
		socketServiceImpl.mergeTbSkChannelStatus(channelMap);
		ProtocolMain.channelList.add(channelMap);
		CMap<String, Object> cMap = new CMap<String, Object>();
		// Channel record first, then skMap, so on shared keys such as SK_ID or SK_GROUP the socket
		// config value wins.
		cMap.putAll(channelMap);
		cMap.putAll(this.skMap);
		EventBZMethodHandler.getInstance().bzMethodRuns("ACTIVE", cMap);
		String strClientType = skMap.getString("SK_CLIENT_TYPE");
		if ("KEEP".equals(strClientType)) {
			keepAliveRun(cMap);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelInactive");
		Channel channel = ctx.channel();
		CMap<String, Object> channelMap = SocketUtility.channelGetChannelMap(channel);
		// The looked-up record is changed in place before it is stored, so the persisted status
		// becomes "0".
		channelMap.put("CHANNEL_STATUS", "0");
		SocketServiceImpl socketServiceImpl = Application.getBean(SocketServiceImpl.class);
		socketServiceImpl.mergeTbSkChannelStatus(channelMap);
		keepAliveStop(channelMap);
		ProtocolMain.channelList.remove(channelMap);
		// Unlike ACTIVE, this event receives only the socket config, without the channel record.
		EventBZMethodHandler.getInstance().bzMethodRuns("IN_ACTIVE", this.skMap);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		CMap<String, Object> cMap = (CMap<String, Object>) msg;
		// The receiving channel is added to the decoded map so the receive layer can reply on it.
		cMap.put("RECIVE_CHANNEL", ctx.channel());
		if (null != skLog && "Y".equals(skLog)) {
			logger.info("channelRead" + cMap + skMap);
		}
		ReciveHandler.getInstance().onReceiveData(cMap, skMap);
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		if (null != skLog && "Y".equals(skLog)) {
			logger.info("channelReadComplete");
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		logger.info("userEventTriggered" + evt);
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
			// IdleState has exactly these three values, so strIdle is always replaced before use.
			String strIdle = "";
			if (idleStateEvent.state() == IdleState.WRITER_IDLE) {
				strIdle = "IDLE_WRITE";
			} else if (idleStateEvent.state() == IdleState.READER_IDLE) {
				strIdle = "IDLE_READ";
			} else if (idleStateEvent.state() == IdleState.ALL_IDLE) {
				strIdle = "IDLE_ALL";
			}
			Channel channel = ctx.channel();
			CMap<String, Object> channelMap = SocketUtility.channelGetChannelMap(channel);
			CMap<String, Object> cMap = new CMap<String, Object>();
			cMap.putAll(channelMap);
			cMap.putAll(this.skMap);
			EventBZMethodHandler.getInstance().bzMethodRuns(strIdle, cMap);
		}
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelWritabilityChanged");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.info("TcpHandler exceptionCaught Exception::" + cause);
		StackTraceElement[] stackTraceElements = cause.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++) {
			logger.info("TcpHandler exceptionCaught Exception::" + stackTraceElements[i]);
		}
	}

	public void keepAliveRun(CMap<String, Object> channelMap) {
		// A new single-thread executor is made on each call, even when no KEEP business config
		// exists and nothing is scheduled.
		this.keepExec = new ScheduledThreadPoolExecutor(1);
		CMap<String, Object> bzMap = SocketUtility.getSkBzMap(channelMap, "KEEP");
		if (null != bzMap) {
			int iKeepSec = bzMap.getInt("SEC");
			// The first run comes after 2 seconds, then every SEC seconds; with SEC=30 the runs
			// fall at 2 s, 32 s, 62 s. A SEC of 0 or less makes scheduleAtFixedRate throw
			// IllegalArgumentException.
			this.keepExec.scheduleAtFixedRate(new SocketKeepScheduled(channelMap), 2, iKeepSec, TimeUnit.SECONDS);
		}
	}

	public void keepAliveStop(CMap<String, Object> channelMap) {
		CMap<String, Object> bzMap = SocketUtility.getSkBzMap(channelMap, "KEEP");
		// keepExec는 KEEP 타입 클라이언트에서만 생성됨
		if (null != bzMap && null != this.keepExec) {
			// shutdownNow cancels future runs and interrupts one in progress. It runs only if a
			// KEEP business config is found for this channel record.
			this.keepExec.shutdownNow();
		}
	}
}
