/*
 * Turns an outgoing map into a datagram sent to the configured SK_IP and SK_PORT. If the map
 * already holds a ByteBuf under SEND_BYTE_BUF, that buffer is sent as it is. Otherwise the codec
 * chosen by HD_TYPE builds the bytes from the map's fields.
 */
package com.jalvitor.module.socket.protocol.udp.codec;

import com.jalvitor.module.socket.msgcodec.CodecIF;
import com.jalvitor.module.socket.msgcodec.FreeCodec;
import com.jalvitor.module.socket.msgcodec.JsonCodec;
import com.jalvitor.module.socket.msgcodec.LengthCodec;
import com.jalvitor.module.socket.msgcodec.PacketCodec;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpEncoder extends MessageToMessageEncoder<CMap<String,Object>> {
    private static final Logger logger = LoggerFactory.getLogger(UdpEncoder.class);

    private CMap<String,Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private int intMaxLength;
    private int intMinLength;
    private String skLog;
    private String hdType;
    private String skGroup;

    public UdpEncoder(CMap<String,Object> skMap) {
        super();
        this.skMap = skMap;
        skId = skMap.getString("SK_ID");
        skIp = skMap.getString("SK_IP");
        skPort = skMap.getInt("SK_PORT");
        intMaxLength = skMap.getInt("MAX_LENGTH");
        intMinLength = skMap.getInt("MIN_LENGTH");
        skLog = skMap.getString("SK_LOG");
        hdType = skMap.getString("HD_TYPE");
        skGroup = skMap.getString("SK_GROUP");
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, CMap<String, Object> msg, List<Object> out) throws Exception {
        if(null != skLog && "Y".equals(skLog)) {
            logger.info(msg+"");
        }

        CodecIF codecIF = null;

        // A codec is built on every call, even when SEND_BYTE_BUF means it will not be used.
        if("JSON".equals(hdType)) codecIF = new JsonCodec(skMap);
        else if("LENGTH".equals(hdType)) codecIF = new LengthCodec(skMap);
        else if("PACKET".equals(hdType)) codecIF = new PacketCodec(skMap);
        else if("FREE".equals(hdType)) codecIF = new FreeCodec(skMap);

        ByteBuf outBuf;

        // The caller's buffer is passed on without a copy. Its ownership moves to the outgoing
        // packet, which Netty releases once the write is done.
        if (null != msg.get("SEND_BYTE_BUF")) {
            outBuf =  (ByteBuf)msg.get("SEND_BYTE_BUF");
        }
        else {
            outBuf = codecIF.reciveMessageEncoder(msg);
        }

        // Every packet goes to the configured remote address, whatever address the channel is
        // bound to. The host name is resolved again on each call.
        out.add(new DatagramPacket(outBuf, new InetSocketAddress(skIp,skPort)));
    }
}
