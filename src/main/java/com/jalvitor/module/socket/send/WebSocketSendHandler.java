/*
 * Serializes a JSON object to bytes and asks Netty channels to publish it as an MQTT PUBLISH on a
 * given topic. publshChannel targets one channel. publshSkId and publshSkGroup first write to
 * every channel that SocketUtility lists for the id or group. They then scan
 * ProtocolMain.socketList for TCP event-client entries with the same id or group and start a new
 * TcpEventClient for each, carrying a copy of the bytes. Each channel receives a CMap with
 * MQTT_MSG_TYPE, TOPIC and SEND_BYTE_BUF keys rather than raw bytes, and every failure is caught
 * and logged, so callers never see an exception.
 */
package com.jalvitor.module.socket.send;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.protocol.tcp.TcpEventClient;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WebSocketSendHandler {

	private static final Logger logger = LoggerFactory.getLogger(WebSocketSendHandler.class);

	/**
	 * Writes exactly one map to the given channel and does no lookup of ids or groups.
	 */
	public static void publshChannel(Channel channel, String topic, JSONObject jsonObject) {
		try {
			ByteBuf byteBuf = Unpooled.buffer();
			// getBytes() with no argument encodes with the platform default charset.
			byteBuf.writeBytes(jsonObject.toString().getBytes());

			CMap<String, Object> sendMap = new CMap<String, Object>();
			sendMap.put("MQTT_MSG_TYPE", MqttMessageType.PUBLISH);
			sendMap.put("TOPIC", topic);
			sendMap.put("SEND_BYTE_BUF", byteBuf);
			channel.writeAndFlush(sendMap);

		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "SendHandler sendChannel bytes::", e);
		}
	}

	public static void publshSkId(String skId, String topic, JSONObject jsonObject) {
		try {
			ByteBuf byteBuf = Unpooled.buffer();
			byteBuf.writeBytes(jsonObject.toString().getBytes());

			List<CMap<String, Object>> channelList = SocketUtility.skIdGetChannelList(skId);
			// A null list ends the call here, so matching TCP event clients are not started
			// either.
			if (null == channelList) {
				return;
			}

			for (int j = 0; j < channelList.size(); j++) {
				CMap<String, Object> channelMap = channelList.get(j);
				// A fresh map is built for each channel, with its own view (duplicate) of the same
				// bytes, since the encoder reads the buffer it is given.
				CMap<String, Object> sendMap = new CMap<String, Object>();
				sendMap.put("MQTT_MSG_TYPE", MqttMessageType.PUBLISH);
				sendMap.put("TOPIC", topic);
				sendMap.put("SEND_BYTE_BUF", byteBuf.duplicate());

				Channel channel = (Channel) channelMap.get("CHANNEL");
				channel.writeAndFlush(sendMap);
			}

			for (int i = 0; i < ProtocolMain.socketList.size(); i++) {
				CMap<String, Object> skMap = ProtocolMain.socketList.get(i);
				// All four fields must match; an entry missing any of them is skipped because
				// equals on null returns false.
				if (skId.equals(skMap.getString("SK_ID")) && "TCP".equals(skMap.getString("SK_TYPE"))
						&& "CLIENT".equals(skMap.getString("SK_CONN_TYPE"))
						&& "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))) {

					CMap<String, Object> sendMap = new CMap<String, Object>();
					// copy() gives the TCP client its own bytes and indices, independent of the
					// duplicates already handed to channels.
					sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
					// A new client is built and started on every call, once for each matching
					// entry.
					TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
					tcpEventClient.initSocket();
					tcpEventClient.startSocket();
				}
			}
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::", e);
		}

	}

	public static void publshSkGroup(String skGroup, String topic, JSONObject jsonObject) {
		try {
			ByteBuf byteBuf = Unpooled.buffer();
			byteBuf.writeBytes(jsonObject.toString().getBytes());

			List<CMap<String, Object>> channelList = SocketUtility.skGroupGetChannelList(skGroup);
			if (null == channelList) {
				return;
			}

			for (int j = 0; j < channelList.size(); j++) {
				CMap<String, Object> channelMap = channelList.get(j);

				CMap<String, Object> sendMap = new CMap<String, Object>();
				sendMap.put("MQTT_MSG_TYPE", MqttMessageType.PUBLISH);
				sendMap.put("TOPIC", topic);
				sendMap.put("SEND_BYTE_BUF", byteBuf.duplicate());

				Channel channel = (Channel) channelMap.get("CHANNEL");
				channel.writeAndFlush(sendMap);
			}

			for (int i = 0; i < ProtocolMain.socketList.size(); i++) {
				CMap<String, Object> skMap = ProtocolMain.socketList.get(i);
				// Same matching rule as in publshSkId, keyed on SK_GROUP instead of SK_ID.
				if (skGroup.equals(skMap.getString("SK_GROUP")) && "TCP".equals(skMap.getString("SK_TYPE"))
						&& "CLIENT".equals(skMap.getString("SK_CONN_TYPE"))
						&& "EVENT".equals(skMap.getString("SK_CLIENT_TYPE"))) {

					CMap<String, Object> sendMap = new CMap<String, Object>();
					sendMap.put("SEND_BYTE_BUF", byteBuf.copy());
					TcpEventClient tcpEventClient = new TcpEventClient(skMap, sendMap);
					tcpEventClient.initSocket();
					tcpEventClient.startSocket();
				}
			}

		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "SendHandler sendSkId::", e);
		}
	}
}
