/*
 * STAND-IN for the deployment's business module (not part of the socket module): the business bean
 * that the example package (stubs/data.sql) names in BZ_METHOD as "exampleBz.<method>". Built only
 * with the Maven profile "stubs" (see README).
 */
package com.jalvitor.module.stubs;

import com.jalvitor.module.socket.send.SendHandler;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.Channel;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("exampleBz")
public class ExampleBz {
	private static final Logger logger = LoggerFactory.getLogger(ExampleBz.class);

	/**
	 * SK_IN: logs the decoded fields and answers on RECIVE_CHANNEL with the same message, its TEXT
	 * prefixed with "RE:".
	 */
	public Object recive(CMap<String, Object> cMap) {
		logger.info("[exampleBz.recive] " + cMap.getString("SK_ID") + " MSG_ID:" + cMap.getString("MSG_ID") + " TEXT:" + cMap.getString("TEXT"));

		CMap<String, Object> answerMap = new CMap<String, Object>();
		answerMap.put("TEXT", "RE:" + cMap.getString("TEXT"));
		SendHandler.sendChannel((Channel) cMap.get("RECIVE_CHANNEL"), cMap.getString("MSG_ID"), answerMap);
		return answerMap;
	}

	/**
	 * SK_IN without answer (the other end of a pair, UDP, MQTT), events (ACTIVE, IN_ACTIVE, KEEP,
	 * IDLE_*) and the schedule: logs what it gets.
	 */
	public Object log(CMap<String, Object> cMap) {
		CMap<String, Object> logMap = new CMap<String, Object>();
		for (Map.Entry<String, Object> entry : cMap.entrySet()) {
			if (entry.getValue() instanceof String || entry.getValue() instanceof Number) {
				logMap.put(entry.getKey(), entry.getValue());
			}
		}
		logger.info("[exampleBz.log] " + logMap);
		return logMap;
	}
}
