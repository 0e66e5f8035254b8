package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvitor.module.schedule.SocketMqttScheduled;
import com.jalvitor.module.socket.send.MqttSendHandler;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8 and MqttSendHandler (job 9): M_CLI against the Mosquitto on 127.0.0.1:1883. */
class MqttTest {
	static MqttClient peer;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
		// MemoryPersistence stops Paho from writing its default persistence files to disk.
		peer = new MqttClient("tcp://127.0.0.1:1883", "socket-module-test", new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setConnectionTimeout(10);
		peer.connect(options);
	}

	@AfterAll
	static void stop() throws Exception {
		peer.disconnect();
		peer.close();
	}

	@Test
	void publishToASubscribedTopicReachesTheBusinessMethod() throws Exception {
		// The publish is repeated, because the module's subscription may not be in place yet and
		// QoS 0 gives no delivery guarantee.
		CMap<String, Object> call = TestSupport.sendUntilCalled(() -> {
			try {
				peer.publish("test/socket/in", "{\"TEXT\":\"mqtt in\"}".getBytes(), 0, false);
			} catch (MqttException e) {
				throw new IllegalStateException(e);
			}
		}, "recv/test/socket/in");
		assertNotNull(call);
		// TOTAL_BYTES holds the raw payload text unchanged.
		assertEquals("{\"TEXT\":\"mqtt in\"}", call.getString("TOTAL_BYTES"));
	}

	@Test
	void publshSkIdAndSkGroupDeliverTheirJsonTextToASubscriber() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// The subscription must exist before publishing, because a QoS 0 message that is not
		// retained is never kept for later subscribers.
		peer.subscribe("test/socket/out", 0, (topic, message) -> received.add(new String(message.getPayload())));
		MqttSendHandler.publshSkId("M_CLI", "test/socket/out", new JSONObject().put("TEXT", "mqtt out"));
		assertEquals("{\"TEXT\":\"mqtt out\"}", received.poll(15, TimeUnit.SECONDS));
		// Both publishes arrive on the same queue, so each poll must take its own message before
		// the next send.
		MqttSendHandler.publshSkGroup("M_GRP", "test/socket/out", new JSONObject().put("TEXT", "mqtt group"));
		assertEquals("{\"TEXT\":\"mqtt group\"}", received.poll(15, TimeUnit.SECONDS));
	}

	@Test
	void aSecondSocketOnTheSameBrokerLeavesTheFirstConnected() throws Exception {
		CMap<String, Object> second = new CMap<>();
		second.putAll(TestSupport.socket("M_CLI"));
		// The copy uses M_CLI's broker settings under a new SK_ID. An MQTT broker drops the older
		// session when two connections use the same client identifier, which is what the test
		// rules out.
		second.put("SK_ID", "M_CLI2");
		Channel first = (Channel) TestSupport.channel("M_CLI").get("CHANNEL");
		com.jalvitor.module.socket.protocol.mqtt.MqttClient client = new com.jalvitor.module.socket.protocol.mqtt.MqttClient(second);
		client.initSocket();
		client.startSocket();
		try {
			assertTrue(TestSupport.waitFor(() -> null != TestSupport.channel("M_CLI2"), 10));
			// waitFor returns false only if the first channel stayed active through all 3 seconds
			// of polling.
			assertFalse(TestSupport.waitFor(() -> !first.isActive(), 3));
		} finally {
			// shutdown runs in finally, so the extra connection does not outlive the test.
			client.shutdown();
		}
	}

	@Test
	void pingIsAnsweredAndTheAnswerReachesNoBusinessMethod() throws Exception {
		CMap<String, Object> channelMap = TestSupport.channel("M_CLI");
		Channel channel = (Channel) channelMap.get("CHANNEL");
		BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
		// The tap sits right after "mqttCustomDecoder", so it sees decoded messages. It passes
		// each one on with fireChannelRead, so the rest of the pipeline still runs.
		channel.pipeline().addAfter("mqttCustomDecoder", "pingAnswers", new ChannelInboundHandlerAdapter() {
			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg) {
				answers.add(msg);
				ctx.fireChannelRead(msg);
			}
		});
		// The ping task runs once on the test thread instead of waiting for its schedule.
		new SocketMqttScheduled(channelMap).run();

		assertEquals("PINGRESP", ((CMap<?, ?>) answers.poll(15, TimeUnit.SECONDS)).get("PINGRESP"));
		// The tap is removed before waiting, so later tests see the normal pipeline.
		channel.pipeline().remove("pingAnswers");
		Thread.sleep(1000);
		assertTrue(channel.isActive());
		// The check scans every recorded call under every key, so no business method may have
		// received a map with a PINGRESP key.
		assertTrue(TestBz.CALLS.values().stream().flatMap(Collection::stream).noneMatch(m -> m.containsKey("PINGRESP")));
	}
}
