package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Job 2: console 2 and 1, typed at the 입력 prompt; runs after every other test class. */
@Order(Integer.MAX_VALUE)
class ConsoleTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	void twoStopsTheSocketsAndTheSchedulerAndOneBringsThemBackOnTheSamePorts() throws Exception {
		// a row whose socket did not start holds no handler
		ProtocolMain.socketList.add(0, new CMap<>());
		TestSupport.type("2");
		// Probed by binding, not connecting: each accepted probe would restart the event loops'
		// quiet period and hold their shutdown open.
		assertTrue(TestSupport.waitFor(() -> released(17001) && released(17021), 20));
		// Lets a tick already under way finish before the queue is cleared.
		Thread.sleep(500);
		TestBz.calls("tick/S_SEC").clear();
		// S_SEC fires every second, so 2.5 s with no call shows the scheduler is stopped.
		Thread.sleep(2500);
		assertTrue(TestBz.calls("tick/S_SEC").isEmpty());

		TestSupport.type("1");
		assertTrue(TestSupport.waitFor(() -> TestSupport.accepts(17001) && TestSupport.accepts(17021), 30));
		assertNotNull(TestBz.next("tick/S_SEC"));
		try (Socket peer = new Socket("127.0.0.1", 17001)) {
			peer.getOutputStream().write("0018ECHOback      ".getBytes());
			assertEquals("0018ECHORE:back   ", new String(TestSupport.read(peer, 18)));
		}
	}

	private static boolean released(int port) {
		// Binding succeeds only when nothing holds the port on loopback.
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
