/*
 * Runs one Netty TCP client connection whose settings come from a shared map (SK_ID, SK_IP,
 * SK_PORT, SK_GROUP, SK_CLIENT_TYPE). initSocket must run before connect, since connect uses the
 * bootstrap it builds. startSocket runs connect on a two-thread pool, and connect then blocks
 * until the channel closes. When SK_CLIENT_TYPE is "KEEP", connect schedules reConnectSocket after
 * each close or failure; that task waits five seconds and connects again while the flag is still
 * set. stopSocket and shutdown clear that flag and shut down the event loop, and disConnect closes
 * the channels recorded in the map's CHANNEL_LIST.
 */
package com.jalvitor.module.socket.protocol.mqtt;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.mqtt.init.MqttChannelInitializer;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClient implements ProtocolHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(MqttClient.class);
	/**
	 * Two threads, because connect holds its thread for the whole connection; the second thread
	 * stays free for stopSocket or a reconnect task.
	 */
	private ExecutorService fixedPool = Executors.newFixedThreadPool(2);
	
	private EventLoopGroup eventLoopGroup;
	private Bootstrap bootstrap;
	private ChannelFuture channelFuture;
	
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skGroup;
	
	/**
	 * Set only when SK_CLIENT_TYPE is KEEP. shutdown clears it, which stops the reconnect loop at
	 * its next check.
	 */
	private boolean reConnectFlag = false;
	/**
	 * Delay in seconds that a reconnect task sleeps before calling connect again.
	 */
	private int iReConnectSec = 5;
	
	public MqttClient(CMap<String, Object> skMap) {
		

		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		
		// Any other value, or no value, makes the client one-shot: nothing reconnects after the
		// channel closes.
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))) {
			this.reConnectFlag = true;
		}
		
		// The list goes into the shared map before that map is handed to the channel initializer;
		// disConnect walks it to close each recorded channel.
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<>()));
		
	}
	
	@Override
	public void initSocket() {
		
		try {
			// An existing group is reused, for example the one kept by connect for reconnects;
			// shutdown sets it to null, so a later initSocket builds a fresh one.
			if(null == eventLoopGroup) {
				// A single event loop thread serves this one client connection.
				eventLoopGroup = new NioEventLoopGroup(1);
			}
			
			bootstrap = new Bootstrap();
			bootstrap.group(eventLoopGroup);
			bootstrap.channel(NioSocketChannel.class);
			bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000); 	//연결 시도 타임아웃 딜레이(1000 = 1초)
			bootstrap.option(ChannelOption.TCP_NODELAY, true);				//Nagle 알고리즘 미사용 설정 true = not use, false = use
			bootstrap.option(ChannelOption.SO_REUSEADDR, true); 			//포트 재사용 

			// The initializer receives the same shared map, so the pipeline sees the same settings
			// and CHANNEL_LIST.
			bootstrap.handler(new MqttChannelInitializer(skMap));
			
		}catch(Exception e){
			SocketUtility.exceptionLogger(logger, "(MQTT CLIENT EXCEPTION) " + this.skId + " MQTT CLIENT :/" + this.skIp + ":" + this.skPort + " setting Exception::", e);
		}
		
	}

	
	@Override
	public void connect() {
		
		try {
			// Connect.
			channelFuture = bootstrap.connect(this.skIp, this.skPort).sync();
			
			// Log.
			logger.info("(TCP CLIENT CONNECT) " + this.skId + " TCP CLIENT :/" + this.skIp + ":" + this.skPort);
			
			// Blocks until the channel closes, so connect and its pool thread stay occupied for
			// the connection's lifetime.
			channelFuture.channel().closeFuture().sync();
			
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger, "(MQTT CLIENT EXCEPTION) " + this.skId + " MQTT CLIENT :/" + this.skIp + ":" + this.skPort + " connect Exception::", e);
		}
		
		// Reached after a normal close and after any exception, including a connect that fails
		// within the one-second timeout.
		if(this.reConnectFlag) {
			if(null != channelFuture) {
				// Points eventLoopGroup at the channel's own event loop, which is what a later
				// shutdown will shut down.
				eventLoopGroup = channelFuture.channel().eventLoop();
			}
			
			// The reconnect is queued on the pool rather than called directly, so this call
			// returns and frees its thread.
			this.reConnectSocket();
		}
		
	}
	
	@Override
	public void disConnect() {

		try {

			// Each entry is a map that holds a Channel under "CHANNEL".
			List<CMap<String, Object>> channelList = (List)this.skMap.get("CHANNEL_LIST");

			for(CMap<String, Object> channelMap : channelList) {
				Channel channel = (Channel) channelMap.get("CHANNEL");
				channel.close();
			}

		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger, "(MQTT CLIENT EXCEPTION) " + this.skId + " MQTT CLIENT :/" + this.skIp + ":" + this.skPort + " disConnect Exception::", e);
		}

	}
	
	@Override
	public void shutdown() {
		// The flag is cleared first, so a reconnect task still sleeping finds it false and does
		// not call connect.
		this.reConnectFlag = false;
		if(null != eventLoopGroup) {
			@SuppressWarnings("rawtypes")
			Future futureworker = eventLoopGroup.shutdownGracefully();
			// Waits for the group to finish terminating without reacting to interrupts; setting
			// the field to null afterwards lets initSocket create a new group.
			futureworker.syncUninterruptibly();
			eventLoopGroup = null;
		}
	}

	@Override
	public void startSocket() {
			
		// connect blocks until the channel closes, so it runs on the pool instead of the caller's
		// thread.
		fixedPool.execute(new Runnable() {
			
			@Override
			public void run() {
				connect();
			}
			
		});
		
	}
	
	public void reConnectSocket() {
		
		fixedPool.execute(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// If the sleep is interrupted, the exception is logged and the flag check
					// below still runs.
					TimeUnit.SECONDS.sleep(iReConnectSec);
				}catch(Exception e) {
					SocketUtility.exceptionLogger(logger, "(MQTT CLIENT EXCEPTION) " + skId + " MQTT CLIENT :/" + skIp + ":" + skPort + " reConnectSocket Exception::", e);
				}
				
				if(reConnectFlag) {
					connect();
				}
			}
			
		});
		
	}
	
	@Override
	public void stopSocket() {
		
		// shutdown waits for the event loop to terminate, so it runs on the pool thread rather
		// than the caller's.
		fixedPool.execute(new Runnable() {
			
			@Override
			public void run() {
				shutdown();
			}
			
		});
		
	}

	
	
}
