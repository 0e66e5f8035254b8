/*
 * Runs a long-lived TCP client behind ProtocolHandler. initSocket builds a Bootstrap on a
 * one-thread NIO group with a TcpChannelInitializer and must run before connect. startSocket then
 * runs connect on a two-thread pool, where it blocks until the channel closes. When SK_CLIENT_TYPE
 * is KEEP, each return from connect, after a close or a failed attempt, queues a retry that first
 * waits 5 seconds; shutdown clears that flag so the chain ends. disConnect closes each channel
 * listed in the CHANNEL_LIST that the constructor puts in skMap.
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

public class TcpClient implements ProtocolHandler{
	private static final Logger logger = LoggerFactory.getLogger(TcpClient.class);
	
    /**
     * One thread can sit in a blocking connect while the other takes a stop or reconnect task.
     */
    private ExecutorService fixedPool =Executors.newFixedThreadPool(2);
	private EventLoopGroup eventLoopGroup;
	private Bootstrap bootstrap;
	private ChannelFuture channelFuture;
	
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skGroup;
	private boolean reConnectFlag = false;
	private int iReConnectSec = 5;
	
	public TcpClient(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))){
			this.reConnectFlag = true;
		}
		// Replaces any CHANNEL_LIST already in skMap with an empty synchronized list.
		this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<CMap<String, Object>>()));
	}
	
	@Override
	public void initSocket() {
		try{
			if (null == eventLoopGroup) {
				eventLoopGroup = new NioEventLoopGroup(1);
			}

			this.bootstrap = new Bootstrap();
			this.bootstrap.group(eventLoopGroup);
			this.bootstrap.channel(NioSocketChannel.class);
			this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000);
			// Read buffers start at 16 KiB and adapt between 10 KiB and 16 KiB.
			this.bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(10*1024,16*1024,16*1024));
			this.bootstrap.option(ChannelOption.TCP_NODELAY, true);
			this.bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
			this.bootstrap.handler(new TcpChannelInitializer(skMap));
		} catch (Exception ex) {
			SocketUtility.exceptionLogger(logger, "(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" setting Exception::", ex);
		}
	}

	@Override
	public void connect() {
		try {
			// A failed connect throws from sync within the 1000 ms connect timeout and leaves
			// channelFuture at its previous value.
			channelFuture = this.bootstrap.connect(skIp,skPort).sync();
			logger.info("(TCP CLIENT CONNECT) "+skId+" TCP CLIENT :/"+skIp+":"+skPort);
			channelFuture.channel().closeFuture().sync();
		} catch (Exception ex) {
			SocketUtility.exceptionLogger(logger, "(TCP CLIENT EXCEPTION) "+skId+" TCP CLIENT :/"+skIp+":"+skPort+" connect Exception::", ex);
		}
		
		if (this.reConnectFlag) {
            // Once any connect has succeeded, the field is set to that channel's event loop, which
            // is then what shutdown stops.
            if(null != channelFuture){
            	eventLoopGroup = channelFuture.channel().eventLoop();            	
            }
            // Each pass queues one retry, so under steady failure the client tries again about
            // every 6 seconds: 5 seconds of sleep plus up to 1 second of connect timeout.
            reConnectSocket();
        } 
	}

	@Override
	public void disConnect() {
		try{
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
		// Clearing the flag first makes both a returning connect and a sleeping retry task skip
		// reconnecting.
		this.reConnectFlag = false;
		if(null != eventLoopGroup){
			Future futureworker = eventLoopGroup.shutdownGracefully();
			// Waits for the group to terminate; its channels close with it, which lets a connect
			// blocked on closeFuture return.
			futureworker.syncUninterruptibly();
			this.eventLoopGroup = null;
		}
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
		// Runs shutdown on the pool so the caller is not blocked while the group terminates.
		fixedPool.execute(  new Runnable() {
            @Override
            public void run() {
            	shutdown();
            }
        });
	}
}
