/*
 * Opens a Netty TCP client connection to SK_IP and SK_PORT, with a pipeline built by
 * WebSocketChannelInitializer. initSocket must run first, because connect uses the bootstrap it
 * creates. startSocket runs connect on a two-thread pool, and connect blocks until the connection
 * closes. When SK_CLIENT_TYPE is "KEEP", connect then schedules reConnectSocket, which waits five
 * seconds and connects again, repeating while reConnectFlag stays true. shutdown clears that flag
 * to end the loop and stops the event loop.
 */
package com.jalvitor.module.socket.protocol.websk;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.websk.init.WebSocketChannelInitializer;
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

/**
 * <pre>
 * ============================================================
 * 1.TYPE    : CLASS
 * 2.FILE    : WebSocketClient.java
 * 3.PACKAGE : com.jalvitor.module.socket.protocol.websk
 * 4.DESC    : WebSocketClient
 * ============================================================
 * </pre>
 */
public class WebSocketClient  implements ProtocolHandler{

	//LOGGER
	private static final Logger logger=LoggerFactory.getLogger(WebSocketClient.class);
	
	//MEMBER VARIABLE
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
	 * True only when SK_CLIENT_TYPE is "KEEP"; it is checked after each connect returns and again
	 * after each reconnect delay.
	 */
	private boolean reConnectFlag = false;
	private int iReConnectSec = 5;
	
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
	public WebSocketClient(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))) {
			this.reConnectFlag = true;
		}
		// Every construction stores a fresh synchronized list in the shared map, replacing any
		// earlier one; disConnect expects its entries to be maps that hold a Channel under
		// "CHANNEL".
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<>()));
	}

	@Override
	public void initSocket() {
		try {
			//EventLoopGroup initialize
			if(null==eventLoopGroup) {
				eventLoopGroup  = new NioEventLoopGroup(1);
			}
			
			// bootstrap setting 
			this.bootstrap = new Bootstrap();
			this.bootstrap.group(eventLoopGroup);
			this.bootstrap.channel(NioSocketChannel.class);
			// An attempt that is not established within one second fails; connect catches the
			// exception, and with KEEP set the next try follows five seconds later.
			this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000);
			this.bootstrap.option(ChannelOption.TCP_NODELAY, true);
			this.bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
			this.bootstrap.handler(new WebSocketChannelInitializer(skMap));
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger,"(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" setting Exception::",e);
		}
	}
	
	@Override
	public void connect() {
		try {
			this.channelFuture = this.bootstrap.connect(skIp, skPort).sync();
			logger.info("(TCP CLIENT CONNECT) "+skId+" TCP CLIENT :/"+skIp+":"+skPort);
			// Blocks the pool thread until the connection closes, so each live connection holds
			// one of the pool's two threads.
			this.channelFuture.channel().closeFuture().sync();
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger,"(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" connect Exception::",e);
		}
		if(reConnectFlag) {
			//ReConnect(Socket Client 연결 끊어졌을시 reConnectSec 초 후 연결 시도 )
			if(null != this.channelFuture) {
				// channelFuture is assigned only when a connect succeeds, so after a failed
				// attempt it still refers to the last successful channel, or is null if none has
				// succeeded. From here on, shutdown acts on that channel's event loop rather than
				// on the group from initSocket.
				this.eventLoopGroup = this.channelFuture.channel().eventLoop();
			}
			reConnectSocket();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void disConnect() {
		try {
			List<CMap<String, Object>> channelList = (List<CMap<String, Object>>) this.skMap.get("CHANNEL_LIST");
			for (CMap<String, Object> channelMap : channelList) {
				Channel channel = (Channel) channelMap.get("CHANNEL");
				// If the connected channel is among these, closing it ends the wait in connect;
				// with KEEP set, a new connection is attempted five seconds later.
				channel.close();
			}
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger,"(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" disConnect Exception::",e);
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void shutdown() {
		// Cleared first, so a reconnect task that is still sleeping sees false and skips connect.
		this.reConnectFlag = false;
		if(null !=eventLoopGroup) {
            Future futureworker = eventLoopGroup.shutdownGracefully();
            futureworker.syncUninterruptibly();
            eventLoopGroup=null;
      }
	}
	
	@Override
	public void startSocket() {
		this.fixedPool.execute(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
	}
	
	public void reConnectSocket() {
		this.fixedPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupted sleep is logged and the flag is still checked, so an
					// interruption alone does not stop reconnecting.
					TimeUnit.SECONDS.sleep(iReConnectSec);
				} catch (Exception e) {
					SocketUtility.exceptionLogger(logger,"(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" reConnectSocket Exception::",e);
				}
				if(reConnectFlag) {
					connect();
				}
			}
		});
	}
	
	@Override
	public void stopSocket() {
		// Runs on the pool, so the caller does not wait for the graceful shutdown to finish.
		this.fixedPool.execute(new Runnable() {
			@Override
			public void run() {
				shutdown();
			}
		});
	}
}
