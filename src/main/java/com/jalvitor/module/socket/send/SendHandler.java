/*
 * Sends data to socket channels in two forms: a copy of a caller's CMap tagged with SEND_MSG_ID,
 * or raw bytes wrapped in a buffer under SEND_BYTE_BUF. Targets are one given channel, every
 * channel that SocketUtility lists for an SK_ID or SK_GROUP, or the one channel found for a device
 * id. The SK_ID and SK_GROUP forms also start a TcpEventClient for each matching TCP CLIENT EVENT
 * entry of ProtocolMain.socketList, but only after a channel list was found. Each method catches
 * and logs its exceptions, so callers get no sign of failure.
 */
package com.jalvitor.module.socket.send;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.protocol.tcp.TcpEventClient;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Socket Msg에 따른 업무호출 Handler (Send)
 */
@Service
public class SendHandler {
    private static final Logger logger = LoggerFactory.getLogger(SendHandler.class);

    /**
     * putAll makes a shallow copy, so the caller's map gains no SEND_MSG_ID, while a SEND_MSG_ID
     * already in cMap is replaced by msgId.
     */
    public static void sendChannel(Channel channel,String msgId, CMap<String,Object> cMap){
        try{
            CMap<String,Object> sendMap = new CMap<String,Object>();
            sendMap.putAll(cMap);			// Data Set
            sendMap.put("SEND_MSG_ID", msgId);
            // The write is asynchronous and its future is not kept, so write failures do not reach
            // the catch below.
            channel.writeAndFlush(sendMap);
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendChannel::",e);
        }
    }
    /**
     * One sendMap object is written to every listed channel and then handed to every matching
     * event client.
     */
    public static void sendSkId(String skId,String msgId, CMap<String,Object> cMap){//Server or event Client Send
        try{
            CMap<String,Object> sendMap = new CMap<String,Object>();
            sendMap.putAll(cMap);			// Data Set
            sendMap.put("SEND_MSG_ID", msgId);

            List<CMap<String, Object>> channelList = SocketUtility.skIdGetChannelList(skId);
            // A null list returns before the socketList scan, so no event client is started for
            // this SK_ID either.
            if(null==channelList)
                return;
            for(int j = 0 ; j < channelList.size() ; j++){
                CMap<String, Object> channelMap = channelList.get(j);
                // Each registered entry keeps its Channel under "CHANNEL".
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.writeAndFlush(sendMap);
            }

            //SocketTCPConnection SK_ID Check
            CMap<String,Object> skMap = null;
            // Each matching TCP event client connects, sends sendMap once and waits for the close.
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                // This is an exact, case-sensitive match; only TCP entries with a CLIENT
                // connection and the EVENT client type go on.
                if( skId.equals(skMap.getString("SK_ID")) ){
                    if("TCP".equals(skMap.getString("SK_TYPE")) &&"CLIENT".equals(skMap.getString("SK_CONN_TYPE")) && "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))){
                        TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
                        // initSocket is called before startSocket, both on the caller's thread, so
                        // matching entries are served one after another.
                        tcpEventClient.initSocket();
                        tcpEventClient.startSocket();
                    }
                }
            }
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::",e);
        }
    }
    /**
     * Group version of sendSkId with a message map; as there, one shared sendMap serves all
     * channels and event clients.
     */
    public static void sendSkGroup(String skGroup,String msgId, CMap<String,Object> cMap){//Server or event Client Send
        try{
            CMap<String,Object> sendMap = new CMap<String,Object>();
            sendMap.putAll(cMap);			// Data Set
            sendMap.put("SEND_MSG_ID", msgId);

            List<CMap<String, Object>> channelList = SocketUtility.skGroupGetChannelList(skGroup);
            if(null==channelList)
                return;
            for(int j = 0 ; j < channelList.size() ; j++){
                CMap<String, Object> channelMap = channelList.get(j);
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.writeAndFlush(sendMap);
            }

            //SocketTCPConnection SK_GROUP Check
            CMap<String,Object> skMap = null;
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                // Entries match on SK_GROUP alone, whatever their SK_ID.
                if( skGroup.equals(skMap.getString("SK_GROUP")) ){
                    if("TCP".equals(skMap.getString("SK_TYPE")) &&"CLIENT".equals(skMap.getString("SK_CONN_TYPE")) && "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))){
                        TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
                        tcpEventClient.initSocket();
                        tcpEventClient.startSocket();
                    }
                }
            }
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::",e);
        }
    }
    /**
     * Reaches one device only, with no SK_ID lookup and no event client involved.
     */
    public static void sendDeviceId(String deviceId,String msgId, CMap<String,Object> cMap){
        //Socket으로 Send Data 전문 전송
        try{
            CMap<String,Object> sendMap = new CMap<String,Object>();
            sendMap.putAll(cMap);			// Data Set
            sendMap.put("SEND_MSG_ID", msgId);

            //Device Channel 정보
            CMap<String, Object> channelMap = SocketUtility.deviceIdGetChannelMap(deviceId);
            // An unknown device id returns without sending or logging.
            if(null==channelMap)
                return;
            Channel channel = (Channel)channelMap.get("CHANNEL");
            channel.writeAndFlush(sendMap);
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendDeviceId::",e);
        }
    }

    /**
     * writeBytes copies the array into the new buffer, so the caller may reuse the array once this
     * returns; for example, a 10-byte array gives a buffer with 10 readable bytes.
     */
    public static void sendChannel(Channel channel,byte[] bytes){
        try{
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);

            CMap<String,Object> sendMap = new CMap<String,Object>();
            sendMap.put("SEND_BYTE_BUF", byteBuf);

            channel.writeAndFlush(sendMap);
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendChannel bytes::",e);
        }
    }
    /**
     * Byte form of sendSkId: each map holds only SEND_BYTE_BUF, with no SEND_MSG_ID.
     */
    public static void sendSkId(String skId,byte[] bytes){
        try{
            // The encoder reads and releases the buffer it is given, so each channel and event
            // client gets its own copy.
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);

            //Channel 정보
            List<CMap<String, Object>> channelList = SocketUtility.skIdGetChannelList(skId);
            // A null list returns before the socketList scan, so no event client starts.
            if(null==channelList)
                return;
            for(int j = 0 ; j < channelList.size() ; j++){
                CMap<String, Object> channelMap = channelList.get(j);
                CMap<String,Object> sendMap = new CMap<String,Object>();
                // copy() gives each channel separate content and indexes; for example, three
                // channels get three buffers holding the same bytes.
                sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.writeAndFlush(sendMap);
            }

            //SocketTCPConnection SK_ID Check (Client Send)
            CMap<String,Object> skMap = null;
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                if( skId.equals(skMap.getString("SK_ID")) ){
                    if("TCP".equals(skMap.getString("SK_TYPE")) &&"CLIENT".equals(skMap.getString("SK_CONN_TYPE")) && "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))){
                        CMap<String,Object> sendMap = new CMap<String,Object>();
                        // Each event client gets yet another copy, apart from the channel copies.
                        sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                        TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
                        tcpEventClient.initSocket();
                        tcpEventClient.startSocket();
                    }
                }
            }
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::",e);
        }
    }
    /**
     * There is one target, so the buffer goes out without a copy.
     */
    public static void sendDeviceId(String deviceId,byte[] bytes){
        //Socket으로 Send Data 전문 전송
        try{
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);

            CMap<String,Object> sendMap = new CMap<String,Object>();
            sendMap.put("SEND_BYTE_BUF", byteBuf);

            //Device Channel 정보
            CMap<String, Object> channelMap = SocketUtility.deviceIdGetChannelMap(deviceId);
            // For an unknown device id, nothing is sent and nothing is logged.
            if(null==channelMap)
                return;
            Channel channel = (Channel)channelMap.get("CHANNEL");
            channel.writeAndFlush(sendMap);
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendDeviceId bytes::",e);
        }
    }
    /**
     * Group version of sendSkId(bytes), with a copy of the bytes for every channel in the group.
     */
    public static void sendSkGroup(String skGroup,byte[] bytes){
        try{
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);

            //Channel 정보
            List<CMap<String, Object>> channelList = SocketUtility.skGroupGetChannelList(skGroup);
            // With no channel list for the group, the method ends before any event client is
            // started.
            if(null==channelList)
                return;
            for(int j = 0 ; j < channelList.size() ; j++){
                CMap<String, Object> channelMap = channelList.get(j);
                CMap<String,Object> sendMap = new CMap<String,Object>();
                sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.writeAndFlush(sendMap);
            }

            //SocketTCPConnection SK_GROUP Check (Client Send)
            CMap<String,Object> skMap = null;
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                // Group match only; the SK_ID of the entry plays no part.
                if( skGroup.equals(skMap.getString("SK_GROUP")) ){
                    if("TCP".equals(skMap.getString("SK_TYPE")) &&"CLIENT".equals(skMap.getString("SK_CONN_TYPE")) && "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))){
                        CMap<String,Object> sendMap = new CMap<String,Object>();
                        sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                        TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
                        tcpEventClient.initSocket();
                        tcpEventClient.startSocket();
                    }
                }
            }
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::",e);
        }
    }

    /**
     * Sends the bytes once through a TCP event client of skId whose channel carries deviceId as
     * DEVICE_ID.
     */
    public static void sendEventClientFixDviceId(String skId,String deviceId,byte[] bytes){//Server or event Client Send
        // Unlike sendSkId(bytes), no registered channel is written: only matching event clients
        // are started, and each receives the same byteBuf rather than a copy.
        try{
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);

            //SocketTCPConnection SK_ID Check
            CMap<String,Object> skMap = null;
            // Every matching entry is served, so two entries with this SK_ID start two event
            // clients.
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                if( skId.equals(skMap.getString("SK_ID")) ){
                    if("TCP".equals(skMap.getString("SK_TYPE")) &&"CLIENT".equals(skMap.getString("SK_CONN_TYPE")) && "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))){
                        CMap<String,Object> sendMap = new CMap<String,Object>();
                        sendMap.put("SEND_BYTE_BUF", byteBuf);
                        // This constructor also takes deviceId, which the other send methods do
                        // not pass.
                        TcpEventClient tcpEventClient = new TcpEventClient(skMap, deviceId, sendMap);
                        tcpEventClient.initSocket();
                        tcpEventClient.startSocket();
                    }
                }
            }
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId bytes::",e);
        }
    }
}
