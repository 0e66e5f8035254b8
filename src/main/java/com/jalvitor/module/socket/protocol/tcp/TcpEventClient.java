/*
 * Sends one data map over a TCP connection through the same ProtocolHandler calls as the
 * long-lived client. initSocket sets up the Bootstrap and replaces the event loop group and pool
 * if an earlier send shut them down. startSocket runs connect on the pool. connect writes dataMap,
 * waits for the close and, in its finally block, shuts down both the group and the pool. Each
 * further send therefore needs initSocket before startSocket.
 */
package com.jalvitor.module.socket.protocol.tcp;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.tcp.init.TcpChannelInitializer;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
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
 * One-shot TCP client: it connects, sends dataMap once, waits for the close, then shuts down its
 * event loop group and its pool.
 */
public class TcpEventClient implements ProtocolHandler {
	private static final Logger logger = LoggerFactory.getLogger(TcpEventClient.class);
	
    /**
     * Shut down at the end of every connect and replaced by initSocket when found shut down.
     */
    private ExecutorService fixedPool = Executors.newFixedThreadPool(2);
	private EventLoopGroup eventLoopGroup;
	private Bootstrap bootstrap;
	private ChannelFuture channelFuture;
	
	private CMap<String, Object> skMap;
	/**
	 * Written to the channel once per connect, right after the connection is made.
	 */
	private CMap<String, Object> dataMap;
	
	private String skId;
	private String skIp;
	private int skPort;
	private String skGroup;
	/**
	 * Null when the two-argument constructor is used, which selects the TcpChannelInitializer
	 * constructor without a device id.
	 */
	private String deviceId;
	private boolean reConnectFlag = false;
	private int iReConnectSec = 5;

	public TcpEventClient(CMap<String, Object> skMap, CMap<String, Object> dataMap) {
		this.skMap = skMap;
		this.dataMap = dataMap;
		
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		// KEEP sets reConnectFlag, which reConnectSocket checks before connecting.
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))){
			this.reConnectFlag = true;
		}
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<CMap<String, Object>>()));
	}
	
	public TcpEventClient(CMap<String, Object> skMap, String deviceId, CMap<String, Object> dataMap) {
		this.skMap = skMap;
		this.dataMap = dataMap;
		
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		this.deviceId = deviceId;
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))){
			this.reConnectFlag = true;
		}
		// Each constructor replaces any CHANNEL_LIST in skMap with an empty synchronized list.
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<CMap<String, Object>>()));
	}

	@Override
	public void initSocket() {
		try{
			if (null == eventLoopGroup) {
				eventLoopGroup = new NioEventLoopGroup(1);
			}
			// After connect has shut the pool down, execute would throw
			// RejectedExecutionException, so a fresh pool is made for the next send.
			if (fixedPool.isShutdown()) {
				fixedPool = Executors.newFixedThreadPool(2);
			}

			this.bootstrap = new Bootstrap();
			this.bootstrap.group(eventLoopGroup);
			this.bootstrap.channel(NioSocketChannel.class);
			this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000);
			// Read buffers start at 16 KiB and adapt between 10 KiB and 16 KiB.
			this.bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(10*1024,16*1024,16*1024));
			this.bootstrap.option(ChannelOption.TCP_NODELAY, true);
			if(null != deviceId){
				this.bootstrap.handler(new TcpChannelInitializer(skMap, deviceId));
			}else{
				this.bootstrap.handler(new TcpChannelInitializer(skMap));
			}

		} catch (Exception ex) {
			SocketUtility.exceptionLogger(logger, "(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" setting Exception::", ex);
		}
	}

	@Override
	public void connect() {
		try {
			// sync throws when the connection cannot be made within 1000 ms, which skips the write
			// and goes straight to the finally block.
			channelFuture = this.bootstrap.connect(skIp,skPort).sync();
			Channel channel = channelFuture.channel();
			// The write future is not awaited, so this thread goes straight on to wait for the
			// close.
			channel.writeAndFlush(dataMap);
			logger.info("(TCP CLIENT CONNECT) "+skId+" TCP CLIENT :/"+skIp+":"+skPort);
			// Blocks until the peer or pipeline closes the channel.
			channelFuture.channel().closeFuture().sync();
		} catch (Exception ex) {
			SocketUtility.exceptionLogger(logger, "(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" connect Exception::", ex);
		} finally {
			// The group and the pool end with the send; a later initSocket makes new ones.
			if(null != eventLoopGroup){
				Future futureworker = eventLoopGroup.shutdownGracefully();
				// syncUninterruptibly holds this thread until the group has fully terminated, even
				// if the thread is interrupted.
				futureworker.syncUninterruptibly();
				eventLoopGroup = null;
			}
			// shutdown lets queued tasks finish but refuses new ones; this connect is itself a
			// pool task, so it is not cut off.
			fixedPool.shutdown();
		}						
	}

	@Override
	public void disConnect() {
		try{
			// An entry without a CHANNEL value makes close throw, which ends the loop and is
			// logged.
			List<CMap<String, Object>> channelList = (List<CMap<String, Object>>)skMap.get("CHANNEL_LIST");
			for(CMap<String, Object> channelMap : channelList){
				Channel channel = (Channel)channelMap.get("CHANNEL");
				channel.close();
			}
		} catch (Exception ex) {
			SocketUtility.exceptionLogger(logger, "(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" disConnect Exception::", ex);
		}		
	}

	@Override
	public void shutdown() {
		// Unlike the finally block in connect, this also clears reConnectFlag, so a retry task
		// that wakes later does not connect.
		this.reConnectFlag = false;
		if(null != eventLoopGroup){
			Future futureworker = eventLoopGroup.shutdownGracefully();
			futureworker.syncUninterruptibly();
			this.eventLoopGroup = null;
		}
		fixedPool.shutdown();
	}

	@Override
	public void startSocket() {
		fixedPool.execute(  new Runnable() {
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
                    // Sleeps 5 seconds, then connects only if shutdown has not cleared the flag
                    // meanwhile.
                    TimeUnit.SECONDS.sleep(iReConnectSec);
                } catch (Exception ex) {
                	SocketUtility.exceptionLogger(logger, "(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" reConnectSocket Exception::", ex);
                }

                if (reConnectFlag) {
                	connect();
                }
            }
        });
    }
	
	@Override
	public void stopSocket() {
		fixedPool.execute(  new Runnable() {
            @Override
            public void run() {
            	shutdown();
            }
        });
	}
}
