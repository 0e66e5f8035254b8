/*
 * Runs a Netty server that binds SK_IP and SK_PORT and gives each accepted connection a pipeline
 * from WebSocketChannelInitializer. initSocket must run first to create one-thread boss and worker
 * groups and the bootstrap. startSocket then runs connect on a two-thread pool, where it binds and
 * blocks until the listening channel closes. stopSocket runs shutdown on that pool, which stops
 * the worker group and then the boss group. disConnect closes the connections recorded in the
 * shared CHANNEL_LIST.
 */
package com.jalvitor.module.socket.protocol.websk;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.websk.init.WebSocketChannelInitializer;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ============================================================
 * 1.TYPE    : CLASS
 * 2.FILE    : WebSocketServer.java
 * 3.PACKAGE : com.jalvitor.module.socket.protocol.websk
 * 4.DESC    : WebSocketServer
 * ============================================================
 * </pre>
 */
public class WebSocketServer  implements ProtocolHandler{

	//LOGGER
	private static final Logger logger = LoggerFactory.getLogger(WebSocketServer.class);
	
	//MEMBER VARIABLE
	private ExecutorService fixedPool = Executors.newFixedThreadPool(2);
	private NioEventLoopGroup bossEventLoopGroup;
    private NioEventLoopGroup workerEventLoopGroup;
    private ServerBootstrap bootstrap;
    private ChannelFuture channelFuture;
    private CMap<String, Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private String skGroup;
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
    public WebSocketServer(CMap<String, Object> skMap) {
    	this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))) {
			this.reConnectFlag = true;
		}
		// Replaces any CHANNEL_LIST already in the shared map with an empty synchronized list;
		// disConnect expects its entries to hold a Channel under "CHANNEL".
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<>()));
	}
    
    @Override
	public void initSocket() {
		try {
			//EventGroup초기화
			if(null==bossEventLoopGroup) {
				bossEventLoopGroup = new NioEventLoopGroup(1);
			}
			if(null==workerEventLoopGroup) {
				workerEventLoopGroup = new NioEventLoopGroup(1);
			}
			//serverBootstrap 설정
			this.bootstrap = new ServerBootstrap();
			// The boss group accepts connections and the worker group serves them, with one thread
			// each, so all accepted connections share a single I/O thread.
			this.bootstrap.group(bossEventLoopGroup,workerEventLoopGroup);
			this.bootstrap.channel(NioServerSocketChannel.class);
			// childOption settings apply to accepted connections, not to the listening socket.
			this.bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
			this.bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
			// This handler applies only to the listening channel and logs its events at INFO;
			// childHandler builds the pipeline of each accepted connection.
			this.bootstrap.handler(new LoggingHandler(LogLevel.INFO));
			this.bootstrap.childHandler(new WebSocketChannelInitializer(skMap));
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger,"(TCP SERVER EXCEPTION) "+skId+" TCP SERVER :/"+skIp+":"+skPort+" initSocket Exception::",e);
		}
    }
    
    @Override
	public void connect() {
		try {
			// sync throws if the bind fails, for example when the port is already in use; the
			// exception is only logged and connect returns.
			ChannelFuture channelFuture = this.bootstrap.bind(skIp,skPort).sync();
			logger.info("(WEBSOCKET SERVER BIND) "+skId+" WEBSOCKET SERVER :/"+skIp+":"+skPort);
			// Holds a pool thread until the listening channel closes, which happens when shutdown
			// stops the boss group it is registered on.
			channelFuture.channel().closeFuture().sync();
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger,"(WEBSOCKET SERVER EXCEPTION) "+skId+" WEBSOCKET SERVER :/"+skIp+":"+skPort+" connect Exception::",e);
		}
	}
    
    @SuppressWarnings("unchecked")
    @Override
	public void disConnect() {
		try {
			List<CMap<String, Object>> channelList = (List<CMap<String, Object>>) this.skMap.get("CHANNEL_LIST");
			for (CMap<String, Object> channelMap : channelList) {
				Channel channel = (Channel) channelMap.get("CHANNEL");
				// A null or non-Channel entry throws; the catch logs it, and the remaining
				// channels in the list are not closed.
				channel.close();
			}
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger,"(WEBSOCKET SERVER EXCEPTION) "+skId+" WEBSOCKET SERVER :/"+skIp+":"+skPort+" disConnect Exception::",e);
		}
	}
    
    @SuppressWarnings("rawtypes")
	@Override
	public void shutdown() {
		this.reConnectFlag = false;
		if(null !=workerEventLoopGroup) {
            // The worker group is stopped before the boss group; syncUninterruptibly waits until
            // each group has terminated and ignores interrupts.
            Future futureworker = workerEventLoopGroup.shutdownGracefully();
            futureworker.syncUninterruptibly();
            workerEventLoopGroup=null;
        }
        if(null !=bossEventLoopGroup) {
            Future futureBoss = bossEventLoopGroup.shutdownGracefully();
            futureBoss.syncUninterruptibly();
            // Nulling the group lets a later initSocket create a new one.
            bossEventLoopGroup=null;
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
    
    @Override
	public void stopSocket() {
		// Shutdown runs on the pool, so the caller returns before the groups have terminated; it
		// starts only once one of the pool's two threads is free.
		this.fixedPool.execute(new Runnable() {
			@Override
			public void run() {
				shutdown();
			}
		});
	}

}
