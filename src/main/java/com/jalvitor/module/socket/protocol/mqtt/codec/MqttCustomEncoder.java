/*
 * Builds outbound MQTT messages from CMap requests, where the MQTT_MSG_TYPE entry selects CONNECT,
 * PUBLISH, SUBSCRIBE or PINGREQ; any other type adds nothing. CONNECT uses SK_ID as the client
 * identifier. SUBSCRIBE produces one message for each entry in ProtocolMain.skMqttTopicList whose
 * SK_ID equals the channel's, and PUBLISH wraps a buffer supplied by the caller under a topic.
 * Packet ids come from the NEXT_MSG_ID counter in the shared map, which the decoder also reads,
 * through SocketUtility.mqttGetNewMessageId. Exceptions raised while encoding are logged and not
 * rethrown.
 */
package com.jalvitor.module.socket.protocol.mqtt.codec;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttCustomEncoder extends MessageToMessageEncoder<CMap<String, Object>> {
	
	private static final Logger logger = LoggerFactory.getLogger(MqttCustomEncoder.class);
	
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skLog;
	private String skGroup;
	
	private AtomicInteger nextMessageId;
	
	public MqttCustomEncoder(CMap<String, Object> skMap ) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skLog = skMap.getString("SK_LOG");
		this.skGroup = skMap.getString("SK_GROUP");
		
		this.nextMessageId = (AtomicInteger)skMap.get("NEXT_MSG_ID"); 
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, CMap<String, Object> msg, List<Object> out) throws Exception {
		
		try {
			
			// A map without MQTT_MSG_TYPE makes this switch throw NullPointerException, which the
			// catch below logs.
			switch((MqttMessageType) msg.get("MQTT_MSG_TYPE")) {
			case CONNECT:
				out.add(handleConnect(ctx, msg));
				break;
			
			case PUBLISH:
				out.add(handlePublsh(ctx, msg));
				break;
				
			case SUBSCRIBE:
				// Adds zero, one or several messages; if no topic entry matches this channel,
				// nothing is added.
				out.addAll(handleSubscribe(ctx, msg));
				break;
				
			case PINGREQ:
				out.add(handlePingreq(ctx, msg));
				break;
			
			default:
				break;
			}		
			
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger, "MqttCustomEncoder encode::", e);
		}
		
	}
	
	private MqttMessage handleConnect(ChannelHandlerContext ctx, CMap<String, Object> msg) {
		
		MqttFixedHeader mqttFixedHeader = new MqttFixedHeader((MqttMessageType)msg.get("MQTT_MSG_TYPE"), false, MqttQoS.AT_MOST_ONCE, false,0);
		// Protocol name "MQTT" with level 4, username and password flags set, no will, clean
		// session, 60-second keep-alive. The socket's SK_ID is the client identifier.
		MqttConnectVariableHeader mqttConnectVariableHeader = new MqttConnectVariableHeader("MQTT",4,true,true,false,0,false,true,60);
		// The will topic and will message are null, which matches the will flag being off in the
		// variable header above.
		MqttConnectPayload mqttConnectPayload = new MqttConnectPayload(skId,null,null,"USER_ID","PASSWORD".getBytes(CharsetUtil.UTF_8));
		MqttConnectMessage mqttMessage = new MqttConnectMessage(mqttFixedHeader,mqttConnectVariableHeader,mqttConnectPayload);
		
		return mqttMessage;
	}
	
	private MqttMessage handlePingreq(ChannelHandlerContext ctx, CMap<String, Object> msg) {
		
		MqttFixedHeader mqttFixedHeader = new MqttFixedHeader((MqttMessageType)msg.get("MQTT_MSG_TYPE"), false, MqttQoS.AT_MOST_ONCE, false,0);
		// A PINGREQ consists only of a fixed header, with no variable header or payload.
		MqttMessage mqttMessage = new MqttMessage(mqttFixedHeader);
		
		return mqttMessage;
	}
	
	private List<Object> handleSubscribe(ChannelHandlerContext ctx, CMap<String, Object> msg){
		
		List<Object> out = new ArrayList<>();
		
		// Looks up the map that SocketUtility keeps for this channel; its SK_ID decides which
		// topics are subscribed.
		CMap<String, Object> cMap = SocketUtility.channelGetChannelMap(ctx.channel());
		
		for(int i=0; i < ProtocolMain.skMqttTopicList.size(); i++) {
			
			CMap<String, Object> topicMap = ProtocolMain.skMqttTopicList.get(i);
			
			// A channel subscribes only to the topic entries listed under its own SK_ID.
			if(topicMap.getString("SK_ID").equals(cMap.get("SK_ID"))) {
			
				// MQTT requires QoS 1 in the SUBSCRIBE fixed header; this does not set the
				// subscription level.
				MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.SUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0);
		        // The subscription asks for QoS 0, so the broker delivers at most QoS 0, the only
		        // level MqttCustomDecoder turns into data.
		        MqttTopicSubscription subscription = new MqttTopicSubscription(topicMap.getString("TOPIC"), MqttQoS.AT_MOST_ONCE);
		        // Each topic draws its own id, so two matching topics get consecutive ids.
		        MqttMessageIdVariableHeader variableHeader = SocketUtility.mqttGetNewMessageId(this.nextMessageId);
		        // Each SUBSCRIBE packet carries exactly one topic filter.
		        MqttSubscribePayload payload = new MqttSubscribePayload(Collections.singletonList(subscription));
		        
		        MqttSubscribeMessage mqttSubscribeMessage =  new MqttSubscribeMessage(fixedHeader, variableHeader, payload);
		        
		        out.add(mqttSubscribeMessage); 
		        
			}
			
		}
		
		return out;
	}
	
	private MqttMessage handlePublsh(ChannelHandlerContext ctx, CMap<String, Object> msg) {
		
        String topic = msg.getString("TOPIC"); 
        // The buffer becomes the message payload directly, without a copy.
        ByteBuf payload = (ByteBuf) msg.get("SEND_BYTE_BUF");
        
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_MOST_ONCE,false ,0);
        // A QoS 0 PUBLISH carries no packet id in MQTT, but an id is still drawn here and moves
        // the shared counter forward.
        MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, SocketUtility.mqttGetNewMessageId(this.nextMessageId).messageId());
        
        MqttPublishMessage message =  new MqttPublishMessage(fixedHeader, variableHeader, payload);
       
		return message;
	}
	
}
