/*
 * Logs why a TCP send failed once its write future completes, but only when socket logging is
 * switched on. The group and socket ids and the logging switch are read once from the socket
 * settings map when the listener is built.
 */
package com.jalvitor.module.socket.protocol.tcp.listener;

import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpSendChannelFutureListener implements ChannelFutureListener {
    private static final Logger logger = LoggerFactory.getLogger(TcpSendChannelFutureListener.class);

    private CMap<String, Object> socketMap;

    private String skLog;
    private String parentSkId;
    private String skId;
    private byte[] bytes;
    private String timeStampSeq;
    private String skGroup;

    public TcpSendChannelFutureListener(CMap<String, Object> socketMap) {
        this.socketMap = socketMap;
        parentSkId = socketMap.getString("PARENT_SK_ID");
        skId = socketMap.getString("SK_ID");
        skLog = socketMap.getString("SK_LOG");
        skGroup = socketMap.getString("SK_GROUP");
    }

    public void operationComplete(ChannelFuture future) {
        // Netty calls this after the write ends, and a null cause means the write succeeded, so
        // nothing is logged then. Logging also needs SK_LOG to be exactly "Y"; any other value, or
        // no value, keeps failures silent.
        if(null != future.cause() && null != skLog && "Y".equals(skLog)) {
            logger.info("(TCP SEND-CHANNEL) grpSocket:"+parentSkId+" socket:" + skId + " sendMessageChannel case:" + future.cause());
        }
    }
}
