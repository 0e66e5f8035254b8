/*
 * Turns each incoming WebSocket text frame into a map for the next handler, after relaying a copy
 * of the frame to every other channel listed under the same socket id. The frame text is turned
 * back into bytes. The codec chosen by HD_TYPE checks and decodes those bytes. Its result is
 * merged into a map that also carries the connection's identity and the raw bytes. Settings are
 * read once in the constructor from the socket's config map.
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
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* webSocket 텍스트 프레임 디코더
*/
public class WebSocketCustomDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {
	
	private static final Logger logger = LoggerFactory.getLogger(WebSocketCustomDecoder.class);
	private CMap<String,Object> skMap;
	private String skId;
    private String skIp;
    private int skPort;
    private String skLog;
    private String skGroup;
    private String hdType;

	public WebSocketCustomDecoder(CMap<String,Object> skMap){
		this.skMap = skMap;
	    skId = skMap.getString("SK_ID");
	    skIp = skMap.getString("SK_IP");
	    skPort = skMap.getInt("SK_PORT");
	    skLog = skMap.getString("SK_LOG");
	    skGroup = skMap.getString("SK_GROUP");
	    hdType = skMap.getString("HD_TYPE");
	}
	@Override
	protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame msg, List<Object> out) throws Exception {
		try {
			if (null != skLog && "Y".equals(skLog)) {
				logger.info("WebSocketServerDecoder decode::" + msg);
			}
			// 그룹 웹소켓 전체 전송
			Channel channel = ctx.channel();
			List<CMap<String, Object>> skChannelList = SocketUtility.skIdGetChannelList(skId);
			for (int i = 0; i < skChannelList.size(); i++) {
				CMap<String, Object> channelMap = skChannelList.get(i);
				// The sender is skipped by comparing channel strings, so a client never gets its
				// own message back; STR_CHANNEL is the string stored when the channel became
				// active.
				if (!channelMap.getString("STR_CHANNEL").equals(channel.toString())) {
					Channel sendChannel = (Channel) channelMap.get("CHANNEL");
					// Each target gets its own copy because Netty releases a frame once it is
					// written, and releases msg itself after decode returns.
					TextWebSocketFrame textWebSocketFrame = msg.copy();
					sendChannel.writeAndFlush(textWebSocketFrame);
				}
			}
			String strMsg = msg.text();
			ByteBuf in = Unpooled.buffer();
			// getBytes() uses the platform default charset, so non-ASCII text depends on the JVM's
			// setting.
			in.writeBytes(strMsg.getBytes());
			CodecIF codecIF = null;
			if ("JSON".equals(hdType)) {
				codecIF = new JsonCodec(skMap);
			} else if ("LENGTH".equals(hdType)) {
				codecIF = new LengthCodec(skMap);
			} else if ("PACKET".equals(hdType)) {
				codecIF = new PacketCodec(skMap);
			} else if ("FREE".equals(hdType)) {
				codecIF = new FreeCodec(skMap);
			}
			// If hdType matches none of the four codec types, codecIF stays null and this call
			// throws; the catch below only logs it, and nothing is passed on.
			boolean consystency = codecIF.reciveMessageConsystencyCheck(in);
			if (null != skLog && "Y".equals(skLog)) {
				logger.info(skId+":"+skIp+"::"+skPort+" consystency "+consystency);
			}
			// A failed check logs the bytes and returns with nothing added to out, so the handler
			// never sees this frame.
			if(!consystency) {
				ByteBuf falseBuf = in.copy();				
				byte[] falseBytes = new byte[falseBuf.readableBytes()];
				falseBuf.readBytes(falseBytes);
				logger.info("consystency false bytes"+new String(falseBytes));
				return;
			}
			CMap<String, Object> dataMap = new CMap<String, Object>();
			dataMap.put("SK_ID", skId);
			dataMap.put("SK_IP",skIp);
			dataMap.put("SK_PORT",skPort);
			// Two independent copies are taken: totalByteBuf travels downstream in the map and is
			// not released here, while totalBuf is read into an array and released at once.
			// Neither moves the reader index of in, so the codec below still reads from the start.
			ByteBuf totalByteBuf = in.copy();
			ByteBuf totalBuf = in.copy();
			byte[] totalBytes = new byte[totalBuf.readableBytes()];
			totalBuf.readBytes(totalBytes);
			totalBuf.release();
			dataMap.put("TOTAL_BYTES_STR",new String(totalBytes));
			dataMap.put("TOTAL_BYTES", totalBytes);
			dataMap.put("TOTAL_BYTE_BUF",totalByteBuf);
			// Keys from the codec's result are merged last, so they override SK_ID, SK_IP, SK_PORT
			// or TOTAL_* if the codec returns the same names.
			dataMap.putAll(codecIF.reciveMessageDecoder(in));
			out.add(dataMap);
		} catch (Exception e) {
			// Any failure, including the null codec, is only logged; the frame is dropped.
			SocketUtility.exceptionLogger(logger, "WebSocketServerDecoder decode::", e);
		}
	}

}
