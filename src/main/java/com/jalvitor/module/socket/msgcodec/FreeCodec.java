/*
 * Turns raw socket bytes into a keyed map and back, with the layout taken from configuration rows
 * instead of fixed message classes. The per-connection settings map supplies the header field
 * list, the length cap and the terminator. The shared ProtocolMain.skInList and
 * ProtocolMain.msgBodyList supply which incoming message a header belongs to and the body layout
 * for each message id. On receive, reciveMessageConsystencyCheck works on a copy to decide whether
 * a whole frame is readable; reciveMessageDecoder then runs headerDecoder, which records the
 * length and key values, and bodyDecoder, which resolves the message through getSkInMap and reads
 * the body. On send, reciveMessageEncoder finds the outgoing definition by SEND_MSG_ID and appends
 * header, body and an optional terminator.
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

public class FreeCodec implements CodecIF{
	
	private static final Logger logger = LoggerFactory.getLogger(FreeCodec.class);
	
	/**
	 * Kept whole because HD_LEN and SK_DELIMIT_TYPE are read from it on each call rather than
	 * copied into fields here.
	 */
	private CMap<String, Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private int intMaxLength;
	private int intMinLength;
	private String skLog;
	private String skGroup;
	
	/**
	 * Header field definitions in wire order; each row gives DT_ID, DT_TYPE, DT_LEN and the Y
	 * flags MSG_LEN_REL_YN and MSG_ID_REL_YN. When this is null the connection has no header, and
	 * every method takes its headerless branch.
	 */
	private List<CMap<String, Object>> hdIdMapList;
	
	public FreeCodec(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID");
		this.skIp = skMap.getString("SK_IP");
		this.skPort = skMap.getInt("SK_PORT");
		// MAX_LENGTH caps the accepted frame size in reciveMessageConsystencyCheck. It is compared
		// with the header length field or, without a header, with the readable byte count.
		this.intMaxLength = skMap.getInt("MAX_LENGTH");
		this.intMinLength = skMap.getInt("MIN_LENGTH");
		this.skLog = skMap.getString("SK_LOG");
		this.skGroup = skMap.getString("SK_GROUP");
		// The header list is stored in the settings map under a key whose name is the HD_ID value,
		// not under HD_ID itself; the unchecked cast assumes that entry is a list of CMap rows.
		this.hdIdMapList = (List<CMap<String, Object>>) skMap.get(skMap.getString("HD_ID"));
	}

	/**
	 * 수신 정보에 대한 무결성 체크 
	 * @param in : Decode 되지 않은 원본 DATA
	 * @return boolean 
	 */
	@Override
	public boolean reciveMessageConsystencyCheck(ByteBuf in) {
		ByteBuf copyBuf = null;
		try {
			if(null != this.hdIdMapList) {
				// Decoding the header moves a reader index. Doing it on a copy leaves in
				// untouched, so the real decode later starts from the same position.
				copyBuf = in.copy();
				int reciveLen = copyBuf.readableBytes();
				// Fewer bytes than the header (HD_LEN) wait for the rest, as a short frame does.
				if(this.skMap.getInt("HD_LEN") > reciveLen) {
					copyBuf.release();
					return false;
				}
				CMap<String, Object> cMap = new CMap<String, Object>();
				// NUM_LENGTH is the whole frame size, header included, because the encoder writes
				// HD_LEN plus MSG_LEN into that same field. It is compared with all readable
				// bytes, so bytes beyond the frame still pass. Example: with 20 bytes readable and
				// a header value of 35 the result is false; once 35 or more are readable it is
				// true, unless 35 exceeds MAX_LENGTH.
				headerDecoder(cMap, copyBuf);
				if(cMap.getInt("NUM_LENGTH") > reciveLen) { //헤더의 총길이보다 길이가 작으면 패킷을 기다림.
					copyBuf.release();
					return false;
				} else if (this.intMaxLength < cMap.getInt("NUM_LENGTH")) {
					logger.info("Violation of communication rules SK_ID:" + this.skId + "IP:PORT/ " + this.skIp + ":" + this.skPort);	
					copyBuf.release();
					throw new Exception("통신 전문 이상");
				}
				
				copyBuf.release();
				return true;
			} else {
				// Without a header there is no length field, so this only caps the readable size.
				// Any amount up to MAX_LENGTH, zero bytes included, counts as complete.
				int reciveLen = in.readableBytes();
				if(intMaxLength >= reciveLen) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			// Logging the failed data consumes all readable bytes of the original buffer, so the
			// rejected data is dropped from it; the copy is released unless that already happened.
			SocketUtility.exceptionLogger(logger, "LengthCodec reciveMessageConsystencyCheck::", e);
			if(null != copyBuf && copyBuf.refCnt() > 0) copyBuf.release();
			//실패 하기 전 메세지 확인용
			byte[] errorData = new byte[in.readableBytes()];
			in.readBytes(errorData);
			logger.info("ERROR DATA:: " + new String(errorData));
			
			return false;
		}
	}

	@Override
	public CMap<String, Object> reciveMessageDecoder(ByteBuf in) {
		// The copy exists only so the failing input can still be logged after header and body
		// decoding have consumed in. It is released in finally on every path.
		ByteBuf exceptionBuf = in.copy();
		CMap<String, Object> cMap = new CMap<String, Object>();
		try {
			headerDecoder(cMap, in);
			bodyDecoder(cMap, in);
			
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "LengthCodec reciveMessageParser::", e);
			byte[] errorData = new byte[exceptionBuf.readableBytes()];
			exceptionBuf.readBytes(errorData);
			logger.info("ERROR DATA:: " + new String(errorData));
		} finally {
			exceptionBuf.release();
		}
		
		// After an exception the map still holds the fields decoded before it, so the caller gets
		// a partial map rather than null.
		return cMap;
	}

	@Override
	public ByteBuf reciveMessageEncoder(CMap<String, Object> cMap) {
        try {
        	ByteBuf byteBuf = Unpooled.buffer();
        	// If no definition matches SEND_MSG_ID this is null and the next get throws, so the
        	// catch logs it and null is returned.
        	CMap<String, Object> msgBodyDtMap = getMsgBodyDtMap(cMap);
        	int intTotalLen = 0; 
        	// The header length is HD_LEN plus the definition's MSG_LEN, taken from the definition
        	// rather than measured from the bytes bodyEncoder writes. Without a header it stays 0,
        	// and headerEncoder writes nothing in that case.
        	if(null == msgBodyDtMap.get("MSG_LEN") && null != hdIdMapList){
        		 //전문 길이를 여기서 계산을 못한다면 다른방법 구현 필요(적어도 bodyDecoder내에서 가능해야함.)
        		intTotalLen = this.skMap.getInt("HD_LEN");
        	} else if(null != msgBodyDtMap.get("MSG_LEN") && null != hdIdMapList) {
        		intTotalLen = this.skMap.getInt("HD_LEN") + msgBodyDtMap.getInt("MSG_LEN");
        	}
        	
        	// The header must come before the body, because both append to the same buffer in call
        	// order.
        	headerEncoder(byteBuf, cMap, intTotalLen, msgBodyDtMap);
        	bodyEncoder(byteBuf, cMap, msgBodyDtMap);
			
        	//전문 종료 문자 추가
        	String skDelimitType = this.skMap.getString("SK_DELIMIT_TYPE");
        	
        	if(null != skDelimitType) {
        		// NULL and 0x00 both give one zero byte, and LINE gives CR LF. For example "0x03"
        		// decodes to the single byte 3, while "ETX" fails to decode and is written as its
        		// three text bytes. An unset SK_DELIMIT_TYPE adds no terminator.
        		if("NULL".equals(skDelimitType) || "0x00".equals(skDelimitType)) { //NULL 문자로 종료
        			byteBuf.writeByte(0);
        		} else if("LINE".equals(skDelimitType)) { //개행
        			byteBuf.writeByte(13);
        			byteBuf.writeByte(10);
        		} else {
        			try {
        				// Integer.decode accepts decimal, 0x and # hex, and leading-zero octal forms,
        				// and the low byte is written. A value it cannot parse falls through to
        				// writing the raw text bytes.
        				byte bt = Integer.decode(skDelimitType).byteValue();
        				byteBuf.writeByte(bt);
        			} catch (Exception eb) {
        				byte[] byteDelimit = skDelimitType.getBytes();
        				byteBuf.writeBytes(byteDelimit,0,byteDelimit.length);
        			}
        		}
        	}
        	
    		return byteBuf;
        		
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "", e);
		} 
        return null;
	}
	
	/**
	 * Reads header fields from in strictly in list order, moving its reader index, and stores each
	 * under its DT_ID. STRING, INT, SHORT and their little-endian forms can set NUM_LENGTH, and
	 * each listed type can set MSG_ID_REL, whose Java type later steers the matching in
	 * getSkInMap. When several rows carry the same flag, the later one overwrites. A DT_TYPE not
	 * listed consumes no bytes, so later fields start where that one would have.
	 */
	public void headerDecoder(CMap<String, Object> cMap, ByteBuf in) {
		if(null != hdIdMapList) {
			for(int i=0; i < hdIdMapList.size(); i++) {
				CMap<String, Object> hdIdMap = hdIdMapList.get(i);
				
				if("STRING".equals(hdIdMap.getString("DT_TYPE"))) { //String방식
					// A STRING field is DT_LEN bytes decoded with the platform default charset;
					// readBytes throws if fewer bytes remain.
					byte[] dataByte = new byte[hdIdMap.getInt("DT_LEN")];
					in.readBytes(dataByte);
					
					String strData = new String(dataByte);
					cMap.put(hdIdMap.getString("DT_ID"), strData);
					
					if("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) { //해당 필드가 메세지 전문의 길이를 담고 있을때.
						// The text must be plain digits with an optional sign. "00035" parses to
						// 35, while spaces or letters throw NumberFormatException.
						int intLen = Integer.parseInt(strData);
						cMap.put("NUM_LENGTH", intLen);
					}
					
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", strData);
					}
					
				} else if("INT".equals(hdIdMap.getString("DT_TYPE"))) { //정수방식
					// Four bytes, big-endian, which is the ByteBuf default.
					int intData = in.readInt();
					cMap.put(hdIdMap.getString("DT_ID"), intData);
					if("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) { //해당 필드가 메세지 전문의 길이를 담고 있을때.
						cMap.put("NUM_LENGTH", intData);
					}
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", intData);
					}
				} else if("SHORT".equals(hdIdMap.getString("DT_TYPE"))) { 
					short shortData = in.readShort();
					cMap.put(hdIdMap.getString("DT_ID"), shortData);
					if("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) { //해당 필드가 메세지 전문의 길이를 담고 있을때.
						cMap.put("NUM_LENGTH", shortData);
					}
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", shortData);
					}
				} else if("DOUBLE".equals(hdIdMap.getString("DT_TYPE"))) { 
					double doubleData = in.readDouble();
					cMap.put(hdIdMap.getString("DT_ID"), doubleData);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", doubleData);
					}
				} else if("FLOAT".equals(hdIdMap.getString("DT_TYPE"))) { 
					float floatData = in.readFloat();
					cMap.put(hdIdMap.getString("DT_ID"), floatData);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", floatData);
					}
				} else if("LONG".equals(hdIdMap.getString("DT_TYPE"))) { 
					long longData = in.readLong();
					cMap.put(hdIdMap.getString("DT_ID"), longData);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", longData);
					}
				} else if("BYTE".equals(hdIdMap.getString("DT_TYPE"))) { 
					// A DT_LEN above 1 yields a byte array. A DT_LEN of 1 or less reads exactly
					// one byte, stored as a Byte.
					if(hdIdMap.getInt("DT_LEN") > 1) {
						byte[] dataBytes = new byte[hdIdMap.getInt("DT_LEN")];
						in.readBytes(dataBytes);
						cMap.put(hdIdMap.getString("DT_ID"), dataBytes);
						if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
							cMap.put("MSG_ID_REL", dataBytes);
						}
					} else {
						byte databyte = in.readByte();
						cMap.put(hdIdMap.getString("DT_ID"), databyte);
						if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
							cMap.put("MSG_ID_REL", databyte);
						}
					}
				} else if("BYTES".equals(hdIdMap.getString("DT_TYPE"))) { 
					byte[] dataBytes = new byte[hdIdMap.getInt("DT_LEN")];
					in.readBytes(dataBytes);
					cMap.put(hdIdMap.getString("DT_ID"), dataBytes);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", dataBytes);
					}
				} else if("INT_LE".equals(hdIdMap.getString("DT_TYPE"))) {
					// The _LE types read the same widths as their plain forms but little-endian.
					// So 35 arrives as bytes 23 00 00 00 instead of 00 00 00 23.
					int intData = in.readIntLE();
					cMap.put(hdIdMap.getString("DT_ID"), intData);
					if("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) { //해당 필드가 메세지 전문의 길이를 담고 있을때.
						cMap.put("NUM_LENGTH", intData);
					}
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", intData);
					}
				} else if("SHORT_LE".equals(hdIdMap.getString("DT_TYPE"))) {
					short shortData = in.readShortLE();
					cMap.put(hdIdMap.getString("DT_ID"), shortData);
					if("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) { //해당 필드가 메세지 전문의 길이를 담고 있을때.
						cMap.put("NUM_LENGTH", shortData);
					}
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", shortData);
					}
				} else if("DOUBLE_LE".equals(hdIdMap.getString("DT_TYPE"))) { 
					double doubleData = in.readDoubleLE();
					cMap.put(hdIdMap.getString("DT_ID"), doubleData);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", doubleData);
					}
				} else if("FLOAT_LE".equals(hdIdMap.getString("DT_TYPE"))) { 
					float floatData = in.readFloatLE();
					cMap.put(hdIdMap.getString("DT_ID"), floatData);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", floatData);
					}
				} else if("LONG_LE".equals(hdIdMap.getString("DT_TYPE"))) { 
					long longData = in.readLongLE();
					cMap.put(hdIdMap.getString("DT_ID"), longData);
					if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) { //해당필드가 메세지아이디 와 연관된다면.
						cMap.put("MSG_ID_REL", longData);
					}
				}
			}
		} else {
			//assumedByte MSG_ID_REL로 사용합니다. 헤더가 없을 경우 전체 길이로 판단함.
			cMap.put("MSG_ID_REL", in.readableBytes());
		}
	}
	
	/**
	 * Resolves the message through getSkInMap first, because that call sets MSG_ID, which
	 * getMsgBodyDtList needs to find the body layout. getSkInMap throws when nothing matches, so
	 * the exception reaches the catch in reciveMessageDecoder before any body byte is read.
	 */
	public void bodyDecoder(CMap<String, Object> cMap, ByteBuf in) throws Exception {
		CMap<String, Object> skInMap = getSkInMap(cMap);
		if(null != skInMap) {
			cMap.put("SK_IN_MAP", skInMap);
		}
		
		List<CMap<String, Object>> msgBodyDtList = getMsgBodyDtList(cMap);
		
		// The per-frame layout log is written only when SK_LOG is Y.
		if(null != this.skLog && "Y".equals(this.skLog)) {
			logger.info(this.skId + ":" + this.skIp + "::" + this.skPort + " msgBodyDtList:: " + msgBodyDtList);
		}
		// A row can be found with no body layout, for example a row from the fallback passes,
		// which set no MSG_ID. In that case the remaining bytes are read and discarded, leaving
		// the buffer empty.
		if(null == msgBodyDtList) {
			if(null == skInMap) {
				return;
			} else {
				byte[] releseByte = new byte[in.readableBytes()];
				in.readBytes(releseByte);
			}
		} else {
			// Body fields follow the layout order and each is stored under its VAL_ID. A VAL_TYPE
			// not listed consumes nothing and stores nothing.
			for(CMap<String, Object> msgBodyDtMap : msgBodyDtList) {
				if("STRING".equals(msgBodyDtMap.getString("VAL_TYPE"))) { //String방식
					
					// As with header strings, this reads VAL_LEN bytes in the default charset, and
					// readBytes throws when the frame is shorter.
					byte[] dataByte = new byte[msgBodyDtMap.getInt("VAL_LEN")];
					in.readBytes(dataByte);
					
					String strData = new String(dataByte);
					cMap.put(msgBodyDtMap.getString("VAL_ID"), strData);
					
				} else if("INT".equals(msgBodyDtMap.getString("VAL_TYPE"))) { //정수방식
					int intData = in.readInt();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), intData);
				} else if("SHORT".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					short shortData = in.readShort();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), shortData);
				} else if("DOUBLE".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					double doubleData = in.readDouble();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), doubleData);
				} else if("FLOAT".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					float floatData = in.readFloat();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), floatData);
				} else if("LONG".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					long longData = in.readLong();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), longData);
				} else if("INT_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					int intData = in.readIntLE();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), intData);
				} else if("SHORT_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					short shortData = in.readShortLE();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), shortData);
				} else if("DOUBLE_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					double doubleData = in.readDoubleLE();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), doubleData);
				} else if("FLOAT_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					float floatData = in.readFloatLE();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), floatData);
				} else if("LONG_LE".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					long longData = in.readLongLE();
					cMap.put(msgBodyDtMap.getString("VAL_ID"), longData);
				} else if("VARIABLE_LENGTH".equals(msgBodyDtMap.getString("VAL_TYPE"))) { 
					// Takes every byte still readable, so any field listed after it has nothing
					// left to read.
					byte[] dataBytes = new byte[in.readableBytes()];
					in.readBytes(dataBytes);
					cMap.put(msgBodyDtMap.getString("VAL_ID"), dataBytes);
				}
			}
		}
		
	}
	
	//수신전문인 경우 (IN전문이 없을 경우 Exception처리)
	private CMap<String, Object> getSkInMap(CMap<String, Object> cMap) throws Exception {
		// Searches the shared skInList in up to four passes and stops at the first pass that finds
		// a row. First come keyed rows for this socket id, then keyed rows for the group id, then
		// a row for this socket id with no IN_MSG_ID, then such a row for the group. Only the two
		// keyed passes copy IN_MSG_ID into cMap as MSG_ID.
		CMap<String, Object> returnMap = null;
		for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
			if(null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skId)) {
				// A match needs both the Java type headerDecoder produced and a fitting
				// MSG_KEY_TYPE: a String key needs STRING, an Integer key needs INT or INT_LE, and
				// so on. Either byte order therefore matches on value alone.
				if(cMap.get("MSG_ID_REL") instanceof String && "STRING".equals(skInMap.getString("MSG_KEY_TYPE"))) {
					if(cMap.getString("MSG_ID_REL").equals(skInMap.getString("MSG_KEY_VAL"))) {
						
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
				} else if(cMap.get("MSG_ID_REL") instanceof Integer && ("INT".equals(skInMap.getString("MSG_KEY_TYPE")) || "INT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
					if(cMap.getInt("MSG_ID_REL") == skInMap.getInt("MSG_KEY_VAL")) {
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
				} else if(cMap.get("MSG_ID_REL") instanceof Short && ("SHORT".equals(skInMap.getString("MSG_KEY_TYPE")) || "SHORT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
					if(cMap.getShort("MSG_ID_REL") == skInMap.getShort("MSG_KEY_VAL")) {
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
				} else if(cMap.get("MSG_ID_REL") instanceof Double && ("DOUBLE".equals(skInMap.getString("MSG_KEY_TYPE")) || "DOUBLE_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
					if(cMap.getDouble("MSG_ID_REL") == skInMap.getDouble("MSG_KEY_VAL")) {
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
				} else if(cMap.get("MSG_ID_REL") instanceof Float && ("FLOAT".equals(skInMap.getString("MSG_KEY_TYPE")) || "FLOAT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
					if(cMap.getFloat("MSG_ID_REL") == skInMap.getFloat("MSG_KEY_VAL")) {
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
					
				} else if(cMap.get("MSG_ID_REL") instanceof Long && ("LONG".equals(skInMap.getString("MSG_KEY_TYPE")) || "LONG_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
					if(cMap.getLong("MSG_ID_REL") == skInMap.getLong("MSG_KEY_VAL")) {
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
					
				} else {
					// A headerless frame reaches this branch with an Integer byte count, because
					// the type checks above need INT or INT_LE. For example, 48 readable bytes
					// match a row with MSG_KEY_TYPE LENGTH and MSG_KEY_VAL 48.
					if("LENGTH".equals(skInMap.getString("MSG_KEY_TYPE")) && skInMap.getInt("MSG_KEY_VAL") == cMap.getInt("MSG_ID_REL")) {
						cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
						return returnMap = skInMap;
					}
					if(cMap.get("MSG_ID_REL") instanceof Byte || cMap.get("MSG_ID_REL") instanceof Byte[]) {
						// BYTE/BYTES 키는 비교하지 않음
					}
				}
			}
		}
		
		
		// Group rows are consulted only when no row for this socket's own id matched, so rows for
		// the socket itself take precedence.
		if(null == returnMap) { //위에서 key에 대한 값이 없고 Grop의 id값은 있는 상태라면...
			for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
				if(null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skGroup)) {
					if(cMap.get("MSG_ID_REL") instanceof String && "STRING".equals(skInMap.getString("MSG_KEY_TYPE"))) {
						if(cMap.getString("MSG_ID_REL").equals(skInMap.getString("MSG_KEY_VAL"))) {
							
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
					} else if(cMap.get("MSG_ID_REL") instanceof Integer && ("INT".equals(skInMap.getString("MSG_KEY_TYPE")) || "INT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
						if(cMap.getInt("MSG_ID_REL") == skInMap.getInt("MSG_KEY_VAL")) {
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
					} else if(cMap.get("MSG_ID_REL") instanceof Short && ("SHORT".equals(skInMap.getString("MSG_KEY_TYPE")) || "SHORT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
						if(cMap.getShort("MSG_ID_REL") == skInMap.getShort("MSG_KEY_VAL")) {
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
					} else if(cMap.get("MSG_ID_REL") instanceof Double && ("DOUBLE".equals(skInMap.getString("MSG_KEY_TYPE")) || "DOUBLE_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
						if(cMap.getDouble("MSG_ID_REL") == skInMap.getDouble("MSG_KEY_VAL")) {
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
					} else if(cMap.get("MSG_ID_REL") instanceof Float && ("FLOAT".equals(skInMap.getString("MSG_KEY_TYPE")) || "FLOAT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
						if(cMap.getFloat("MSG_ID_REL") == skInMap.getFloat("MSG_KEY_VAL")) {
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
						
					} else if(cMap.get("MSG_ID_REL") instanceof Long && ("LONG".equals(skInMap.getString("MSG_KEY_TYPE")) || "LONG_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
						if(cMap.getLong("MSG_ID_REL") == skInMap.getLong("MSG_KEY_VAL")) {
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
						
					} else {
						if("LENGTH".equals(skInMap.getString("MSG_KEY_TYPE")) && skInMap.getInt("MSG_KEY_VAL") == cMap.getInt("MSG_ID_REL")) {
							cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
							returnMap = skInMap;
							break;
						}
						if(cMap.get("MSG_ID_REL") instanceof Byte || cMap.get("MSG_ID_REL") instanceof Byte[]) {
							// BYTE/BYTES 키는 비교하지 않음
						}
					}
				}
			}
		}
		
		// This pass has no break, so when several keyless rows exist the last one in list order is
		// returned.
		if(null == returnMap) { //아직도 값을 못찾았다면 Key값이 NULL상태에다가 CODE값도 NULL 상태일때 
			for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
				if(null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skId) && null == skInMap.get("IN_MSG_ID")) {
					
					returnMap = skInMap;
				}
			}
		}
		
		// Same rule for the group id, again keeping the last matching row.
		if(null == returnMap) { //아직도 값을 못찾았다면 Key값이 NULL상태에다가 CODE값도 NULL 상태일때 GROUP으로 들어갔을때 처리
			for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
				if(null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skGroup) && null == skInMap.get("IN_MSG_ID")) {
					returnMap = skInMap;
				}
			}
		}
		
		// Reaching here means neither id has a keyed match or a keyless row. The exception makes
		// the whole frame fail in reciveMessageDecoder.
		if(null == returnMap) { //아직도 값을 못찾았다면 그냥 Exception을 띄운다...
			throw new Exception("There is no content defined in the SK_IN table.");
		}
		
		
		return returnMap;
	}	
	
	public List<CMap<String, Object>> getMsgBodyDtList(CMap<String, Object> cMap) {
		List<CMap<String, Object>> msgBodyDtList = null;
		// Each msgBodyList entry holds its field list under a key equal to its own MSG_ID value.
		// Without MSG_ID in cMap, or with no match, null is returned. The loop does not stop
		// early, so a duplicate MSG_ID resolves to the last entry.
		for(CMap<String, Object> msgBodyDtMap : ProtocolMain.msgBodyList) {
			if(null != cMap.getString("MSG_ID") && cMap.getString("MSG_ID").equals(msgBodyDtMap.getString("MSG_ID"))) {
				msgBodyDtList =  (List<CMap<String, Object>>) msgBodyDtMap.get(cMap.getString("MSG_ID"));
			}
		}
		
		return msgBodyDtList;
	}
	
	// OUT 전문 메세지 정의를 조회한다.
	public CMap<String, Object> getMsgBodyDtMap(CMap<String, Object> cMap) {
		// Returns the whole first entry whose MSG_ID equals SEND_MSG_ID, or null. The encoder
		// reads MSG_LEN and MSG_KEY_VAL from it, and bodyEncoder reads the field list stored in it
		// under the SEND_MSG_ID key.
		CMap<String, Object> msgBodyDtAndValMap = null;
		
		for(int i=0; i< ProtocolMain.msgBodyList.size(); i++)
		{
			CMap<String, Object> msgBodyMap =ProtocolMain.msgBodyList.get(i);
			if( msgBodyMap.getString("MSG_ID").equals(cMap.getString("SEND_MSG_ID")))
			{
				msgBodyDtAndValMap = msgBodyMap;
				break;
			}
		}
	
		return msgBodyDtAndValMap;
	}
	
	// 헤더정보 인코딩
	public void headerEncoder(ByteBuf byteBuf, CMap<String, Object> cMap, int intTotalLen, CMap<String, Object> dtAndValMap) {
		// Writes header fields in the same list order that headerDecoder reads them, and only
		// STRING fields produce bytes.
		if(null != hdIdMapList) {
			for(CMap<String, Object> hdDtMap : hdIdMapList) { //메세지 헤더처리
				if("STRING".equals(hdDtMap.getString("DT_TYPE"))) { //String방식
					
					if("Y".equals(hdDtMap.getString("MSG_LEN_REL_YN"))) { //메세지길이와 연관된 필드라면...
						// The length is zero-filled on the left. For example, 35 in a 5-byte field
						// becomes "00035".
						String strTotalLen = String.format("%0" + hdDtMap.getInt("DT_LEN") + "d", intTotalLen);
						// The %0Nd format pads but never cuts, so a value with more digits than
						// DT_LEN is written longer than the field.
						byteBuf.writeBytes(strTotalLen.getBytes());
						
					} else if("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) { //메세지 아이디랑 연관되어있다면...
						// The message key comes from the outgoing definition, not from cMap, so
						// the header names the message chosen by SEND_MSG_ID.
						String strMsgKeyVal = SocketUtility.padRight(dtAndValMap.getString("MSG_KEY_VAL"), hdDtMap.getInt("DT_LEN"), ' ');
						byteBuf.writeBytes(strMsgKeyVal.getBytes());
					
					} else { //나머지 필드들은 데이터가 있으면 해당 데이터를 셋팅해줌
						String strData = "";
						if(null != cMap.getString(hdDtMap.getString("DT_ID")) && !"".equals(cMap.getString(hdDtMap.getString("DT_ID")))) {
							strData = SocketUtility.padRight(cMap.getString(hdDtMap.getString("DT_ID")), hdDtMap.getInt("DT_LEN"), ' ');
						} else {
							strData = SocketUtility.padRight("", hdDtMap.getInt("DT_LEN"), ' ');
						}
						
						// Arrays.copyOf fixes the written size at exactly DT_LEN bytes whatever
						// padRight returned: longer text is cut and shorter text is filled with
						// zero bytes. The cut counts bytes, so a multibyte character can be split.
						byteBuf.writeBytes(Arrays.copyOf(strData.getBytes(), hdDtMap.getInt("DT_LEN")));
					}
				} else if("INT".equals(hdDtMap.getString("DT_TYPE")) || "SHORT".equals(hdDtMap.getString("DT_TYPE"))
						|| "DOUBLE".equals(hdDtMap.getString("DT_TYPE")) || "FLOAT".equals(hdDtMap.getString("DT_TYPE")) 
						|| "BYTE".equals(hdDtMap.getString("DT_TYPE")) || "BYTES".equals(hdDtMap.getString("DT_TYPE"))) {
					
					//바이트 버퍼이기 때문에 데이터 처리시 프로세스가 필요함... 현재는 이 타입의 헤더 필드를 기록하지 않음.
				}
			}
		}
	}
	
	
	public void bodyEncoder(ByteBuf byteBuf, CMap<String, Object> cMap, CMap<String, Object> msgBodyDtMap) { 
        // The field list is read from the definition under the SEND_MSG_ID key; when it is
        // missing, no body is written.
        List<CMap<String, Object>> dtList = (List<CMap<String, Object>>) msgBodyDtMap.get(cMap.getString("SEND_MSG_ID"));

        if(dtList != null) {
        	for(int i=0; i < dtList.size(); i++) {
				CMap<String, Object> dtMap = dtList.get(i);
				
				// ---------------------------------------- String 타입 전문 Encoder
				if("STRING".equals(dtMap.getString("VAL_TYPE")))
				{
					String strData = "";
					if(null != cMap.getString(dtMap.getString("VAL_ID")) && !"".equals(cMap.getString(dtMap.getString("VAL_ID")))) {
						
						strData = SocketUtility.padRight( cMap.getString(dtMap.getString("VAL_ID")), dtMap.getInt("VAL_LEN"), ' ');
					} else {
						strData = SocketUtility.padRight("", dtMap.getInt("VAL_LEN"), ' ');
					}
					
					// As with header strings, the output is forced to exactly VAL_LEN bytes.
					byteBuf.writeBytes(Arrays.copyOf(strData.getBytes(), dtMap.getInt("VAL_LEN")));
					
				} // ----------------------------------------  String 타입 전문 Encoder END 
				
				// ---------------------------------------- INT 타입 전문 Encoder
				else if("INT".equals(dtMap.getString("VAL_TYPE")))
				{ 
					// An absent value is written as zero so the field still takes its full width.
					// The same holds for every numeric type and BYTE below.
					int intData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getInt(dtMap.getString("VAL_ID"));
					
					byteBuf.writeInt(intData);
				} // ----------------------------------------  INT 타입 전문 Encoder END 
				
				// ----------------------------------------  SHORT 타입 전문 Encoder
				else if("SHORT".equals(dtMap.getString("VAL_TYPE")))
				{
					short shortData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getShort(dtMap.getString("VAL_ID"));
					
					byteBuf.writeShort(shortData);
				}  // ----------------------------------------  SHORT 타입 전문  Encoder END 
				
				// ----------------------------------------  DOUBLE 타입 전문 Encoder
				else if("DOUBLE".equals(dtMap.getString("VAL_TYPE")))
				{
					double doubleData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getDouble(dtMap.getString("VAL_ID"));
					
					byteBuf.writeDouble(doubleData);
				} // ----------------------------------------  DOUBLE 타입 전문 Encoder END 
				
				// ----------------------------------------  FLOAT 타입 전문 Encoder
				else if("FLOAT".equals(dtMap.getString("VAL_TYPE")))
				{
					float floatData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getFloat(dtMap.getString("VAL_ID"));
					
					byteBuf.writeFloat(floatData);
				} // ----------------------------------------  FLOAT 타입 전문 Encoder END
				
				// ----------------------------------------  LONG 타입 전문 Encoder
				else if("LONG".equals(dtMap.getString("VAL_TYPE")))
				{
					long longData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getLong(dtMap.getString("VAL_ID"));
					
					byteBuf.writeLong(longData);
				} // ----------------------------------------  LONG 타입 전문 Encoder END
				
				// ----------------------------------------  BYTE 타입 전문 Encoder
				else if("BYTE".equals(dtMap.getString("VAL_TYPE")))
				{
					byte byteData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getByte(dtMap.getString("VAL_ID"));
					
					byteBuf.writeByte(byteData);
				} // ----------------------------------------  BYTE 타입 전문 Encoder END
				
				
				// ----------------------------------------  BYTES 타입 전문 Encoder
				else if("BYTES".equals(dtMap.getString("VAL_TYPE")))
				{
					// BYTES 타입은 인코딩하지 않음
				} // ----------------------------------------  BYTES 타입 전문 Encoder END
				
				// ----------------------------------------  INT_LE 타입 전문 Encoder
				else if("INT_LE".equals(dtMap.getString("VAL_TYPE")))
				{
					int intData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getInt(dtMap.getString("VAL_ID"));
					
					byteBuf.writeIntLE(intData);
				} // ----------------------------------------  INT_LE 타입 전문 Encoder END
				
				// ----------------------------------------  SHORT_LE 타입 전문 Encoder
				else if("SHORT_LE".equals(dtMap.getString("VAL_TYPE")))
				{
					short shortData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getShort(dtMap.getString("VAL_ID"));
					
					byteBuf.writeShortLE(shortData);
				}  // ----------------------------------------  SHORT_LE 타입 전문  Encoder END 
				
				// ----------------------------------------  DOUBLE_LE 타입 전문 Encoder
				else if("DOUBLE_LE".equals(dtMap.getString("VAL_TYPE")))
				{
					double doubleData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getDouble(dtMap.getString("VAL_ID"));
					
					byteBuf.writeDoubleLE(doubleData);
				} // ----------------------------------------  DOUBLE_LE 타입 전문 Encoder END 
				
				// ----------------------------------------  FLOAT_LE 타입 전문 Encoder
				else if("FLOAT_LE".equals(dtMap.getString("VAL_TYPE")))
				{
					float floatData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getFloat(dtMap.getString("VAL_ID"));
					
					byteBuf.writeFloatLE(floatData);
				} // ----------------------------------------  FLOAT_LE 타입 전문 Encoder END
				
				// ----------------------------------------  LONG_LE 타입 전문 Encoder
				else if("LONG_LE".equals(dtMap.getString("VAL_TYPE")))
				{
					long longData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getLong(dtMap.getString("VAL_ID"));
					
					byteBuf.writeLongLE(longData);
				} // ----------------------------------------  LONG_LE 타입 전문 Encoder END
				
				// ---------------------------------------- VARIABLE_LENGTH 타입 전문 Encoder
				else if("VARIABLE_LENGTH".equals(dtMap.getString("VAL_TYPE")))
				{
			         // The stored array is written as is, with no length prefix. The
			         // VARIABLE_LENGTH decode in bodyDecoder takes all remaining bytes to read it
			         // back.
			         byteBuf.writeBytes(cMap.getBytes(dtMap.getString("VAL_ID")));
				} // ----------------------------------------  VARIABLE_LENGTH 타입 전문 Encoder END
        	}
        }
		 
	}


}
