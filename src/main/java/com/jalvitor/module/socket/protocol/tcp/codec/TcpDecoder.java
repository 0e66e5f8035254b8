/*
 * Turns raw bytes from a TCP connection into one map per message, picking a message codec from the
 * HD_TYPE setting. Each call first optionally logs a copy of the readable bytes. It then waits for
 * at least MIN_LENGTH bytes and asks the codec whether the buffered data is a consistent message.
 * When it is, the map gets the connection details, the whole raw input in three forms and the
 * fields the codec decodes, and is passed down the pipeline.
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
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpDecoder extends ByteToMessageDecoder{

	private static final Logger logger = LoggerFactory.getLogger(TcpDecoder.class);
	
	private CMap<String, Object> skMap;
	
	private String skId;
	private String skIp;
	private int skPort;
	
	private int intMaxLength;
	private int intMinLength;
	
	private String skLog;
	
	private String hdType;
	
	private String skGroup;
	
	public TcpDecoder(CMap<String, Object> skMap) {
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
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		try {
			if(null != skLog && "Y".equals(skLog)) {
				// copy leaves the reader index of in alone, so logging does not consume input.
				ByteBuf logData = in.copy();
				byte[] logByte = new byte[in.readableBytes()];
				logData.readBytes(logByte);
				logData.release();
				logger.info(skId+":"+skIp+"::"+skPort+" decode "+in.readableBytes()+" & "+in+"\n"+new String(logByte)+"\n"+ SocketUtility.strAscii(logByte)+"\n"+SocketUtility.strHex(logByte));
			}
			//실제 들어온 데이터 길이 체크
			//최소 데이터 보다 작은경우는 진행 불가.
			if(in.readableBytes()<intMinLength){
				// Returning without reading keeps the bytes buffered; Netty calls decode again
				// when more data arrives.
				return;
			}
			CodecIF codecIF = null;
			// Each call builds a new codec from HD_TYPE; the four names must match exactly.
			if("JSON".equals(hdType)) {
				codecIF = new JsonCodec(skMap);
			}else if("LENGTH".equals(hdType)) {
				codecIF = new LengthCodec(skMap);
			}else if("PACKET".equals(hdType)) {
				codecIF = new PacketCodec(skMap);
			}else if("FREE".equals(hdType)) {
				codecIF = new FreeCodec(skMap);
			}
			boolean consystency = codecIF.reciveMessageConsystencyCheck(in);
			if(null != skLog && "Y".equals(skLog)) {
				logger.info(skId+":"+skIp+"::"+skPort+" consystency "+consystency);
			}
			if(!consystency) {
				ByteBuf falseBuf = in.copy();
				byte[] falseBytes = new byte[falseBuf.readableBytes()];
				falseBuf.readBytes(falseBytes);
				falseBuf.release();
				// Bytes stay unread after a failed check, so they are checked again together with
				// later data.
				logger.info("consystency false bytes"+new String(falseBytes));
				return;
			}
			
			CMap<String,Object> dataMap = new CMap<>();
			dataMap.put("SK_ID", this.skId);
			dataMap.put("SK_IP", this.skIp);
			dataMap.put("SK_PORT", this.skPort);
			
			// totalByteBuf is kept in the map as an independent copy, while totalBuf is only used
			// to fill the byte array and is released at once.
			ByteBuf totalByteBuf = in.copy();
			ByteBuf totalBuf = in.copy();
			byte[] totalBytes = new byte[totalBuf.readableBytes()];
			totalBuf.readBytes(totalBytes);
			totalBuf.release();
			// new String without a charset decodes with the platform default charset.
			dataMap.put("TOTAL_BYTES_STR", new String(totalBytes));
			dataMap.put("TOTAL_BYTES", totalBytes);
			dataMap.put("TOTAL_BYTE_BUF", totalByteBuf);
			
			//데이터가 진단이되면 데이터 쪼개기.
			dataMap.putAll(codecIF.reciveMessageDecoder(in));
			
			out.add(dataMap);
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so the pipeline never sees a decode error.
			SocketUtility.exceptionLogger(logger,"",e);
			logger.info(skId+":"+skIp+"::"+skPort+" decode "+in.readableBytes()+" & "+in);
		}
	}
}
