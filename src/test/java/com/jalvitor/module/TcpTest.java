/*
 * Drives the running TCP sockets from plain java.net sockets: the servers on 17001 and 17002, a
 * KEEP client that connects to a test listener on 17003, and an EVENT client on 17004. Frames are
 * 18 bytes: four length digits, ECHO, and a text padded to 10 characters. TestBz.echo answers on
 * the same channel with "RE:" before the text. The tests also cover status rows, reconnects, the
 * targets of SendHandler, a 0xFF delimiter, and calling business methods without a Spring context.
 */
package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvitor.module.socket.handler.EventBZMethodHandlerThread;
import com.jalvitor.module.socket.protocol.tcp.TcpEventClient;
import com.jalvitor.module.socket.protocol.tcp.TcpServer;
import com.jalvitor.module.socket.recive.ReciveHandlerThread;
import com.jalvitor.module.socket.send.SendHandler;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** Jobs 3, 4, 5 and SendHandler (job 9): TCP server T_SRV/T_SRV2, KEEP client T_KEEP, EVENT client T_EVT. */
class TcpTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	static ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		// Reuse is set before bind, so a port closed by an earlier listener can be bound again
		// while old connections on it are still in TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		// accept gives up after 20 seconds with SocketTimeoutException instead of hanging the
		// test.
		server.setSoTimeout(20000);
		return server;
	}

	static CMap<String, Object> text(String text) {
		CMap<String, Object> cMap = new CMap<>();
		cMap.put("TEXT", text);
		return cMap;
	}

	/** The server side entry of the peer's connection in ProtocolMain.channelList. */
	static CMap<String, Object> serverChannel(Socket peer) throws InterruptedException {
		// STR_CHANNEL ends with the peer's port and "]". For local port 51234 the tail is
		// ":51234]", which picks out the server side of this connection.
		String tail = ":" + peer.getLocalPort() + "]";
		TestSupport.waitFor(() -> null != TestSupport.channel(m -> String.valueOf(m.get("STR_CHANNEL")).endsWith(tail)), 10);
		return TestSupport.channel(m -> String.valueOf(m.get("STR_CHANNEL")).endsWith(tail));
	}

	static int statusRows(String strChannel) {
		return TestSupport.jdbc().queryForObject("SELECT COUNT(*) FROM TB_SK_CHANNEL_STATUS WHERE PKG_ID = ? AND STR_CHANNEL = ?",
				Integer.class, "TEST", strChannel);
	}

	@Test
	void serverDecodesALengthFrameAndTheBusinessReplyReachesThePeer() throws Exception {
		TestBz.calls("echo/T_SRV").clear();
		try (Socket peer = new Socket("127.0.0.1", 17001)) {
			peer.getOutputStream().write("0018ECHOhello     ".getBytes());
			// The reply keeps the 18-byte layout: "0018" plus "ECHO" plus "RE:hello" padded to 10.
			assertEquals("0018ECHORE:hello  ", new String(TestSupport.read(peer, 18)));
		}
		CMap<String, Object> call = TestBz.next("echo/T_SRV");
		assertEquals("T_ECHO", call.getString("MSG_ID"));
		assertEquals("hello     ", call.getString("TEXT"));
		// LEN holds the header's length digits as text.
		assertEquals("0018", call.getString("LEN"));
	}

	@Test
	void connectionKeepsItsStatusRowAndRunsActiveIdleAndInActive() throws Exception {
		TestBz.calls("active/T_SRV").clear();
		TestBz.calls("idle/T_SRV").clear();
		TestBz.calls("inactive/T_SRV").clear();
		String strChannel;
		try (Socket peer = new Socket("127.0.0.1", 17001)) {
			strChannel = TestBz.next("active/T_SRV").getString("STR_CHANNEL");
			assertTrue(strChannel.endsWith(":" + peer.getLocalPort() + "]"));
			// The status row exists while connected. After close it must disappear, which happens
			// asynchronously and is therefore polled.
			assertEquals(1, statusRows(strChannel));
			// The idle call must arrive while the connection stays open with no traffic.
			assertEquals(strChannel, TestBz.next("idle/T_SRV").getString("STR_CHANNEL"));
		}
		assertEquals(strChannel, TestBz.next("inactive/T_SRV").getString("STR_CHANNEL"));
		assertTrue(TestSupport.waitFor(() -> statusRows(strChannel) == 0, 10));
	}

	@Test
	void keepClientRunsKeepAndReconnectsOnceItsServerIsBack() throws Exception {
		try (ServerSocket server = listen(17003); Socket first = server.accept()) {
			TestBz.calls("keep/T_KEEP").clear();
			assertNotNull(TestBz.next("keep/T_KEEP"));
		}
		// the server is gone for one failed attempt, then back
		Thread.sleep(7000);
		// The second accept shows the client reconnected on its own, with no action from the test.
		try (ServerSocket server = listen(17003); Socket again = server.accept()) {
			assertTrue(again.isConnected());
		}
	}

	@Test
	void sendHandlerReachesTheChannelsOfTheSkIdTheGroupAndTheDeviceId() throws Exception {
		try (Socket onSrv = new Socket("127.0.0.1", 17001); Socket onSrv2 = new Socket("127.0.0.1", 17002);
				Socket alsoOnSrv2 = new Socket("127.0.0.1", 17002)) {
			// Tagging this entry with DEV-A gives sendDeviceId a channel to find.
			serverChannel(onSrv).put("DEVICE_ID", "DEV-A");
			// Both 17002 connections must be registered before anything is sent, or the group send
			// could miss one of them.
			serverChannel(onSrv2);
			serverChannel(alsoOnSrv2);

			SendHandler.sendSkId("T_SRV", "T_ECHO", text("one"));
			SendHandler.sendSkGroup("T_GRP", "T_ECHO", text("two"));
			SendHandler.sendDeviceId("DEV-A", "T_ECHO", text("three"));
			SendHandler.sendSkId("T_SRV2", "raw".getBytes());

			// onSrv receives its SK_ID frame, the T_GRP frame and the DEV-A frame, 3 × 18 = 54
			// bytes in send order.
			assertEquals("0018ECHOone       0018ECHOtwo       0018ECHOthree     ", new String(TestSupport.read(onSrv, 54)));
			// Each 17002 connection receives the group frame and the three raw bytes, 18 + 3 = 21.
			assertEquals("0018ECHOtwo       raw", new String(TestSupport.read(onSrv2, 21)));
			assertEquals("0018ECHOtwo       raw", new String(TestSupport.read(alsoOnSrv2, 21)));
			onSrv.setSoTimeout(1000);
			// A read timeout shows nothing more was sent to onSrv, such as the raw bytes meant for
			// T_SRV2.
			assertThrows(SocketTimeoutException.class, () -> onSrv.getInputStream().read());
		}
	}

	@Test
	void sendToAnEventRowConnectsSendsOnceAndClosesWithThePeer() throws Exception {
		try (ServerSocket server = listen(17004)) {
			SendHandler.sendSkId("T_EVT", "T_ECHO", text("event"));
			try (Socket peer = server.accept()) {
				assertEquals("0018ECHOevent     ", new String(TestSupport.read(peer, 18)));
				// After the peer half-closes, reading -1 shows the client closed its own side too.
				peer.shutdownOutput();
				assertEquals(-1, peer.getInputStream().read());
			}
			SendHandler.sendEventClientFixDviceId("T_EVT", "DEV-E", "raw".getBytes());
			try (Socket peer = server.accept()) {
				assertEquals("raw", new String(TestSupport.read(peer, 3)));
				// While the event connection is open, its channel entry carries the fixed device
				// id.
				assertEquals("T_EVT", SocketUtility.deviceIdGetChannelMap("DEV-E").getString("SK_ID"));
			}
			CMap<String, Object> again = text("again");
			again.put("SEND_MSG_ID", "T_ECHO");
			// The same client object runs twice with the same map, to show it can be initialised
			// and started again after the previous run shut down. The waits are 0 ms and then 4000
			// ms.
			TcpEventClient client = new TcpEventClient(TestSupport.socket("T_EVT"), again);
			for (int i = 0; i < 2; i++) {
				// after a send the group shuts down within about 2 s of the peer's close
				Thread.sleep(i * 4000);
				client.initSocket();
				client.startSocket();
				try (Socket peer = server.accept()) {
					assertEquals("0018ECHOagain     ", new String(TestSupport.read(peer, 18)));
				}
			}
		}
	}

	@Test
	void aHexDelimiterAbove127EndsTheFramesBothWays() throws Exception {
		CMap<String, Object> delimited = new CMap<>();
		delimited.putAll(TestSupport.socket("T_SRV"));
		// The copied T_SRV row moves to port 17005 with delimiter 0xFF, a value above 127 that is
		// negative as a Java byte.
		delimited.put("SK_PORT", 17005);
		delimited.put("SK_DELIMIT_TYPE", "0xFF");
		TcpServer server = new TcpServer(delimited);
		server.initSocket();
		server.startSocket();
		try {
			assertTrue(TestSupport.waitFor(() -> TestSupport.accepts(17005), 10));
			try (Socket peer = new Socket("127.0.0.1", 17005)) {
				peer.getOutputStream().write("0018ECHOdelim     \u00ff".getBytes(StandardCharsets.ISO_8859_1));
				assertEquals("0018ECHORE:delim  \u00ff", new String(TestSupport.read(peer, 19), StandardCharsets.ISO_8859_1));
			}
		} finally {
			// shutdown runs in finally, so port 17005 is freed even when an assertion fails.
			server.shutdown();
		}
	}

	@Test
	void withoutAContextTheClassIsNamedInFullAndItsMethodIsCalled() throws Exception {
		CMap<String, Object> skInMap = new CMap<>();
		skInMap.put("BZ_METHOD", "com.jalvitor.module.TestBz.recv");
		CMap<String, Object> received = text("no context");
		received.put("MSG_ID", "NO_CTX");
		received.put("SK_IN_MAP", skInMap);
		CMap<String, Object> channelMap = new CMap<>();
		channelMap.put("SK_ID", "NO_CTX");
		channelMap.put("SK_GROUP", "N_GRP");
		ConfigurableApplicationContext ctx = Application.ctx;
		// With no context, BZ_METHOD must be resolved from the full class name
		// com.jalvitor.module.TestBz. The context is restored in finally for the other tests.
		Application.ctx = null;
		try {
			// Both threads run on the test thread, so their calls are recorded before the polls
			// below, and a poll with no wait is enough.
			new ReciveHandlerThread(received, TestSupport.socket("T_SRV")).run();
			new EventBZMethodHandlerThread("ACTIVE", channelMap).run();
		} finally {
			Application.ctx = ctx;
		}
		assertNotNull(TestBz.calls("recv/NO_CTX").poll());
		assertNotNull(TestBz.calls("active/NO_CTX").poll());
	}
}
