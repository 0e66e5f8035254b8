/*
 * Drives one MQTT client connection in a Netty pipeline. On activation it adds a channel entry to
 * the shared ProtocolMain.channelList, runs the ACTIVE hook with channel and socket settings
 * merged, starts a scheduled keep-alive task and writes a CONNECT request map. Inbound maps are
 * tagged with their channel and passed to ReciveHandler unless they are PINGRESP replies. Any idle
 * event closes the channel. channelInactive then stops the keep-alive executor, removes the entry
 * and runs IN_ACTIVE; keepExec exists only after channelActive, so that order is required.
 */
package com.jalvitor.module.socket.protocol.mqtt.handler;

import com.jalvitor.module.schedule.SocketMqttScheduled;
import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.handler.EventBZMethodHandler;
import com.jalvitor.module.socket.recive.ReciveHandler;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttHandler extends ChannelInboundHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(MqttHandler.class);
	
	/**
	 * Created anew by each keepAliveRun call and stopped by keepAliveStop; it stays null until
	 * channelActive runs.
	 */
	private ScheduledThreadPoolExecutor keepExec;
	private CMap<String, Object> skMap;
	
	private String skId;
	private String skIp;
	private int skPort;
	private String skGroup;
	
	/**
	 * The same AtomicInteger that MqttChannelInitializer stores under NEXT_MSG_ID, so every
	 * handler built from one skMap shares one counter.
	 */
	private AtomicInteger nextMessageId;
	
	public MqttHandler(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		this.nextMessageId = (AtomicInteger) skMap.get("NEXT_MSG_ID");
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
    	
    	// Only channel identity fields go into the shared list entry; channelInactive later
    	// removes whatever map SocketUtility.channelGetChannelMap returns for this channel.
    	CMap<String, Object> channelMap = new CMap<String, Object>();
    	Channel channel = ctx.channel();   	
		channelMap.put("CHANNEL", channel);
		channelMap.put("SK_ID", skId);
		channelMap.put("SK_GROUP", skGroup);
		channelMap.put("SK_CLIENT_TYPE", skMap.getString("SK_CLIENT_TYPE"));
		ProtocolMain.channelList.add(channelMap);
    	
		CMap<String, Object> cMap = new CMap<String, Object>();
		// skMap is merged second, so on any key both maps hold, its value wins.
		cMap.putAll(channelMap);
		cMap.putAll(skMap);
		
		EventBZMethodHandler.getInstance().bzMethodRuns("ACTIVE", cMap);
		
		// The first keep-alive run comes 45 seconds after activation, then one every 50 seconds.
		keepAliveRun(cMap);
    	
    	CMap<String, Object> sendMap = new CMap<String, Object>();
		sendMap.put("MQTT_MSG_TYPE", MqttMessageType.CONNECT);
		// Outbound writes travel from the pipeline tail toward the head, so this map reaches
		// MqttCustomEncoder before MqttEncoder.
		ctx.channel().writeAndFlush(sendMap);
    }
        
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    	logger.info("channelInactive");
    	
    	Channel channel = ctx.channel();
    	CMap<String, Object> channelMap = SocketUtility.channelGetChannelMap(channel);
    	
    	// Stopping the executor first keeps the scheduled task from running again for a channel
    	// that is gone.
    	keepAliveStop(channelMap);
    	
    	ProtocolMain.channelList.remove(channelMap);
		EventBZMethodHandler.getInstance().bzMethodRuns("IN_ACTIVE", skMap);
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

    	// The cast expects the inbound decoders to emit a CMap; any other type throws
    	// ClassCastException, which Netty passes to exceptionCaught.
    	CMap<String, Object> cMap = (CMap<String, Object>)msg;

    	cMap.put("RECIVE_CHANNEL", ctx.channel());

    	// A map whose PINGRESP value is the text PINGRESP stops here; every other map, including
    	// one without that key, goes on to ReciveHandler.
    	if(null != cMap.getString("PINGRESP") && "PINGRESP".equals(cMap.getString("PINGRESP"))){
			return;
		}else{
			ReciveHandler.getInstance().onReceiveData(cMap, skMap );
		}
    }
 
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    	logger.info("channelReadComplete");
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    	logger.info("userEventTriggered");
    	
    	try{
            // With the initializer's 60, 60 and 0 seconds, 60 seconds without a read or without a
            // write fires this, and ALL_IDLE never does.
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
                if (idleStateEvent.state() == IdleState.WRITER_IDLE) {
                	ctx.channel().close();
                } else if (idleStateEvent.state() == IdleState.READER_IDLE) {
                	ctx.channel().close();
                } else if (idleStateEvent.state() == IdleState.ALL_IDLE) {
                	ctx.channel().close();
                }
            }
        } catch (Exception ex) {
			SocketUtility.exceptionLogger(logger, skGroup, ex);
        }
    }
    
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
    	logger.info("channelWritabilityChanged");
    }
    

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The cause and each stack frame are logged at info level; the channel is left open.
		logger.info("TcpHandler exceptionCaught Exception::" + cause);
		
		StackTraceElement[] stackTraceElements = cause.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++) {
			logger.info("TcpHandler exceptionCaught Exception::" + stackTraceElements[i]);
		}
	}
    
    public void keepAliveRun(CMap<String, Object> channelMap) {
		// Each call replaces keepExec, so keepAliveStop can stop only the most recent executor.
		keepExec = new ScheduledThreadPoolExecutor(1);
		keepExec.scheduleAtFixedRate(new SocketMqttScheduled(channelMap), 45, 50, TimeUnit.SECONDS);
	}
	
	public void keepAliveStop(CMap<String, Object> channelMap) {
		// shutdownNow cancels pending runs and interrupts one in progress; the executor cannot be
		// reused, so a later activation needs keepAliveRun again.
		keepExec.shutdownNow();
	}
}
