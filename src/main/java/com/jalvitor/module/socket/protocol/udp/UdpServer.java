/*
 * Runs a UDP endpoint bound to the configured SK_IP and SK_PORT, with the same settings-map and
 * pipeline setup as the client. initSocket must run before connect. startSocket runs connect on a
 * pool thread, and that thread stays blocked until the bound channel closes. stopSocket runs
 * shutdown on the pool's other thread; stopping the event loop group closes the channel and frees
 * the waiting thread.
 */
package com.jalvitor.module.socket.protocol.udp;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.udp.init.UdpChannelInitializer;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpServer implements ProtocolHandler {
    private static final Logger logger = LoggerFactory.getLogger(UdpServer.class);
    private ExecutorService fixedPool = Executors.newFixedThreadPool(2);
    private EventLoopGroup eventLoopGroup;

    private Bootstrap bootstrap;
    private ChannelFuture channelFuture;
    private CMap<String,Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private String skGroup;
    private boolean reConnectFlag = false;
    private int iReConnectSec = 5;

    public UdpServer(CMap<String,Object> skMap) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skGroup = skMap.getString("SK_GROUP");

        if(null != skMap.getString("SK_CLIENT_TYPE") && "KEEP".equals(skMap.getString("SK_CLIENT_TYPE"))) {
            reConnectFlag = true;
        }

        // Puts an empty, synchronized list under CHANNEL_LIST in the shared settings map,
        // replacing any list already there. connect never adds the bound channel to this list, so
        // disConnect does not reach it.
        this.skMap.put("CHANNEL_LIST", Collections.synchronizedList(new ArrayList<CMap<String,Object>>()));
    }

    @Override
    public void initSocket() {
        try {
            // One shared event loop thread, kept across initSocket calls until shutdown clears it.
            if(null == eventLoopGroup) eventLoopGroup = new NioEventLoopGroup(1);

            this.bootstrap = new Bootstrap();
            this.bootstrap.group(eventLoopGroup);
            this.bootstrap.channel(NioDatagramChannel.class);
            // Unlike the client, this bootstrap sets no connect-timeout or broadcast option.
            this.bootstrap.handler(new UdpChannelInitializer(skMap));
        } catch(Exception e) {
            SocketUtility.exceptionLogger(logger,"(UDP SERVER EXCEPTION) "+this.skId+" UDP SERVER :/" +this.skIp+":"+this.skPort+ " setting Exception::",e);
        }
    }

    @Override
    public void connect() {
        try {
            logger.info("(UDT SERVER BIND) " + this.skId+" UDP SERVER : /" +this.skIp+":"+this.skPort);

            // Binding fails with an exception if the address is taken.
            Channel channel = bootstrap.bind(this.skIp, this.skPort).sync().channel();

            // Blocks the pool thread until the channel closes, for example when shutdown stops the
            // event loop group. An interrupt ends the wait through the catch below.
            channel.closeFuture().await();
        } catch(Exception e) {
            SocketUtility.exceptionLogger(logger, "(UDP SERVER EXCEPTION) "+this.skId+" UDP SERVER :/" +this.skIp+":"+this.skPort+ " connect Exception::",e);
        }
    }

    @Override
    public void disConnect() {
        try {
            // If closing one channel throws, the exception is logged and the loop stops, so later
            // channels stay open.
            List<CMap<String,Object>> channelList = (List)this.skMap.get("CHANNEL_LIST");

            for(CMap<String,Object> channelMap : channelList) {
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.close();
            }
        } catch(Exception e) {
            SocketUtility.exceptionLogger(logger,"(UDP SERVER EXCEPTION) "+this.skId+" UDP SERVER :/" +this.skIp+":"+this.skPort+ " disConnect Exception::",e);
        }
    }

    @Override
    public void shutdown() {
        this.reConnectFlag = false;
        if(null != eventLoopGroup) {
            // Clears reConnectFlag, then waits until the group has fully stopped. Setting the
            // field to null lets a later initSocket create a new group.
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

    @Override
    public void stopSocket() {
        fixedPool.execute(new Runnable() {
            public void run() {
                shutdown();
            }
        });
    }
}
