/*
 * Finds channel entries and business settings in ProtocolMain's shared lists, and provides helpers
 * for MQTT message IDs, fixed-width padding and byte dumps for logs. The channel lookups hold the
 * lock on ProtocolMain.channelList while they scan it, so they see a consistent list. The scan of
 * skBzList takes no lock.
 */
package com.jalvitor.module.socket.utility;

import com.jalvitor.module.socket.ProtocolMain;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Socket 공통 유틸 (채널 목록 조회, 업무 설정 조회, 문자열/로그 변환)
 */
public class SocketUtility {

	public static void exceptionLogger(Logger logger, String strMsg, Exception e) {
		logger.error(strMsg + e, e);
	}

	/**
	 * channelActive에서 등록한 채널 Map (같은 객체)을 돌려준다. 없으면 null
	 */
	public static CMap<String, Object> channelGetChannelMap(Channel channel) {
		synchronized (ProtocolMain.channelList) {
			for (CMap<String, Object> channelMap : ProtocolMain.channelList) {
				// This compares references, not equals, so only the exact Channel object stored
				// under "CHANNEL" matches.
				if (channel == channelMap.get("CHANNEL")) {
					return channelMap;
				}
			}
		}
		return null;
	}

	public static List<CMap<String, Object>> skIdGetChannelList(String skId) {
		return getChannelList("SK_ID", skId);
	}

	public static List<CMap<String, Object>> skGroupGetChannelList(String skGroup) {
		return getChannelList("SK_GROUP", skGroup);
	}

	public static CMap<String, Object> deviceIdGetChannelMap(String deviceId) {
		List<CMap<String, Object>> list = getChannelList("DEVICE_ID", deviceId);
		// When several entries share a DEVICE_ID, only the first one in list order is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<CMap<String, Object>> getChannelList(String key, String value) {
		List<CMap<String, Object>> list = new ArrayList<CMap<String, Object>>();
		synchronized (ProtocolMain.channelList) {
			for (CMap<String, Object> channelMap : ProtocolMain.channelList) {
				// A null value matches nothing, so a null id gives an empty list rather than the
				// entries that lack the key.
				if (null != value && value.equals(channelMap.getString(key))) {
					list.add(channelMap);
				}
			}
		}
		return list;
	}

	/**
	 * SK_GROUP의 TB_SK_PKG_SK_BZ 목록
	 */
	public static List<CMap<String, Object>> getSkBzList(String skGroup) {
		List<CMap<String, Object>> list = new ArrayList<CMap<String, Object>>();
		for (CMap<String, Object> bzMap : ProtocolMain.skBzList) {
			if (null != skGroup && skGroup.equals(bzMap.getString("SK_GROUP"))) {
				list.add(bzMap);
			}
		}
		return list;
	}

	/**
	 * Map의 SK_GROUP에서 BZ_TYPE이 같은 업무 설정, 없으면 null
	 */
	public static CMap<String, Object> getSkBzMap(CMap<String, Object> cMap, String bzType) {
		for (CMap<String, Object> bzMap : getSkBzList(cMap.getString("SK_GROUP"))) {
			// bzType is dereferenced here, so it must not be null.
			if (bzType.equals(bzMap.getString("BZ_TYPE"))) {
				return bzMap;
			}
		}
		return null;
	}

	/**
	 * 1..65535 순환 MQTT 메세지 ID
	 */
	public static MqttMessageIdVariableHeader mqttGetNewMessageId(AtomicInteger nextMessageId) {
		// The counter is reset before it is read. At 65534 the call returns 65534 and leaves
		// 65535. The next call resets the counter to 1 and returns 1, so 65535 itself is never
		// handed out.
		nextMessageId.compareAndSet(0xffff, 1);
		return MqttMessageIdVariableHeader.from(nextMessageId.getAndIncrement());
	}

	/**
	 * 고정 길이 필드: 길이까지 오른쪽을 채우고, 긴 값은 길이에서 자른다.
	 */
	public static String padRight(String str, int len, char padChar) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < len) {
			sb.append(padChar);
		}
		// Example: padRight("abcdef", 4, ' ') gives "abcd", and padRight("ab", 4, '.') gives
		// "ab..".
		return sb.substring(0, len);
	}

	/**
	 * 로그용: 출력 가능한 ASCII는 그대로, 나머지는 '.'
	 */
	public static String strAscii(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Java bytes are signed, so 0x80 to 0xFF are negative, fail the first test and also
			// print as '.'.
			sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
		}
		return sb.toString();
	}

	public static String strHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02X prints a negative byte as its unsigned two digits, so (byte) 0xFF gives "FF".
			// trim removes only the final trailing space.
			sb.append(String.format("%02X ", b));
		}
		return sb.toString().trim();
	}
}
