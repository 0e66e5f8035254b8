/*
 * Runs TcpEncoder and TcpDecoder inside Netty EmbeddedChannels, using the socket rows loaded by
 * the running program, so the framing settings come from the loaded package. roundTrip encodes a
 * map built from key/value pairs and passes the resulting buffer to a fresh decoder. decode writes
 * several reads in order, so the tests can split a frame across reads or join several frames in
 * one read. Further checks cover which SK_IN row supplies BZ_METHOD, incomplete frames, and frames
 * over the maximum length.
 */
package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvitor.module.socket.protocol.tcp.codec.TcpDecoder;
import com.jalvitor.module.socket.protocol.tcp.codec.TcpEncoder;
import com.jalvitor.module.socket.utility.CMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: the codecs in the module's TCP pipeline (TcpEncoder, TcpDecoder) of the loaded socket rows. */
class CodecTest {

	@BeforeAll
	static void start() throws Exception {
		// The socket rows are read from ProtocolMain lists, which are filled only once the program
		// has started.
		TestSupport.start();
	}

	static CMap<String, Object> roundTrip(String skId, String msgId, Object... fields) {
		CMap<String, Object> sendMap = new CMap<>();
		// Fields alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < fields.length; i += 2) {
			sendMap.put((String) fields[i], fields[i + 1]);
		}
		// SEND_MSG_ID is put after the fields, so it overrides any field of the same name.
		sendMap.put("SEND_MSG_ID", msgId);
		EmbeddedChannel encoder = new EmbeddedChannel(new TcpEncoder(TestSupport.socket(skId)));
		encoder.writeOutbound(sendMap);
		// Only the first outbound message is taken. It is cast to ByteBuf and fed to a separate
		// decoder channel.
		return decode(skId, (ByteBuf) encoder.readOutbound());
	}

	/** Decodes the reads in turn with the socket's TcpDecoder; null when no frame came out. */
	static CMap<String, Object> decode(String skId, ByteBuf... reads) {
		return decode(TestSupport.socket(skId), reads);
	}

	static CMap<String, Object> decode(CMap<String, Object> skMap, ByteBuf... reads) {
		EmbeddedChannel decoder = new EmbeddedChannel(new TcpDecoder(skMap));
		for (ByteBuf read : reads) {
			decoder.writeInbound(read);
		}
		// Only the first decoded message is returned. Any later frames from the same reads stay
		// queued in the channel.
		return decoder.readInbound();
	}

	static ByteBuf bytes(String text) {
		return Unpooled.copiedBuffer(text.getBytes());
	}

	static String bzMethod(CMap<String, Object> decoded) {
		CMap<?, ?> skInMap = (CMap<?, ?>) decoded.get("SK_IN_MAP");
		// A decoded map with no SK_IN_MAP gives null, which is the result expected for a frame
		// that no row matches.
		return null == skInMap ? null : (String) skInMap.get("BZ_METHOD");
	}

	@Test
	void lengthRoundTrip() {
		CMap<String, Object> decoded = roundTrip("T_SRV", "T_ECHO", "TEXT", "len");
		// The expected 18 bytes are the 8-byte header "0018ECHO" plus "len" padded to 10
		// characters, and the leading 0018 equals that total.
		assertEquals("0018ECHOlen       ", decoded.getString("TOTAL_BYTES_STR"));
		assertEquals("len       ", decoded.getString("TEXT"));
		assertEquals("T_ECHO", decoded.getString("MSG_ID"));
		assertEquals("testBz.echo", bzMethod(decoded));
	}

	@Test
	void jsonRoundTrip() {
		CMap<String, Object> decoded = roundTrip("W_SRV", "T_JECHO", "TEXT", "json");
		assertEquals("json", decoded.getString("TEXT"));
		assertEquals("JECHO", decoded.getString("CODE"));
		assertEquals("testBz.echo", bzMethod(decoded));
	}

	@Test
	void packetRoundTrip() {
		CMap<String, Object> decoded = roundTrip("C_PKT", "T_PKT", "PCODE", "ABC", "PNUM", 42);
		assertEquals("ABC   ", decoded.getString("PCODE"));
		assertEquals(42, decoded.getInt("PNUM"));
		assertEquals("T_PKT", decoded.getString("MSG_ID"));
		assertEquals("testBz.recv", bzMethod(decoded));
		// PCODE is given two Korean characters, which take more than one byte each, and PNUM must
		// still come back as 42 from its place after PCODE.
		assertEquals(42, roundTrip("C_PKT", "T_PKT", "PCODE", "가나", "PNUM", 42).getInt("PNUM"));
	}

	@Test
	void freeRoundTrip() {
		CMap<String, Object> decoded = roundTrip("C_FREE", "T_ECHO", "TEXT", "free");
		assertEquals("0018ECHOfree      ", decoded.getString("TOTAL_BYTES_STR"));
		assertEquals("free      ", decoded.getString("TEXT"));
		assertEquals("testBz.recv", bzMethod(decoded));
	}

	@Test
	void skInRowIsFoundBySocketThenGroupThenDefaultAndAFrameWithNoneHasNoRow() {
		// The same ECHO bytes reach different methods on T_SRV and T_SRV2, and an unknown code
		// XXXX reaches "other" on T_SRV but no row at all on T_SRV2.
		assertEquals("testBz.echo", bzMethod(decode("T_SRV", bytes("0018ECHOx         "))));
		assertEquals("testBz.recv", bzMethod(decode("T_SRV2", bytes("0018ECHOx         "))));
		assertEquals("testBz.other", bzMethod(decode("T_SRV", bytes("0018XXXXx         "))));
		assertNull(bzMethod(decode("T_SRV2", bytes("0018XXXXx         "))));
	}

	@Test
	void aFrameFoundOnlyThroughAFallbackRowIsConsumedAndTheNextFrameDecodes() {
		CMap<String, Object> packetSocket = new CMap<>();
		packetSocket.putAll(TestSupport.socket("C_PKT"));
		// The copied row gets a new SK_ID, so only the fallback rows can match its frames.
		packetSocket.put("SK_ID", "C_PKT2");
		EmbeddedChannel packet = new EmbeddedChannel(new TcpDecoder(packetSocket));
		// Twenty bytes in one read must give two frames, which shows the first frame was consumed
		// rather than left in the buffer.
		packet.writeInbound(bytes("ABCDEFGHIJKLMNOPQRST"));
		assertEquals("testBz.other", bzMethod(packet.readInbound()));
		assertEquals("testBz.other", bzMethod(packet.readInbound()));

		EmbeddedChannel length = new EmbeddedChannel(new TcpDecoder(TestSupport.socket("T_SRV")));
		// Two 18-byte frames arrive in one read: one with the unknown code XXXX, then one with
		// ECHO. The ECHO frame must still decode with its own TEXT.
		length.writeInbound(bytes("0018XXXXx         0018ECHOy         "));
		assertEquals("testBz.other", bzMethod(length.readInbound()));
		CMap<String, Object> next = length.readInbound();
		assertEquals("y         ", next.getString("TEXT"));
	}

	@Test
	void incompleteFrameWaitsAndAFrameOverMaxLengthIsDropped() {
		// Ten bytes of an 18-byte frame produce nothing yet.
		assertNull(decode("T_SRV", bytes("0018ECHOin")));
		assertEquals("two parts ", decode("T_SRV", bytes("0018ECHOtw"), bytes("o parts ")).getString("TEXT"));
		CMap<String, Object> shortMinimum = new CMap<>();
		shortMinimum.putAll(TestSupport.socket("C_FREE"));
		// With MIN_LENGTH 2, the 6-byte first read is still short of the 18-byte frame, so the
		// decoder must join it with the second read.
		shortMinimum.put("MIN_LENGTH", 2);
		assertEquals("free      ", decode(shortMinimum, bytes("0018EC"), bytes("HOfree      ")).getString("TEXT"));

		// The header declares 200, and the whole 200-byte frame decodes to nothing.
		StringBuilder tooLong = new StringBuilder("0200ECHO");
		while (tooLong.length() < 200) {
			tooLong.append(' ');
		}
		assertNull(decode("T_SRV", bytes(tooLong.toString())));
		assertEquals("after     ", decode("T_SRV", bytes(tooLong.toString()), bytes("0018ECHOafter     ")).getString("TEXT"));
		// A lone header declaring 200 must not make the decoder swallow the following 18 bytes as
		// part of that frame.
		assertEquals("after     ", decode("T_SRV", bytes("0200ECHO"), bytes("0018ECHOafter     ")).getString("TEXT"));
	}
}
