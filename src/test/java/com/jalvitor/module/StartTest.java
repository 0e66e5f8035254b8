/*
 * Checks what startup loaded for package TEST: the sizes of the ProtocolMain lists, the header and
 * body lengths joined onto rows, the removal of a stale channel status row, and the datasource
 * password, which is stored encrypted in application.properties and must reach the environment
 * decrypted.
 */
package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvitor.module.socket.ProtocolMain;

import java.io.InputStream;
import java.util.Properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1 (start) and job 12 (encrypted settings). */
class StartTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	void startLoadsThePackageClearsOldChannelRowsAndDecryptsThePassword() throws Exception {
		assertEquals(11, ProtocolMain.socketList.size());
		assertEquals(11, ProtocolMain.skInList.size());
		assertEquals(6, ProtocolMain.skBzList.size());
		assertEquals(3, ProtocolMain.skSchList.size());
		assertEquals("test/socket/in", ProtocolMain.skMqttTopicList.get(0).getString("TOPIC"));
		// header rows and lengths joined to the socket row
		assertEquals(8, TestSupport.socket("T_SRV").getInt("HD_LEN"));
		// message bodies (of every package) with their fields and lengths
		assertEquals(10, ProtocolMain.msgBodyList.stream().filter(m -> "T_PKT".equals(m.getString("MSG_ID"))).findFirst().get().getInt("MSG_LEN"));

		// The stale status row must be gone after startup.
		assertEquals(0, TestSupport.jdbc().queryForObject(
				"SELECT COUNT(*) FROM TB_SK_CHANNEL_STATUS WHERE PKG_ID = ? AND STR_CHANNEL = ?", Integer.class, "TEST", "stale"));

		Properties settings = new Properties();
		try (InputStream in = Application.class.getResourceAsStream("/application.properties")) {
			settings.load(in);
		}
		String written = settings.getProperty("spring.datasource.password");
		assertTrue(written.startsWith("ENC("));
		String password = Application.ctx.getEnvironment().getProperty("spring.datasource.password");
		// substring(4, length - 1) strips the "ENC(" prefix and the ")" suffix, so "ENC(xyz)"
		// gives "xyz". The encryptor bean decrypts that to compare with the resolved property.
		assertEquals(Application.getBean(StandardPBEStringEncryptor.class).decrypt(written.substring(4, written.length() - 1)), password);
	}
}
