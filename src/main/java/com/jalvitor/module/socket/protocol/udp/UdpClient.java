/*
 * Runs a UDP endpoint that binds to a local port the system picks, using values from a shared
 * socket settings map. initSocket must run before connect, because connect binds through the
 * bootstrap that initSocket builds. startSocket, reConnectSocket and stopSocket hand connect or
 * shutdown to a small thread pool, so the caller does not block. Each bound channel is added to
 * the shared ProtocolMain.channelList, tagged with this socket's SK_ID. UdpChannelInitializer gets
 * the same settings map to set up each channel's pipeline.
 */
package com.jalvitor.module.socket.protocol.udp;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.udp.init.UdpChannelInitializer;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpClient implements ProtocolHandler {
    private static final Logger logger = LoggerFactory.getLogger(UdpClient.class);
    /**
     * Two threads, so a delayed reconnect and a stop can both be running at the same moment.
     */
    private ExecutorService fixedPool = Executors.newFixedThreadPool(2);
    private EventLoopGroup eventLoopGroup;

    private Bootstrap bootstrap;
    private ChannelFuture channelFuture;
    private CMap<String,Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private String skGroup;
    /**
     * True only when SK_CLIENT_TYPE is exactly "KEEP". reConnectSocket checks it after its delay,
     * and shutdown clears it.
     */
    private boolean reConnectFlag = false;
    /**
     * Seconds that reConnectSocket waits before it calls connect.
     */
    private int iReConnectSec = 5;

    public UdpClient(CMap<String,Object> skMap) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skGroup = skMap.getString("SK_GROUP");

        if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))) {
            reConnectFlag = true;
        }

        // Puts a new, empty, synchronized list under CHANNEL_LIST in the shared settings map,
        // replacing any list already there. disConnect closes the channels found in this list.
        this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<CMap<String,Object>>()));
    }

    @Override
    public void initSocket() {
        try {
            // The group is reused across repeated initSocket calls and is only created again after
            // shutdown has set it to null. One thread serves every channel in the group.
            if(null == eventLoopGroup) eventLoopGroup = new NioEventLoopGroup(1);

            this.bootstrap = new Bootstrap();
            this.bootstrap.group(eventLoopGroup);
            this.bootstrap.channel(NioDatagramChannel.class);
            this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000);
            // SO_BROADCAST lets the channel send datagrams to broadcast addresses.
            this.bootstrap.option(ChannelOption.SO_BROADCAST, true);
            this.bootstrap.handler(new UdpChannelInitializer(skMap));
        } catch(Exception e) {
            SocketUtility.exceptionLogger(logger,"(UDP CLIENT EXCEPTION) "+this.skId+" UDP CLIENT :/" +this.skIp+":"+this.skPort+ " setting Exception::",e);
        }
    }

    @Override
    public void connect() {
        try {
            logger.info("(UDT CLIENT BIND) :" + this.skId+" UDP CLIENT : /" +this.skIp+":"+this.skPort);

            // bind to an ephemeral local port
            Channel channel = bootstrap.bind(0).sync().channel();

            CMap<String,Object> cMap = new CMap<>();
            cMap.put("CHANNEL", channel);
            cMap.put("SK_ID", skId);
            // Each entry holds CHANNEL and SK_ID, so the channel can be found by this socket's id.
            ProtocolMain.channelList.add(cMap);

        } catch(Exception e) {
            SocketUtility.exceptionLogger(logger, "(UDP CLIENT EXCEPTION) "+this.skId+" UDP CLIENT :/" +this.skIp+":"+this.skPort+ " connect Exception::",e);
        }
    }

    @Override
    public void disConnect() {
        try {
            // If closing one channel throws, the exception is logged and the loop stops, so
            // channels later in the list stay open.
            List<CMap<String,Object>> channelList = (List)this.skMap.get("CHANNEL_LIST");

            for(CMap<String,Object> channelMap : channelList) {
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.close();
            }
        } catch(Exception e) {
            SocketUtility.exceptionLogger(logger,"(UDP CLIENT EXCEPTION) "+this.skId+" UDP CLIENT :/" +this.skIp+":"+this.skPort+ " disConnect Exception::",e);
        }
    }

    @Override
    public void shutdown() {
        this.reConnectFlag = false;
        if(null != eventLoopGroup) {
            // reConnectFlag is cleared first, so a reConnectSocket task that is still sleeping
            // will not bind again when it wakes. syncUninterruptibly waits until the group has
            // fully stopped. Setting the field to null lets a later initSocket build a new group.
            Future futureworker = eventLoopGroup.shutdownGracefully();
            futureworker.syncUninterruptibly();
            eventLoopGroup = null;
        }
    }

    @Override
    public void startSocket() {
        fixedPool.execute(new Runnable() {
            public void run() {
               connect();
            }
        });
    }

    public void reConnectSocket() {
        fixedPool.execute(new Runnable() {
            public void run() {
                try {
                    // If the sleep is interrupted, the exception is logged and the reconnect check
                    // below still runs straight away.
                    TimeUnit.SECONDS.sleep(iReConnectSec);
                } catch(Exception e) {
                    SocketUtility.exceptionLogger(logger, "(UDP CLIENT EXCEPTION) "+skId+" UDP CLIENT :/" +skIp+":"+skPort+ " reConnectSocket Exception::",e);
                }

                if(reConnectFlag) connect();

            }
        });
    }

    @Override
    public void stopSocket() {
        fixedPool.execute(new Runnable() {
            public void run() {
                shutdown();
            }
        });
    }
}
