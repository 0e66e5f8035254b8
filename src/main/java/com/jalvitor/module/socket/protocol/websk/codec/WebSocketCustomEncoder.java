/*
 * Converts an outgoing map into a WebSocket text frame. If the map already holds a SEND_BYTE_BUF,
 * those bytes are sent unchanged. Otherwise the codec chosen by HD_TYPE builds them. The codec is
 * built before the branch whether or not it is used.
 */
package com.jalvitor.module.socket.protocol.websk.codec;

import com.jalvitor.module.socket.msgcodec.CodecIF;
import com.jalvitor.module.socket.msgcodec.FreeCodec;
import com.jalvitor.module.socket.msgcodec.JsonCodec;
import com.jalvitor.module.socket.msgcodec.LengthCodec;
import com.jalvitor.module.socket.msgcodec.PacketCodec;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* webSocket 텍스트 프레임 인코더
*/
public class WebSocketCustomEncoder extends MessageToMessageEncoder<CMap<String, Object>> {

	private static final Logger logger = LoggerFactory.getLogger(WebSocketCustomEncoder.class);
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skLog;
	private String skGroup;
	private String hdType;

	public WebSocketCustomEncoder(CMap<String, Object> skMap) {
		this.skMap = skMap;
		skId = skMap.getString("SK_ID");
		skIp = skMap.getString("SK_IP");
		skPort = skMap.getInt("SK_PORT");
		skLog = skMap.getString("SK_LOG");
		skGroup = skMap.getString("SK_GROUP");
		hdType = skMap.getString("HD_TYPE");
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, CMap<String, Object> msg, List<Object> out) throws Exception {
		try {
			if (null != skLog && "Y".equals(skLog)) {
				logger.info("WebSocketServerEncoder encode::"+msg);
			}
			CodecIF codecIF = null;
			if("JSON".equals(hdType)) {
				codecIF = new JsonCodec(skMap);
			}else if("LENGTH".equals(hdType)) {
				codecIF = new LengthCodec(skMap);
			}else if("PACKET".equals(hdType)){
				codecIF = new PacketCodec(skMap);
			}else if("FREE".equals(hdType)){
				codecIF = new FreeCodec(skMap);
			}
			ByteBuf outBuf;
			// 가공된 byte(SEND_BYTE_BUF)가 있으면 그대로 전송
			if (null != msg.get("SEND_BYTE_BUF")) {
				outBuf = (ByteBuf) msg.get("SEND_BYTE_BUF");
			} else {
				outBuf = codecIF.reciveMessageEncoder(msg);
			}
			byte[] outByte = new byte[outBuf.readableBytes()];
			// Reading advances the buffer's reader index, so a SEND_BYTE_BUF taken from msg is
			// left fully read afterwards.
			outBuf.readBytes(outByte);
			if (null != skLog && "Y".equals(skLog)) {
				logger.info(skId+":"+skIp+"::"+skPort+" encode\n" + new String(outByte)+"\n"+SocketUtility.strAscii(outByte)+"\n"+SocketUtility.strHex(outByte));
			}
			// The bytes are rebuilt into a String with the default charset; binary content that is
			// not valid text in that charset will not survive unchanged.
			out.add(new TextWebSocketFrame(new String(outByte)));
		} catch (Exception e) {
			// On failure the error is logged and nothing is added to out, so the message is not
			// written.
			SocketUtility.exceptionLogger(logger, "MqttCustomEncoder encode::", e);
		}
	}
	
}
