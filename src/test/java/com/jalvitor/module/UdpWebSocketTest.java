/*
 * Tests run the UDP pair U_CLI/U_SRV, the WebSocket server W_SRV and its KEEP client W_CLI against
 * the started module. They send through SendHandler or WebSocketSendHandler and read the business
 * calls recorded by TestBz. A second outside WebSocket client watches what W_SRV sends to its
 * channels.
 */
package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.websk.WebSocketClient;
import com.jalvitor.module.socket.send.SendHandler;
import com.jalvitor.module.socket.send.WebSocketSendHandler;
import com.jalvitor.module.socket.utility.CMap;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 6, 7 and WebSocketSendHandler (job 9): UDP U_SRV/U_CLI, WebSocket W_SRV (/ws) and KEEP client W_CLI. */
class UdpWebSocketTest {

	@BeforeAll
	static void start() throws Exception {
		// Runs once before any test, so every test shares the same started sockets.
		TestSupport.start();
	}

	/** Another client of W_SRV, outside the module; its text frames go to the queue. */
	static WebSocket otherClient(BlockingQueue<String> texts) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:17021/ws"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				texts.add(data.toString());
				// The JDK WebSocket hands over each further message only after request, so without
				// this the queue would get just the first frame.
				webSocket.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	void udpClientSendsAMapThatTheUdpServerDecodesForItsBusinessMethod() throws Exception {
		// Clears calls left by earlier tests, so next reads the call this send causes.
		TestBz.calls("recv/U_SRV").clear();
		SendHandler.sendSkId("U_CLI", "T_ECHO", TcpTest.text("udp"));
		CMap<String, Object> call = TestBz.next("recv/U_SRV");
		assertEquals("T_ECHO", call.getString("MSG_ID"));
		// The UDP server's decoded TEXT keeps trailing spaces out to ten characters, unlike the
		// "ws" value W_SRV yields.
		assertEquals("udp       ", call.getString("TEXT"));
	}

	@Test
	void webSocketServerGetsTheClientsMapRelaysItAndItsAnswerReachesTheClient() throws Exception {
		BlockingQueue<String> relayed = new LinkedBlockingQueue<>();
		WebSocket other = otherClient(relayed);
		TestBz.calls("recv/W_CLI").clear();

		// Repeats the send until echo/W_SRV records a call, so a W_CLI connection that is not yet
		// up does not fail the test.
		CMap<String, Object> call = TestSupport.sendUntilCalled(() -> SendHandler.sendSkId("W_CLI", "T_JECHO", TcpTest.text("ws")), "echo/W_SRV");
		assertEquals("T_JECHO", call.getString("MSG_ID"));
		assertEquals("ws", call.getString("TEXT"));

		// The outside client, on the same server, gets the relayed message as JSON text.
		JSONObject frame = new JSONObject(relayed.poll(10, TimeUnit.SECONDS));
		assertEquals("JECHO", frame.getString("CODE"));
		assertEquals("ws", frame.getString("TEXT"));
		assertEquals("RE:ws", TestBz.next("recv/W_CLI").getString("TEXT"));
		other.abort();
	}

	@Test
	void webSocketSendHandlerWritesItsJsonTextToTheSocketsChannels() throws Exception {
		BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		WebSocket other = otherClient(texts);
		// Publishes one JSON object to W_SRV's channels, which include the outside client.
		WebSocketSendHandler.publshSkId("W_SRV", "any", new JSONObject().put("TEXT", "to all"));
		assertEquals("{\"TEXT\":\"to all\"}", texts.poll(10, TimeUnit.SECONDS));
		other.abort();
	}

	@Test
	void aClientRowWithoutRelationValAsksForThePathSlash() throws Exception {
		CMap<String, Object> noPath = new CMap<>();
		noPath.putAll(TestSupport.socket("W_CLI"));
		noPath.remove("RELATION_VAL");
		// A new id and port keep this client apart from W_CLI and point it at the plain listener
		// below.
		noPath.put("SK_ID", "W_CLI2");
		noPath.put("SK_PORT", 17022);
		WebSocketClient client = new WebSocketClient(noPath);
		try (ServerSocket server = TcpTest.listen(17022)) {
			client.initSocket();
			client.startSocket();
			try (Socket peer = server.accept()) {
				// Fourteen bytes is exactly the length of the expected request line.
				assertEquals("GET / HTTP/1.1", new String(TestSupport.read(peer, 14)));
			}
		} finally {
			client.shutdown();
		}
	}

	@Test
	void keepWebSocketClientReconnectsOnceTheServerIsBack() throws Exception {
		// The W_SRV row's SOCKET entry holds its running handler, which is stopped and then
		// restarted with initSocket before startSocket.
		ProtocolHandler server = (ProtocolHandler) TestSupport.socket("W_SRV").get("SOCKET");
		server.shutdown();
		assertTrue(TestSupport.waitFor(() -> null == TestSupport.channel("W_CLI"), 10));
		// Keeps the server down for seven seconds before restart, so the client must retry while
		// nothing listens.
		Thread.sleep(7000);
		server.initSocket();
		server.startSocket();

		assertTrue(TestSupport.waitFor(() -> null != TestSupport.channel("W_CLI"), 20));
		assertNotNull(TestSupport.sendUntilCalled(() -> SendHandler.sendSkId("W_CLI", "T_JECHO", TcpTest.text("again")), "echo/W_SRV"));
	}
}
