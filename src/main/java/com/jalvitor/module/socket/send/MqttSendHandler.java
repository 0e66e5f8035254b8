/*
 * Publishes a JSON object as an MQTT PUBLISH message to one channel, to every channel registered
 * under an SK_ID, or to every channel of an SK_GROUP. Each send is a CMap carrying MQTT_MSG_TYPE,
 * TOPIC and the payload as SEND_BYTE_BUF, and it is written to the channel so that the pipeline's
 * encoder builds the frame. The id and group forms then scan ProtocolMain.socketList and start a
 * TcpEventClient for each matching TCP CLIENT EVENT entry, handing it the payload bytes alone with
 * no topic. Exceptions are logged and not rethrown.
 */
package com.jalvitor.module.socket.send;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.protocol.tcp.TcpEventClient;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * MQTT 전송 Handler (Send)
 */
@Service
public class MqttSendHandler {
    private static final Logger logger = LoggerFactory.getLogger(MqttSendHandler.class);

    /**
     * The one buffer goes straight to the one channel, so no copy is made.
     */
    public static void publshChannel(Channel channel, String topic, JSONObject jsonObject) {
        try {
            ByteBuf byteBuf = Unpooled.buffer();
            // getBytes() without a charset uses the platform default encoding.
            byteBuf.writeBytes(jsonObject.toString().getBytes());

            CMap<String, Object> sendMap = new CMap<String, Object>();
            sendMap.put("MQTT_MSG_TYPE", MqttMessageType.PUBLISH);
            sendMap.put("TOPIC", topic);
            sendMap.put("SEND_BYTE_BUF", byteBuf);

            // writeAndFlush is asynchronous and its future is not kept, so a failed write shows up
            // in the pipeline rather than in the catch below.
            channel.writeAndFlush(sendMap);
        }catch(Exception e) {
            SocketUtility.exceptionLogger(logger, "SendHandler sendChannel bytes::",e);
        }
    }

    /**
     * Every channel registered under skId gets its own copy of the bytes, since the MQTT encoder
     * releases the payload after each write.
     */
    public static void publshSkId(String skId, String topic, JSONObject jsonObject){
        try {
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(jsonObject.toString().getBytes());

            //Server 또는 Event Clinet Send
            //Channel 정보
            List<CMap<String, Object>> channelList = SocketUtility.skIdGetChannelList(skId);
            // A null list returns before the socketList scan, so an SK_ID with no registered
            // channels starts no event clients either.
            if(null==channelList)
                return;
            for(int j = 0 ; j < channelList.size() ; j++){
                CMap<String, Object> channelMap = channelList.get(j);
                CMap<String,Object> sendMap = new CMap<String,Object>();
                sendMap.put("MQTT_MSG_TYPE", MqttMessageType.PUBLISH);
                sendMap.put("TOPIC", topic);
                // copy() gives each channel its own content and indexes; for example, three
                // channels get three separate buffers holding the same bytes.
                sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                // Each registered entry holds its Channel under "CHANNEL".
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.writeAndFlush(sendMap);
            }

            //SocketTCPConnection SK_ID Check (Client Send)
            CMap<String,Object> skMap = null;
            // Each matching TCP event client connects, sends the buffer once and waits for the
            // close.
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                // This is an exact, case-sensitive SK_ID match, and the checks below then keep
                // only TCP event clients.
                if( skId.equals(skMap.getString("SK_ID")) ){
                    if("TCP".equals(skMap.getString("SK_TYPE")) &&"CLIENT".equals(skMap.getString("SK_CONN_TYPE")) && "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))){
                        CMap<String,Object> sendMap = new CMap<String,Object>();
                        // The event client gets only SEND_BYTE_BUF, without MQTT_MSG_TYPE or
                        // TOPIC.
                        sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                        TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
                        // initSocket is called before startSocket, both on the caller's thread, so
                        // matching entries are served one after another.
                        tcpEventClient.initSocket();
                        tcpEventClient.startSocket();
                    }
                }
            }
        }catch(Exception e) {
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::",e);
        }
    }

    /**
     * Group version of publshSkId, with a copy of the bytes for every channel in the group.
     */
    public static void publshSkGroup(String skGroup, String topic, JSONObject jsonObject){
        try {
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(jsonObject.toString().getBytes());

            //Server 또는 Event Clinet Send
            //Channel 정보
            List<CMap<String, Object>> channelList = SocketUtility.skGroupGetChannelList(skGroup);
            // Same rule as in publshSkId: with no channel list for the group, no event client is
            // started.
            if(null==channelList)
                return;
            for(int j = 0 ; j < channelList.size() ; j++){
                CMap<String, Object> channelMap = channelList.get(j);
                CMap<String,Object> sendMap = new CMap<String,Object>();
                sendMap.put("MQTT_MSG_TYPE", MqttMessageType.PUBLISH);
                sendMap.put("TOPIC", topic);
                sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
                Channel channel = (Channel)channelMap.get("CHANNEL");
                channel.writeAndFlush(sendMap);
            }

            //SocketTCPConnection SK_GROUP Check (Client Send)
            CMap<String,Object> skMap = null;
            // Each matching TCP event client connects, sends the buffer once and waits for the close.
            for(int i = 0 ; i < ProtocolMain.socketList.size() ; i++ ){
                skMap = ProtocolMain.socketList.get(i);
                // Entries match on SK_GROUP alone, whatever their SK_ID.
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
        }catch(Exception e) {
            SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::",e);
        }
    }
}
