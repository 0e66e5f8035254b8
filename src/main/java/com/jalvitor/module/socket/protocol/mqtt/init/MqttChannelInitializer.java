/*
 * Builds the pipeline for each new MQTT socket channel: Netty's MQTT decoder and encoder paired
 * with custom codecs, an idle-state handler, and an MqttHandler last. The constructor stores one
 * AtomicInteger, starting at 1, in the caller's skMap under NEXT_MSG_ID, and every MqttHandler
 * built here reads that same counter.
 */
package com.jalvitor.module.socket.protocol.mqtt.init;

import com.jalvitor.module.socket.protocol.mqtt.codec.MqttCustomDecoder;
import com.jalvitor.module.socket.protocol.mqtt.codec.MqttCustomEncoder;
import com.jalvitor.module.socket.protocol.mqtt.handler.MqttHandler;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttChannelInitializer extends ChannelInitializer<SocketChannel> {
	private static final Logger logger = LoggerFactory.getLogger(MqttChannelInitializer.class);
	
	private CMap<String, Object> skMap;
	
	private String skId;
	private String skIp;
	private int skPort;
	private String skDelimitType;
	private String skGroup;	
	private int intMaxLength;
	
	public MqttChannelInitializer(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.skGroup = skMap.getString("SK_GROUP");
		this.skMap.put("NEXT_MSG_ID", new AtomicInteger(1));
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		try{

			ChannelPipeline channelPipeline = ch.pipeline();
			// Inbound data runs head to tail, so MqttDecoder output reaches MqttCustomDecoder;
			// outbound runs tail to head, so MqttCustomEncoder runs before MqttEncoder.
			channelPipeline.addLast("mqttDecoder", new MqttDecoder());
			channelPipeline.addLast("mqttCustomDecoder", new MqttCustomDecoder(skMap));
			channelPipeline.addLast("mqttEncoder", MqttEncoder.INSTANCE);
			channelPipeline.addLast("mqttCustomEncoder", new MqttCustomEncoder(skMap));
			
			int[] aryIdleSec = this.getIdleSecAry();
			// The idle handler is added when the reader or writer time is non-zero; with 60, 60
			// and 0 it is always added.
			if(aryIdleSec[0] != 0 || aryIdleSec[1] != 0) {
				channelPipeline.addLast("idleStateHandler", new IdleStateHandler(aryIdleSec[0], aryIdleSec[1], aryIdleSec[2]));
			}

	    	MqttHandler handler = new MqttHandler(skMap);
	    	channelPipeline.addLast(handler);

		} catch (Exception ex) {
			// Errors are logged and not rethrown.
			SocketUtility.exceptionLogger(logger, "TcpChannelInitializer initChannel::", ex);
		}
	}
	
	private int[] getIdleSecAry(){
    	// The order is reader, writer and all-idle seconds, and 0 turns that check off.
    	int aryIdleSec[] = {60,60,0};
    	return aryIdleSec;
	}
}
