package com.jalvitor.module;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.channel.Channel;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the program once for all test classes, as a person does: Application.main with package
 * TEST (test-data.sql) and a console the tests type into.
 */
public class TestSupport {
	private static PipedOutputStream console;

	static synchronized void start() throws Exception {
		// A non-null console means the program has already started. synchronized makes classes
		// that start in parallel launch it once.
		if (null != console) {
			return;
		}
		PipedInputStream consoleIn = new PipedInputStream();
		console = new PipedOutputStream(consoleIn);
		// Set before main runs, so the program's console reads from this pipe.
		System.setIn(consoleIn);
		Thread main = new Thread(() -> Application.main(new String[] { "--package_id=TEST",
				"--spring.sql.init.data-locations=classpath:test-data.sql" }), "application-main");
		// Daemon so the JVM can exit while main still waits on the console.
		main.setDaemon(true);
		main.start();
		// Ready once port 17001 accepts and the M_CLI and W_CLI channels are active, within 60 s.
		if (!waitFor(() -> accepts(17001) && null != channel("M_CLI") && null != channel("W_CLI"), 60)) {
			throw new IllegalStateException("the program did not start");
		}
	}

	static void type(String line) throws IOException {
		// A blocking write into the pipe; the program's console thread reads the other end.
		console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
	}

	static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		// One last check at the deadline, so a condition that just turned true still counts.
		return condition.getAsBoolean();
	}

	/**
	 * Sends until the business method is called under key (at most 10 tries, 1.5 s apart), for a
	 * peer whose subscription or handshake may still be under way; null when it never was.
	 */
	static CMap<String, Object> sendUntilCalled(Runnable send, String key) throws InterruptedException {
		TestBz.calls(key).clear();
		for (int i = 0; i < 10; i++) {
			send.run();
			CMap<String, Object> call = TestBz.calls(key).poll(1500, TimeUnit.MILLISECONDS);
			if (null != call) {
				return call;
			}
		}
		return null;
	}

	static boolean accepts(int port) {
		try (Socket socket = new Socket()) {
			// Connects with a 500 ms timeout; the socket is closed at once.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The socket row of the loaded package. */
	static CMap<String, Object> socket(String skId) {
		// null when the package has no such row.
		return ProtocolMain.socketList.stream().filter(m -> skId.equals(m.getString("SK_ID"))).findFirst().orElse(null);
	}

	/** The first open channel entry of the socket. */
	static CMap<String, Object> channel(String skId) {
		return channel(m -> skId.equals(m.getString("SK_ID")));
	}

	static CMap<String, Object> channel(Predicate<CMap<String, Object>> condition) {
		synchronized (ProtocolMain.channelList) {
			// Only active channels count. It locks the same list object as the module.
			return ProtocolMain.channelList.stream().filter(m -> ((Channel) m.get("CHANNEL")).isActive() && condition.test(m))
					.findFirst().orElse(null);
		}
	}

	static JdbcTemplate jdbc() {
		return Application.getBean(JdbcTemplate.class);
	}

	/** Reads exactly n bytes, waiting at most 10 seconds. */
	static byte[] read(Socket socket, int n) throws IOException {
		socket.setSoTimeout(10000);
		// The 10 s applies to each blocking read, not to the whole call. At end of stream fewer
		// than n bytes come back.
		return socket.getInputStream().readNBytes(n);
	}
}
