/*
 * Netty inbound handler that ties one TCP connection to its socket configuration map (skMap) and
 * to the module's event and persistence services. On connect it builds a per-channel map, persists
 * it with status "1", adds it to the config's CHANNEL_LIST and to ProtocolMain.channelList, fires
 * the ACTIVE business methods and, for KEEP clients, starts a keep-alive schedule. On disconnect
 * it undoes these steps with status "0" and IN_ACTIVE. Decoded messages go to ReciveHandler, and
 * idle events become IDLE_READ, IDLE_WRITE or IDLE_ALL business events, each given a merged copy
 * of the channel map and skMap.
 */
package com.jalvitor.module.socket.protocol.tcp.handler;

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

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(TcpHandler.class);
    /**
     * Executor for the keep-alive task; TcpChannelInitializer builds a new TcpHandler per channel,
     * so each connection has its own, created in keepAliveRun and shut down in keepAliveStop.
     */
    private ScheduledThreadPoolExecutor keepExec;

    private CMap<String, Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private String skLog;
    private String skGroup;
    private String deviceId;

    public TcpHandler(CMap<String, Object> skMap) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skLog = skMap.getString("SK_LOG");
        this.skGroup = skMap.getString("SK_GROUP");
    }

    public TcpHandler(CMap<String, Object> skMap, String deviceId) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skGroup = skMap.getString("SK_GROUP");
        this.deviceId = deviceId;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        logger.info("channelRegistered");

    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        logger.info("channelUnregistered");

    }

    /**
     * 對應Client模式Connect的情況，或是Server收到Client連線的情況
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.info("channelActive");
        // New map describing this connection; it is what gets persisted, listed and, after
        // merging, handed to the ACTIVE event.
        CMap<String, Object> channelMap = new CMap<String, Object>();
        Channel channel = ctx.channel();
        //檢測和設置Map資料
        channelMap.put("CHANNEL", channel);
        channelMap.put("STR_CHANNEL", channel.toString());
        channelMap.put("SK_ID", skId);
        channelMap.put("SK_CLIENT_TYPE", skMap.getString("SK_CLIENT_TYPE"));
        channelMap.put("PKG_ID", Application.getBean("package_id"));

        if (null != this.deviceId) {
            channelMap.put("DEVICE_ID", this.deviceId);
        }

        if (null != skGroup) {
            channelMap.put("SK_GROUP", skGroup);
        }
        channelMap.put("CHANNEL_STATUS", "1");
        //存入SK_CHANNEL_STATUS
        SocketServiceImpl socketServiceImpl = Application.getBean(SocketServiceImpl.class);
        socketServiceImpl.mergeTbSkChannelStatus(channelMap);
        // Precondition: skMap must already hold a mutable CHANNEL_LIST, or this add fails; the
        // same map object also goes into the global ProtocolMain.channelList.
        List<CMap<String, Object>> channelList = (List<CMap<String, Object>>) skMap.get("CHANNEL_LIST");
        channelList.add(channelMap);
        ProtocolMain.channelList.add(channelMap);
        // channelMap is copied first and skMap second, so for any key both share the configuration
        // value wins, and event handlers get a separate map rather than the listed channelMap.
        CMap<String, Object> cMap = new CMap<String, Object>();
        cMap.putAll(channelMap);
        cMap.putAll(skMap);
        EventBZMethodHandler.getInstance().bzMethodRuns("ACTIVE", cMap);
        String strClientType = skMap.getString("SK_CLIENT_TYPE");
        // Only KEEP clients get a keep-alive task, and it receives the merged map with both
        // channel and config keys.
        if ("KEEP".equals(strClientType)) {
            keepAliveRun(cMap);
        }

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("channelInactive");
        Channel channel = ctx.channel();
        // Uses the map SocketUtility.channelGetChannelMap returns for this channel, marks it "0"
        // and persists it.
        CMap<String, Object> channelMap = SocketUtility.channelGetChannelMap(channel);
        channelMap.put("CHANNEL_STATUS", "0");
        //存入SK_CHANNEL_STATUS
        SocketServiceImpl socketServiceImpl = Application.getBean(SocketServiceImpl.class);
        socketServiceImpl.mergeTbSkChannelStatus(channelMap);
        //停止KeepAlive Schedule
        keepAliveStop(channelMap);
        CMap<String, Object> cMap = new CMap<String, Object>();
        cMap.putAll(channelMap);
        cMap.putAll(skMap);
        EventBZMethodHandler.getInstance().bzMethodRuns("IN_ACTIVE", cMap);
        List<CMap<String, Object>> channelList = (List<CMap<String, Object>>) skMap.get("CHANNEL_LIST");
        // Removal comes last, so IN_ACTIVE handlers still find the channel in both lists.
        channelList.remove(channelMap);
        ProtocolMain.channelList.remove(channelMap);

    }

    // 接收對端的消息，交由ReciveHandler處理
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The decoder ahead of this handler must emit CMap objects; anything else throws
        // ClassCastException here. The receiving channel is attached to the message before it goes
        // to ReciveHandler with the config map.
        CMap<String, Object> cMap = (CMap<String, Object>) msg;
        cMap.put("RECIVE_CHANNEL", ctx.channel());

        if (null != skLog && "Y".equals(skLog)) {
            logger.info("channelRead" + cMap + skMap);
        }
        ReciveHandler.getInstance().onReceiveData(cMap, skMap);
    }

    // 此方法会在接收消息完成后自动调用
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (null != skLog && "Y".equals(skLog)) {
            logger.info("channelReadComplete");
        }

    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        logger.info("userEventTriggered");
        // Other user events are ignored apart from the log line.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
            String strIdle = "";
            // Each Netty idle state maps to the BZ_TYPE name TcpChannelInitializer reads from the
            // same business list, e.g. READER_IDLE becomes IDLE_READ.
            if (idleStateEvent.state() == IdleState.WRITER_IDLE) {
                strIdle = "IDLE_WRITE";
            } else if (idleStateEvent.state() == IdleState.READER_IDLE) {
                strIdle = "IDLE_READ";
            } else if (idleStateEvent.state() == IdleState.ALL_IDLE) {
                strIdle = "IDLE_ALL";
            }
            /**
             * 1.可設定不同IDLE_TYPE的event，如:IDLE_READ ,IDLE_WRITE
             * 2.需設定SK_BZ的SEC，單位:秒
             **/
            Channel channel = ctx.channel();
            CMap<String, Object> channelMap = SocketUtility.channelGetChannelMap(channel);
            CMap<String, Object> cMap = new CMap<String, Object>();
            cMap.putAll(channelMap);
            cMap.putAll(skMap);
            EventBZMethodHandler.getInstance().bzMethodRuns(strIdle, cMap);
        }

    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        logger.info("channelWritabilityChanged");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only logs: the exception is not passed further down the pipeline and the channel is not
        // closed here.
        logger.info("TcpHandler exceptionCaught Exception::" + skMap);
        logger.info("TcpHandler exceptionCaught Exception::" + cause);

        StackTraceElement[] stackTraceElements = cause.getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++) {
            logger.info("TcpHandler exceptionCaught Exception::" + stackTraceElements[i]);
        }

    }

    /**
     * Runs SocketKeepScheduled first after 2 seconds, then every SEC seconds from the group's KEEP
     * entry, e.g. SEC 30 runs at 2 s, 32 s, 62 s. Without a KEEP entry nothing is scheduled, and a
     * SEC of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    public void keepAliveRun(CMap<String, Object> channelMap) {
        //啟用KeepAlive Schedule 用
        keepExec = new ScheduledThreadPoolExecutor(1);
        CMap<String, Object> bzMap = SocketUtility.getSkBzMap(channelMap, "KEEP");
        if (null != bzMap) {
            int iKeepSec = bzMap.getInt("SEC");
            keepExec.scheduleAtFixedRate(new SocketKeepScheduled(channelMap),
                    2, iKeepSec, TimeUnit.SECONDS);
        }
    }


    /**
     * Shuts the executor down only when a KEEP entry is found and keepAliveRun made one.
     */
    public void keepAliveStop(CMap<String, Object> channelMap) {
        CMap<String, Object> bzMap = SocketUtility.getSkBzMap(channelMap, "KEEP");
        if (null != bzMap && null != keepExec) {
            keepExec.shutdownNow();
        }
    }
}
