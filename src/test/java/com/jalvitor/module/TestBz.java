package com.jalvitor.module;

import com.jalvitor.module.socket.send.SendHandler;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * The tests' business bean (BZ_METHOD "testBz.method" in test-data.sql): each call is kept under
 * "method/SK_ID" (or SCH_ID, or MSG_ID when the map has no SK_ID).
 */
@Component("testBz")
public class TestBz {
	/**
	 * Static, so calls from every test class and thread land in one place; keys are never removed.
	 */
	static final Map<String, BlockingQueue<CMap<String, Object>>> CALLS = new ConcurrentHashMap<>();

	static BlockingQueue<CMap<String, Object>> calls(String key) {
		// computeIfAbsent gives one queue per key even when callers race.
		return CALLS.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
	}

	/** The next call under key, waiting at most 15 seconds; null when none came. */
	static CMap<String, Object> next(String key) throws InterruptedException {
		return calls(key).poll(15, TimeUnit.SECONDS);
	}

	private Object record(String method, CMap<String, Object> cMap) {
		// Key order is SK_ID, then SCH_ID, then MSG_ID. With none of them the key ends in "null".
		String id = null != cMap.getString("SK_ID") ? cMap.getString("SK_ID")
				: null != cMap.getString("SCH_ID") ? cMap.getString("SCH_ID") : cMap.getString("MSG_ID");
		calls(method + "/" + id).add(cMap);
		return cMap;
	}

	/** Answers on the receiving channel with the same message, TEXT prefixed with "RE:". */
	public Object echo(CMap<String, Object> cMap) {
		CMap<String, Object> answerMap = new CMap<>();
		// Trims the padding, e.g. "hello     " becomes "RE:hello"; the encoder pads it again. TEXT
		// must not be null.
		answerMap.put("TEXT", "RE:" + cMap.getString("TEXT").trim());
		// The reply goes out before the call is recorded, so a peer can read it before next() sees
		// the call.
		SendHandler.sendChannel((Channel) cMap.get("RECIVE_CHANNEL"), cMap.getString("MSG_ID"), answerMap);
		return record("echo", cMap);
	}

	public Object recv(CMap<String, Object> cMap) { return record("recv", cMap); }

	public Object other(CMap<String, Object> cMap) { return record("other", cMap); }

	public Object active(CMap<String, Object> cMap) { return record("active", cMap); }

	public Object inactive(CMap<String, Object> cMap) { return record("inactive", cMap); }

	public Object idle(CMap<String, Object> cMap) { return record("idle", cMap); }

	public Object keep(CMap<String, Object> cMap) { return record("keep", cMap); }

	public Object tick(CMap<String, Object> cMap) { return record("tick", cMap); }
}
