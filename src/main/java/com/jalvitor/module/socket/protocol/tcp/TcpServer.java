/*
 * Accepts TCP connections for one configured socket, using Netty with a single boss thread and a
 * single worker thread. The constructor reads the id, address, port and group from the shared
 * config map. It also puts a synchronized CHANNEL_LIST into that map, which disConnect later walks
 * to close connections. initSocket must run before connect or startSocket, since connect binds the
 * bootstrap that initSocket builds. startSocket and stopSocket run connect and shutdown on a
 * two-thread pool, so a blocked connect does not stop a later shutdown from running.
 */
package com.jalvitor.module.socket.protocol.tcp;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.tcp.init.TcpChannelInitializer;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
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

public class TcpServer implements ProtocolHandler{
	private static final Logger logger = LoggerFactory.getLogger(TcpServer.class);

	//쓰레드 사용을 위한 선언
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
	
	//서버가 멈추더라도 자동 재연결을 위한 플래그 값.
	private boolean reConnectFlag = false;
	
	//서버 멈춤후 재연결 대기시간
	private int iReConnectSec = 5;

	public TcpServer(CMap<String, Object> skMap){
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))){
			reConnectFlag = true;
		}
		// Shared through skMap, so any code holding the same map sees this list, and disConnect
		// reads each entry's CHANNEL value from it.
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<CMap<String,Object>>()));
	}
	
	@Override
	public void initSocket() {
		try{
			// Groups are reused if they still exist; shutdown sets them to null, so a later
			// initSocket builds fresh ones.
			if(null == bossEventLoopGroup) {
				bossEventLoopGroup = new NioEventLoopGroup(1);
			}
			if(null == workerEventLoopGroup) {
				workerEventLoopGroup = new NioEventLoopGroup(1);
			}
		    bootstrap = new ServerBootstrap();
		    //작업쓰레드는 1개로 한정. base loop 와 workerloop 생성
		    bootstrap.group(bossEventLoopGroup, workerEventLoopGroup);
		    bootstrap.channel(NioServerSocketChannel.class);
		    //buffer 사이즈 min 10KB, start 16KB, max 16KB
		    bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(1024*10, 1024*16, 1024*16));
		    bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
		    bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
		    // This handler sits on the listening channel, so it logs bind and accept events at
		    // INFO rather than message traffic.
		    bootstrap.handler(new LoggingHandler(LogLevel.INFO));
		    bootstrap.childHandler(new TcpChannelInitializer(skMap));
		}catch(Exception e) {
			// Failures are logged and swallowed, so callers get no signal and bootstrap may stay
			// null.
			SocketUtility.exceptionLogger(logger,"(TCP SERVER EXCEPTION) "+skId+" TCP SERVER :/"+this.skIp+":"+this.skPort+" initSocket Exception::",e);
		}
	}

	@Override
	public void connect() {
		try{
		    // sync waits until the bind finishes; a bind failure lands in the catch below.
		    channelFuture = bootstrap.bind(skIp, skPort).sync();
		    logger.info("(TCP SERVER BIND) "+skId+" TCP SERVER :/"+this.skIp+":"+this.skPort);
		    // Blocks the calling thread until the listening channel closes, which is why
		    // startSocket runs this on the pool.
		    channelFuture.channel().closeFuture().sync();
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger,"(TCP SERVER EXCEPTION) "+skId+" TCP SERVER :/"+this.skIp+":"+this.skPort+" connect Exception::",e);
		}
	}
	
	@Override
	public void disConnect() {
		try {
			List<CMap<String,Object>> channelList = (List<CMap<String, Object>>) skMap.get("CHANNEL_LIST");
			for(CMap<String,Object> channelMap : channelList){
				Channel channel = (Channel) channelMap.get("CHANNEL");
				// Closes only the accepted connections found in CHANNEL_LIST; the listening
				// channel and event loops keep running.
				channel.close();
			}
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger,"(TCP SERVER EXCEPTION) "+skId+" TCP SERVER :/"+this.skIp+":"+this.skPort+" disConnect Exception::",e);
		}
	}

	@Override
	public void shutdown() {
		this.reConnectFlag = false;
		// The worker group is stopped before the boss group, and each wait ignores interrupts, so
		// this returns only after both are fully shut down.
		if(null != workerEventLoopGroup) {
			Future futureworker = workerEventLoopGroup.shutdownGracefully();
			futureworker.syncUninterruptibly();
			workerEventLoopGroup = null;
		}
		if(null != bossEventLoopGroup) {
			Future futureBoss = bossEventLoopGroup.shutdownGracefully();
			futureBoss.syncUninterruptibly();
			bossEventLoopGroup = null;
		}
	}

	@Override
	public void startSocket() {
		fixedPool.execute(new Runnable() {	
			@Override
			public void run() {
				connect();
			}
		});
	}
	
	@Override
	public void stopSocket() {
		fixedPool.execute(new Runnable() {	
			@Override
			public void run() {
				shutdown();
			}
		});
	}
}
