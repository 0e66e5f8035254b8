/*
 * Turns an outgoing message map into the bytes written to a TCP connection. A ready-made ByteBuf
 * under SEND_BYTE_BUF is sent as given. Otherwise a codec chosen from HD_TYPE builds the bytes
 * from the map. The bytes are copied into an array, which is logged when SK_LOG is "Y", then
 * written to the output buffer.
 */
package com.jalvitor.module.socket.protocol.tcp.codec;

import com.jalvitor.module.socket.msgcodec.CodecIF;
import com.jalvitor.module.socket.msgcodec.FreeCodec;
import com.jalvitor.module.socket.msgcodec.JsonCodec;
import com.jalvitor.module.socket.msgcodec.LengthCodec;
import com.jalvitor.module.socket.msgcodec.PacketCodec;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpEncoder extends MessageToByteEncoder<CMap<String, Object>>{

	private static final Logger logger = LoggerFactory.getLogger(TcpEncoder.class);
	
	private CMap<String, Object> skMap;
	
	private String skId;
	private String skIp;
	private int skPort;
	
	private int intMaxLength;
	private int intMinLength;
	
	private String skLog;
	
	private String hdType;
	
	private String skGroup;
	
	public TcpEncoder(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.intMaxLength = skMap.getInt("MAX_LENGTH");
		this.intMinLength = skMap.getInt("MIN_LENGTH");
		this.skLog = skMap.getString("SK_LOG");
		this.hdType = skMap.getString("HD_TYPE");
		this.skGroup = skMap.getString("SK_GROUP");
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, CMap<String, Object> msg, ByteBuf out) throws Exception {
		if(null != skLog && "Y".equals(skLog)) {
			logger.info(""+msg);
		}
		
		CodecIF codecIF = null;
		if("JSON".equals(hdType)) {
			codecIF = new JsonCodec(skMap);
		}else if("LENGTH".equals(hdType)) {
			codecIF = new LengthCodec(skMap);
		}else if("PACKET".equals(hdType)) {
			codecIF = new PacketCodec(skMap);
		}else if("FREE".equals(hdType)) {
			codecIF = new FreeCodec(skMap);
		}
		ByteBuf outBuf;
		// A supplied SEND_BYTE_BUF takes precedence and skips the codec entirely.
		if(null != msg.get("SEND_BYTE_BUF")) {
			outBuf = (ByteBuf)msg.get("SEND_BYTE_BUF");
		}else {
			outBuf = codecIF.reciveMessageEncoder(msg);
		}
		byte[] outByte = new byte[outBuf.readableBytes()];
		// Reading moves the source buffer's reader index, so its readable bytes are used up after
		// this.
		outBuf.readBytes(outByte);
		if(null != skLog && "Y".equals(skLog)) {
			logger.info(skId+":"+skIp+"::"+skPort+" encode\n"+new String(outByte)+"\n"+ SocketUtility.strAscii(outByte)+"\n"+SocketUtility.strHex(outByte));
		}
		out.writeBytes(outByte);
		// Released after writing whether it came from the map or the codec, so this encoder takes
		// ownership of a SEND_BYTE_BUF passed in.
		outBuf.release();
	}

}
