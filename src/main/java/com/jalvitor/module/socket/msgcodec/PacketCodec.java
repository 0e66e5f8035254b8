/*
 * Turns fixed-length socket frames into field maps and field maps back into frames, using the
 * shared definition lists in ProtocolMain. The constructor copies socket settings from skMap.
 * reciveMessageConsystencyCheck reports a frame as ready once MAX_LENGTH bytes are readable.
 * reciveMessageDecoder then has bodyDecoder pick an SK_IN row (which can set MSG_ID), find that
 * message's field list and read each field in order. reciveMessageEncoder finds the body row for
 * SEND_MSG_ID, writes each field with bodyEncoder and appends the configured delimiter; errors are
 * logged, leaving a partly filled map or a null buffer.
 */
package com.jalvitor.module.socket.msgcodec;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketCodec implements CodecIF {
	private static final Logger logger = LoggerFactory.getLogger(PacketCodec.class);
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	/**
	 * MAX_LENGTH serves as the frame size: it is the readiness threshold, the number of bytes
	 * skipped when no body is defined, and the LENGTH key matched against SK_IN rows.
	 */
	private int intMaxLength;
	private int intMinLength;
	private String skLog;
	private String skGroup;
	private String hdType;

	/**
	 * These settings are read once here; the only later read of skMap is SK_DELIMIT_TYPE, which
	 * the encoder reads on each call.
	 */
	public PacketCodec(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		this.intMaxLength = skMap.getInt("MAX_LENGTH");
		this.intMinLength = skMap.getInt("MIN_LENGTH");
		this.skLog = skMap.getString("SK_LOG");
		this.skGroup = skMap.getString("SK_GROUP");
		this.hdType = skMap.getString("HD_TYPE");
	}

	// 총 길이 체크
	@Override
	public boolean reciveMessageConsystencyCheck(ByteBuf in) {
		try {
			// Returns true once at least one full frame is buffered: with MAX_LENGTH 40, 50
			// readable bytes give true and 39 give false. Nothing is read on this path, so
			// decoding starts at the same reader index.
			if (in.readableBytes() >= intMaxLength) {
				return true;
			}

		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "PacketCodec reciveMessageConsystencyCheck::", e);
			// On failure the remaining bytes are drained and logged as text, so the same data is
			// not checked again.
			byte[] errorData = new byte[in.readableBytes()];
			in.readBytes(errorData);
			logger.info("ERROR DATA:: " + new String(errorData));
			return false;
		}

		return false;
	}

	@Override
	public CMap<String, Object> reciveMessageDecoder(ByteBuf in) {
		CMap<String, Object> cMap = new CMap<String, Object>();

		try {
			// Fields are put into cMap as they are read, so an exception partway through leaves
			// the earlier fields in the returned map, and the rest of the buffer is then drained
			// below.
			bodyDecoder(cMap, in);
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "PacketCodec reciveMessageParser::", e);
			byte[] errorData = new byte[in.readableBytes()];
			in.readBytes(errorData);
			logger.info("ERROR DATA:: " + new String(errorData));
		}

		return cMap;
	}

	@Override
	public ByteBuf reciveMessageEncoder(CMap<String, Object> cMap) {
		try {
			ByteBuf byteBuf = Unpooled.buffer();

			// Null when no msgBodyList row has this SEND_MSG_ID; bodyEncoder's get on it then
			// throws, and the outer catch returns null.
			CMap<String, Object> dtAndValMap = getMsgBodyDtMap(cMap);
			bodyEncoder(byteBuf, cMap, dtAndValMap);

			// Delimiter after the body: "NULL" or "0x00" writes one zero byte, "LINE" writes CR
			// LF, a number Integer.decode accepts (e.g. "0x03", "10" or "0xFF") writes its low
			// byte, anything else writes its text.
			String skDelimitType = skMap.getString("SK_DELIMIT_TYPE");

			if (null != skDelimitType) {
				if ("NULL".equals(skDelimitType) || "0x00".equals(skDelimitType)) {
					byteBuf.writeByte(0x00);
				} else if ("LINE".equals(skDelimitType)) {
					byteBuf.writeByte(0x0d);
					byteBuf.writeByte(0x0a);
				} else {
					try {
						// byteValue keeps only the low 8 bits, so "300" writes 44 (300 - 256).
						byte bt = Integer.decode(skDelimitType).byteValue();
						byteBuf.writeByte(bt);
					} catch (Exception eb) {
						// not a numeric byte value: write the delimiter text itself
						byte[] byteDelimit = skDelimitType.getBytes();
						byteBuf.writeBytes(byteDelimit, 0, byteDelimit.length);
					}
				}
			}

			return byteBuf;

		} catch (Exception e) {
			// Any failure while encoding ends in a null return rather than a partly written
			// buffer.
			SocketUtility.exceptionLogger(logger, "", e);
		}

		return null;
	}

	public void headerDecoder(CMap<String, Object> cMap, ByteBuf in) {

	}

	public void bodyDecoder(CMap<String, Object> cMap, ByteBuf in) throws Exception {
		// Throws when no SK_IN row fits; reciveMessageDecoder catches it and drains the remaining
		// bytes.
		CMap<String, Object> skInMap = getSkInMap(cMap);

		if (null != skInMap) {
			// The chosen SK_IN row is passed on with the decoded fields under SK_IN_MAP.
			cMap.put("SK_IN_MAP", skInMap);

		}

		List<CMap<String, Object>> msgBodyDtList = getMsgBodyDtList(cMap);

		if (null != skLog && "Y".equals(skLog)) {
			logger.info(skId + ":" + skIp + "::" + skPort + " msgBodyDtList:: " + msgBodyDtList);
		}

		if (null != msgBodyDtList) {
		} else {
			// With no body definition the frame is still consumed, so the next one starts after it.
			in.skipBytes(intMaxLength);
			return;
		}

		// Fields are read in list order with no check against MAX_LENGTH: STRING with VAL_LEN 10,
		// then INT, then LONG reads 10 + 4 + 8 = 22 bytes. If MAX_LENGTH is 30, the other 8 bytes
		// stay buffered for the next call. VAL_TYPEs with no branch here, such as BYTE, read
		// nothing.
		for (CMap<String, Object> msgBodyDtMap : msgBodyDtList) {

			if ("STRING".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				byte[] dataByte = new byte[msgBodyDtMap.getInt("VAL_LEN")];
				// readBytes throws IndexOutOfBoundsException if fewer than VAL_LEN bytes remain.
				in.readBytes(dataByte);
				// Decoded with the platform charset; padding spaces are kept in the value.
				String strData = new String(dataByte);
				cMap.put(msgBodyDtMap.getString("VAL_ID"), strData);

			} else if ("INT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				// Plain types are read big-endian, Netty's default, and the _LE types
				// little-endian: bytes 01 00 00 00 give 16777216 as INT and 1 as INT_LE.
				int intData = in.readInt();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), intData);

			} else if ("SHORT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				short shortData = in.readShort();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), shortData);

			} else if ("DOUBLE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				double doubleData = in.readDouble();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), doubleData);

			} else if ("FLOAT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				float floatData = in.readFloat();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), floatData);

			} else if ("LONG".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				long longData = in.readLong();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), longData);

			} else if ("INT_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				int intData = in.readIntLE();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), intData);

			} else if ("SHORT_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				short shortData = in.readShortLE();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), shortData);

			} else if ("DOUBLE_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				double doubleData = in.readDoubleLE();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), doubleData);

			} else if ("FLOAT_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				float floatData = in.readFloatLE();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), floatData);

			} else if ("LONG_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
				long longData = in.readLongLE();
				cMap.put(msgBodyDtMap.getString("VAL_ID"), longData);

			}
		}

	}

	/**
	 * Searches skInList in up to four passes, each only if the previous one found nothing. Pass
	 * one looks for rows for this socket id keyed by LENGTH equal to MAX_LENGTH, pass two does the
	 * same for the socket group, and passes three and four look for id rows, then group rows, with
	 * no IN_MSG_ID. The first two passes stop at the first match; the last two keep the last
	 * match.
	 */
	private CMap<String, Object> getSkInMap(CMap<String, Object> cMap) throws Exception {
		CMap<String, Object> returnMap = null;

		for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
			// Rows without IN_SK_ID are skipped here, as in the later passes.
			if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skId)
					&& "LENGTH".equals(skInMap.getString("MSG_KEY_TYPE"))
					&& skInMap.getInt("MSG_KEY_VAL") == intMaxLength) {
				cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
				returnMap = skInMap;
				break;
			}
		}

		if (null == returnMap) {
			for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
				if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skGroup)
						&& "LENGTH".equals(skInMap.getString("MSG_KEY_TYPE"))
						&& skInMap.getInt("MSG_KEY_VAL") == intMaxLength) {
					cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
					returnMap = skInMap;
					break;
				}
			}
		}
		
		if (null == returnMap) {
			for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
				// These fallbacks do not set MSG_ID, so cMap keeps no MSG_ID and getMsgBodyDtList
				// finds no body definition.
				if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skId) && null == skInMap.get("IN_MSG_ID")) {
					returnMap = skInMap;
				}
			}
		}

		if (null == returnMap) {
			for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
				if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skGroup) && null == skInMap.get("IN_MSG_ID")) {
					returnMap = skInMap;
				}
			}
		}

		if (null == returnMap) {
			throw new Exception("There is no content defined in the SK_IN table.");
		}

		return returnMap;
	}

	/**
	 * CMap<String, Object> msgBodyDtMap 에서 msgBodyDtMap Key로 Message List 값을 찾아온다.
	 * 
	 * @param cMap
	 * @return
	 */
	public List<CMap<String, Object>> getMsgBodyDtList(CMap<String, Object> cMap) {

		List<CMap<String, Object>> msgBodyDtList = null;

		// No break, so if several rows share the MSG_ID the last one wins. Returns null when none
		// matches, as when cMap has no MSG_ID.
		for (CMap<String, Object> msgBodyDtMap : ProtocolMain.msgBodyList) {
			if (null != cMap.getString("MSG_ID") && cMap.getString("MSG_ID").equals(msgBodyDtMap.getString("MSG_ID"))) {
				// Each body row holds its field list under a key equal to its own MSG_ID.
				msgBodyDtList = (List<CMap<String, Object>>) msgBodyDtMap.get(cMap.getString("MSG_ID"));
			}
		}

		return msgBodyDtList;
	}

	/**
	 * SEND_MSG_ID에 해당하는 Body Map을 리턴한다.
	 */
	public CMap<String, Object> getMsgBodyDtMap(CMap<String, Object> cMap) {
		CMap<String, Object> msgBodyDtAndValMap = null;

		for (int i = 0; i < ProtocolMain.msgBodyList.size(); i++) {
			CMap<String, Object> msgBodyMap = ProtocolMain.msgBodyList.get(i);

			// Unlike getMsgBodyDtList, the first matching row wins here.
			if (msgBodyMap.getString("MSG_ID").equals(cMap.getString("SEND_MSG_ID"))) {
				msgBodyDtAndValMap = msgBodyMap;
				break;
			}
		}

		return msgBodyDtAndValMap;
	}

	public void headerEncoder(ByteBuf byteBuf, CMap<String, Object> cMap, int intTotalLen, CMap<String, Object> dtAndValMap) {

	}

	/**
	 * Body를 Encoding한다.
	 * 
	 * @param byteBuf
	 * @param cMap
	 * @param msgBodyDtMap
	 */
	public void bodyEncoder(ByteBuf byteBuf, CMap<String, Object> cMap, CMap<String, Object> msgBodyDtMap) {
		// The body row holds its field list under its own MSG_ID, which equals SEND_MSG_ID after
		// getMsgBodyDtMap's match; if there is no list, no body is written and only the delimiter
		// follows.
		List<CMap<String, Object>> dtList = (List<CMap<String, Object>>) msgBodyDtMap.get(cMap.getString("SEND_MSG_ID"));

		if (dtList != null) {
		} else {
			return;
		}

		for (int i = 0; i < dtList.size(); i++) {
			CMap<String, Object> dtMap = dtList.get(i);

			if ("STRING".equals(dtMap.getString("VAL_TYPE"))) {
				// Null or empty values become VAL_LEN spaces, so the field width stays fixed when
				// the value is missing; padRight cuts longer values.
				String strData = null != cMap.getString(dtMap.getString("VAL_ID"))
						&& !"".equals(cMap.getString(dtMap.getString("VAL_ID")))
						? SocketUtility.padRight(cMap.getString(dtMap.getString("VAL_ID")),
						dtMap.getInt("VAL_LEN"), ' ')
						: SocketUtility.padRight("", dtMap.getInt("VAL_LEN"), ' ');
				// getBytes uses the platform charset, so a non-ASCII value can take more bytes
				// than VAL_LEN; only VAL_LEN bytes are written.
				byteBuf.writeBytes(Arrays.copyOf(strData.getBytes(), dtMap.getInt("VAL_LEN")));

			} else if ("INT".equals(dtMap.getString("VAL_TYPE"))) {
				// A missing numeric value is written as zero so the field keeps its width: an
				// absent INT writes 00 00 00 00.
				int intData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getInt(dtMap.getString("VAL_ID"));
				byteBuf.writeInt(intData);

			} else if ("SHORT".equals(dtMap.getString("VAL_TYPE"))) {
				short shortData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0
						: cMap.getShort(dtMap.getString("VAL_ID"));
				byteBuf.writeShort(shortData);

			} else if ("DOUBLE".equals(dtMap.getString("VAL_TYPE"))) {
				double doubleData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0d
						: cMap.getDouble(dtMap.getString("VAL_ID"));
				byteBuf.writeDouble(doubleData);

			} else if ("FLOAT".equals(dtMap.getString("VAL_TYPE"))) {
				float floatData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0f
						: cMap.getFloat(dtMap.getString("VAL_ID"));
				byteBuf.writeFloat(floatData);

			} else if ("LONG".equals(dtMap.getString("VAL_TYPE"))) {
				long longData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0l
						: cMap.getLong(dtMap.getString("VAL_ID"));
				byteBuf.writeLong(longData);

			} else if ("BYTE".equals(dtMap.getString("VAL_TYPE"))) {
				// BYTE writes one byte; bodyDecoder has no matching BYTE branch for reading it
				// back.
				byte byteData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0
						: cMap.getByte(dtMap.getString("VAL_ID"));
				byteBuf.writeByte(byteData);

			} else if ("BYTES".equals(dtMap.getString("VAL_TYPE"))) {
				// BYTES values are not written

			} else if ("INT_LE".equals(dtMap.getString("VAL_TYPE"))) {
				int intData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getInt(dtMap.getString("VAL_ID"));
				// The _LE types write the same value in reversed byte order: 1 as INT_LE is 01 00
				// 00 00, but as INT it is 00 00 00 01.
				byteBuf.writeIntLE(intData);

			} else if ("SHORT_LE".equals(dtMap.getString("VAL_TYPE"))) {
				short shortData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0
						: cMap.getShort(dtMap.getString("VAL_ID"));
				byteBuf.writeShortLE(shortData);

			}  else if ("DOUBLE_LE".equals(dtMap.getString("VAL_TYPE"))) {
				double doubleData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0d
						: cMap.getDouble(dtMap.getString("VAL_ID"));
				byteBuf.writeDoubleLE(doubleData);

			} else if ("FLOAT_LE".equals(dtMap.getString("VAL_TYPE"))) {
				float floatData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0f
						: cMap.getFloat(dtMap.getString("VAL_ID"));
				byteBuf.writeFloatLE(floatData);

			} else if ("LONG_LE".equals(dtMap.getString("VAL_TYPE"))) {
				long longData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0l
						: cMap.getLong(dtMap.getString("VAL_ID"));
				byteBuf.writeLongLE(longData);

			}

		}
	}

}
