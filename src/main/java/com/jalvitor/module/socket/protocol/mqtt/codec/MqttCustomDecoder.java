/*
 * Turns inbound MQTT messages into CMap messages for later handlers, or handles them on the spot.
 * A CONNACK that accepts the connection makes it write back a CMap tagged SUBSCRIBE, which is the
 * form MqttCustomEncoder accepts; a refused CONNACK closes the channel. A QoS 0 PUBLISH becomes a
 * map holding the topic, the payload as text, a copy of the payload buffer and the matching entry
 * from ProtocolMain.skInList. A PINGRESP becomes a marker map, and every other message type
 * produces nothing.
 */
package com.jalvitor.module.socket.protocol.mqtt.codec;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttCustomDecoder extends MessageToMessageDecoder<MqttMessage> {
	
	private static final Logger logger = LoggerFactory.getLogger(MqttCustomDecoder.class);
	
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skLog;
	private String skGroup;
	
	/**
	 * The counter comes from NEXT_MSG_ID in the shared map, the same object the encoder reads, so
	 * both draw from one id sequence.
	 */
	private AtomicInteger nextMessageId;
	
	public MqttCustomDecoder(CMap<String, Object> skMap ) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skLog = skMap.getString("SK_LOG");
		this.skGroup = skMap.getString("SK_GROUP");
		
		this.nextMessageId = (AtomicInteger)skMap.get("NEXT_MSG_ID"); 
	}
	
	@Override
	protected void decode(ChannelHandlerContext ctx, MqttMessage msg, List<Object> out) throws Exception {
		
		switch(msg.fixedHeader().messageType()) {
		case CONNACK:
			handleConnack(ctx, (MqttConnAckMessage)msg);
			break;
			
		case PUBLISH:
			// For QoS levels other than 0, handlePublish returns an empty map, and that empty map
			// is still passed on.
			out.add(handlePublish(ctx, (MqttPublishMessage)msg));
			break;
			
		case PINGRESP:
			out.add(handlePingresp(ctx, msg));
			break;
			
		// SUBACK and all other unlisted types land here and pass nothing to later handlers.
		default:
			break;
		}
		
	}
	
	private CMap<String, Object> handlePublish(ChannelHandlerContext ctx, MqttPublishMessage msg) {
		CMap<String, Object> cMap = new CMap<>();
		
		switch(msg.fixedHeader().qosLevel()) {
		case AT_MOST_ONCE:
			// MSG_ID is filled with the topic name.
			cMap.put("MSG_ID", msg.variableHeader().topicName());
			cMap.put("SK_IN_MAP", getSkInMap(msg.variableHeader().topicName()));
			// Two separate copies: one is read into a String and released, the other is handed on
			// unread as TOTAL_BYTE_BUF.
			ByteBuf totalByteBuf = msg.payload().copy();
			// The copies are needed because MessageToMessageDecoder releases the incoming message
			// once decode returns. The buffer stored in TOTAL_BYTE_BUF is not released here.
			ByteBuf totalBuf = msg.payload().copy();
			byte [] totalBytes = new byte[totalBuf.readableBytes()];
			totalBuf.readBytes(totalBytes);
			totalBuf.release();
			// The payload bytes are decoded with the platform default charset.
			cMap.put("TOTAL_BYTES", new String(totalBytes));
			cMap.put("TOTAL_BYTE_BUF", totalByteBuf);
			break;
			
		case AT_LEAST_ONCE:
			break;
			
		case FAILURE:
			break;
			
		case EXACTLY_ONCE:
			break;

		default:
			break;
		}
		
		return cMap;
	}
	
	// SK_IN 조회: 소켓 ID, 소켓 그룹 순으로 토픽(IN_MSG_ID)을 비교하고, 없으면 IN_MSG_ID가 없는 기본 항목을 사용
	private CMap<String, Object> getSkInMap(String topic) {
		// Example: for topic "a/b", SK_ID "S1" and group "G1", it checks the pairs (S1, a/b), (G1,
		// a/b), (S1, null) and (G1, null) in that order. The first matching list entry wins, and
		// null is returned if nothing matches.
		for (String inMsgId : new String[] { topic, null }) {
			for (String inSkId : new String[] { skId, skGroup }) {
				for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
					// When SK_GROUP is absent, inSkId is null and that pass is skipped.
					if (null != inSkId && inSkId.equals(skInMap.getString("IN_SK_ID")) && Objects.equals(inMsgId, skInMap.getString("IN_MSG_ID"))) {
						return skInMap;
					}
				}
			}
		}
		return null;
	}

	private MqttMessageIdVariableHeader getNewMessageId() {
		
		// When the counter reaches 65535 it is reset to 1 before it is read, so 65535 is never
		// returned. For example, 65534 is returned, then 1, then 2.
		nextMessageId.compareAndSet(0xffff, 1);
		return MqttMessageIdVariableHeader.from(nextMessageId.getAndIncrement());
	}

	private void handleConnack(ChannelHandlerContext ctx, MqttConnAckMessage message) {
		
		switch(message.variableHeader().connectReturnCode()) {
		case CONNECTION_ACCEPTED:

			// Sends anything already queued on the channel before the subscribe request is
			// written.
			ctx.channel().flush();
			
			CMap<String, Object> cMap = new CMap<>();
			cMap.put("MQTT_MSG_TYPE", MqttMessageType.SUBSCRIBE);
			// writeAndFlush on the channel starts at the tail of the pipeline, so the map passes
			// through every outbound handler, the encoder included.
			ctx.channel().writeAndFlush(cMap);
			break;
			
		case CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD:
		case CONNECTION_REFUSED_IDENTIFIER_REJECTED:
		case CONNECTION_REFUSED_NOT_AUTHORIZED:
		case CONNECTION_REFUSED_SERVER_UNAVAILABLE:
		case CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION:
			ctx.channel().close();
			break;
			
		// Any other return code leaves the channel open and sends no subscribe request.
		default:
			break;
		}
		
		
	}

	private void handleSuback(ChannelHandlerContext ctx, MqttSubAckMessage message) {

	}
	
	/**
	 * The returned map carries only the PINGRESP marker and no message data.
	 */
	private CMap<String, Object> handlePingresp(ChannelHandlerContext ctx, MqttMessage message) {
		
		CMap<String, Object> cMap = new CMap<>();
		cMap.put("PINGRESP", "PINGRESP");
		
		return cMap;
	}

	


}
