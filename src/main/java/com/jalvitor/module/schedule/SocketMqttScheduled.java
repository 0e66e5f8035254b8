/*
 * Runnable that sends an MQTT PINGREQ over the socket's Netty channel each time it runs, as a map
 * tagged with MQTT_MSG_TYPE for the channel pipeline to handle.
 */
package com.jalvitor.module.schedule;

import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketMqttScheduled  implements Runnable{
	private static final Logger logger = LoggerFactory.getLogger(SocketMqttScheduled.class);
	CMap<String, Object> socketMap;
	
	public SocketMqttScheduled(CMap<String, Object> socketMap) {
		this.socketMap = socketMap;
	}

	@Override
	public void run() {
		try {
			Channel channel = (Channel) socketMap.get("CHANNEL");
			CMap<String, Object> sendMap = new CMap<String, Object>();

			sendMap.put("MQTT_MSG_TYPE",MqttMessageType.PINGREQ);

			// writeAndFlush is asynchronous, so a failed send shows up on the returned future and
			// not in this catch.
			channel.writeAndFlush(sendMap);
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "SocketMqttScheduled Auto exception:", e);
		}
	}

}
