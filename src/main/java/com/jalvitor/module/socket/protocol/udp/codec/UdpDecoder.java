/*
 * Turns each received datagram into a map of fields for the handlers that follow in the pipeline.
 * The payload must first meet the minimum length. It then goes to a codec chosen by HD_TYPE, which
 * checks that the message is consistent and then decodes it into fields. A datagram that is too
 * short or fails the check is dropped without any error, because nothing is added to out.
 */
package com.jalvitor.module.socket.protocol.udp.codec;

import com.jalvitor.module.socket.msgcodec.CodecIF;
import com.jalvitor.module.socket.msgcodec.FreeCodec;
import com.jalvitor.module.socket.msgcodec.JsonCodec;
import com.jalvitor.module.socket.msgcodec.LengthCodec;
import com.jalvitor.module.socket.msgcodec.PacketCodec;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpDecoder extends MessageToMessageDecoder<DatagramPacket> {
	private static final Logger logger = LoggerFactory.getLogger(UdpDecoder.class);

    private CMap<String,Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private int intMaxLength;
    private int intMinLength;
    private String skLog;
    private String hdType;
    private String skGroup;

    public UdpDecoder(CMap<String,Object> skMap) {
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
    protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) throws Exception {
        ByteBuf in = msg.content();

        if(null != skLog && "Y".equals(skLog)) {
            // Logging reads from a copy, so the original buffer's reader index stays where it is
            // for the checks below. The copy is released right after.
            ByteBuf logData = in.copy();
            byte[] logByte = new byte[in.readableBytes()];
            logData.readBytes(logByte);
            logData.release();
            logger.info(skId + ":" + skIp + "::" + skPort + " decode " + in.readableBytes() + " & " + in + "\n"+new String(logByte)+"\n"+SocketUtility.strAscii(logByte)+"\n"+SocketUtility.strHex(logByte));
        }
        
        // The length counted is the readable bytes. For example, with MIN_LENGTH 10 a 9-byte
        // datagram is dropped and a 10-byte one goes on.
        if (in.readableBytes() < intMinLength) return;

        CodecIF codecIF = null;

        // A new codec is built for every datagram, so no codec state carries over between packets.
        // HD_TYPE must match one of the four names exactly, case included.
        if("JSON".equals(hdType)) codecIF = new JsonCodec(skMap);
        else if("LENGTH".equals(hdType)) codecIF = new LengthCodec(skMap);
        else if("PACKET".equals(hdType)) codecIF = new PacketCodec(skMap);
        else if("FREE".equals(hdType)) codecIF = new FreeCodec(skMap);

        boolean consystency = codecIF.reciveMessageConsystencyCheck(in);

        if(null != skLog && "Y".equals(skLog))
            logger.info(skId + ":" + skIp + "::" + skPort + " consystency "+consystency);

        if(!consystency) return;

        CMap<String,Object> dataMap = new CMap<String,Object>();
        dataMap.put("SK_ID", skId);
        dataMap.put("SK_IP", skIp);
        dataMap.put("SK_PORT", skPort);

        // This copy, stored as TOTAL_BYTE_BUF, is not released here, so whoever takes it from the
        // map must release it. MessageToMessageDecoder releases the datagram itself after decode
        // returns.
        ByteBuf totalByteBuf = in.copy();

        ByteBuf totalBuf = in.copy();
        byte[] totalBytes = new byte[totalBuf.readableBytes()];
        totalBuf.readBytes(totalBytes);
        totalBuf.release();
        // new String decodes the bytes with the platform's default charset.
        dataMap.put("TOTAL_BYTES_STR", new String(totalBytes));
        dataMap.put("TOTAL_BYTES", totalBytes);
        dataMap.put("TOTAL_BYTE_BUF", totalByteBuf);
        // The codec's fields are added last. Any codec key that equals one set above, such as
        // SK_ID or TOTAL_BYTES, replaces that earlier value.
        dataMap.putAll(codecIF.reciveMessageDecoder(in));


        out.add(dataMap);
    }
}
