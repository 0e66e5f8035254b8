/*
 * Frames messages whose header carries their own length, with header and body layouts taken from
 * configuration maps rather than fixed in code. On input, reciveMessageConsystencyCheck parses the
 * header from a copy to decide whether a whole frame has arrived. reciveMessageDecoder then reads
 * the header and body from the real buffer into one CMap. bodyDecoder needs headerDecoder to have
 * run first, because it picks the body layout from the MSG_ID_REL and NUM_LENGTH values the header
 * left in that map. On output, reciveMessageEncoder finds the layout by SEND_MSG_ID and writes the
 * header, the body and an optional delimiter. ProtocolMain.skInList and ProtocolMain.msgBodyList
 * are static lists shared with the rest of the program and are only read here.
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

/**
 * One instance serves one socket configuration. The same ordered hdIdMapList drives both header
 * decoding and header encoding, so field order in that list is the byte order on the wire.
 */
public class LengthCodec implements CodecIF {
    private static final Logger logger = LoggerFactory.getLogger(LengthCodec.class);
    /**
     * Kept for HD_LEN and SK_DELIMIT_TYPE, which are read on every encode and body skip rather
     * than cached in fields.
     */
    private CMap<String, Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    /**
     * Upper bound on the length a header may declare. A larger value is treated as a protocol
     * violation in the consistency check.
     */
    private int intMaxLength;
    private int intMinLength;
    /**
     * Only the exact value "Y" turns on logging of the body layout chosen for each decoded
     * message.
     */
    private String skLog;
    /**
     * Second IN_SK_ID value that getSkInMap searches when no entry is registered under skId
     * itself.
     */
    private String skGroup;
    /**
     * Ordered header field definitions, each with DT_ID, DT_TYPE, DT_LEN and the MSG_LEN_REL_YN /
     * MSG_ID_REL_YN markers.
     */
    private List<CMap<String, Object>> hdIdMapList;

    public LengthCodec(CMap<String, Object> skMap) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.intMaxLength = skMap.getInt("MAX_LENGTH");
        this.intMinLength = skMap.getInt("MIN_LENGTH");
        this.skLog = skMap.getString("SK_LOG");
        this.skGroup = skMap.getString("SK_GROUP");
        // The list is found indirectly: HD_ID names the skMap key that holds it, so HD_ID "H1"
        // reads skMap.get("H1"). If that key is absent, the list is null and both header loops
        // throw NullPointerException on size().
        this.hdIdMapList = (List) skMap.get(skMap.getString("HD_ID"));
    }

    @Override
    public boolean reciveMessageConsystencyCheck(ByteBuf in) {
        ByteBuf copyBuf = null;
        try {
            // copy() gives a separate buffer with its own reader index, so headerDecoder can
            // advance it freely. The copy has to be released on every path, which is why it is
            // released before each return and again in the catch.
            copyBuf = in.copy();
            int reciveLen = copyBuf.readableBytes();

            CMap<String, Object> cMap = new CMap<>();
            headerDecoder(cMap, copyBuf); // 헤더 정보 읽기
            // NUM_LENGTH is compared against every readable byte, header included. A declared
            // length within MAX_LENGTH and larger than what has arrived returns false, meaning the
            // frame is not complete yet and nothing is consumed.
            if (cMap.getInt("NUM_LENGTH") > reciveLen && this.intMaxLength >= cMap.getInt("NUM_LENGTH")) {
                copyBuf.release();
                return false;
            } else {
                // Reached when the declared length is at most what has arrived, or exceeds
                // MAX_LENGTH. Only the second case throws, so that it lands in the error path
                // below instead of returning true.
                if (this.intMaxLength < cMap.getInt("NUM_LENGTH")) {
                    logger.info("Violation of communication rules SK_ID:" + this.skId + "IP:PORT/ " + this.skIp + ":" + this.skPort);
                    throw new Exception("통신 전문 이상");
                }
                copyBuf.release();
                return true;
            }
        } catch (Exception e) {
            SocketUtility.exceptionLogger(logger, "LengthCodec reciveMessageConsystencyCheck::", e);
            // The null check covers an exception thrown by copy() itself, when no copy exists to
            // release.
            if (null != copyBuf) copyBuf.release();
        }

        // Runs only after an exception. Reading all readable bytes advances in's reader index past
        // them, so the faulty data is discarded rather than parsed again. It is logged using the
        // default charset.
        byte[] errorData = new byte[in.readableBytes()];
        in.readBytes(errorData);
        logger.info("ERROR DATA:: " + new String(errorData));
        return false;
    }

    @Override
    public CMap<String, Object> reciveMessageDecoder(ByteBuf in) {
        // The copy is taken before any read, so the logged error data shows the frame from its
        // start even when decoding failed partway. The finally block releases it on both paths.
        ByteBuf exceptionBuf = in.copy();
        CMap<String, Object> cMap = new CMap<>();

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

        return cMap;
    }

    @Override
    public ByteBuf reciveMessageEncoder(CMap<String, Object> cMap) {
        try {
            ByteBuf byteBuf = Unpooled.buffer();
            CMap<String, Object> msgBodyDtMap = this.getMsgBodyDtMap(cMap);

            // The length written into the header counts the header plus the body. For example,
            // HD_LEN 20 and MSG_LEN 80 give 100, while a missing MSG_LEN gives just 20. Delimiter
            // bytes added below are not counted.
            int intTotalLen = 0;
            if (null == msgBodyDtMap.get("MSG_LEN")) {
                intTotalLen = this.skMap.getInt("HD_LEN");
            } else {
                intTotalLen = this.skMap.getInt("HD_LEN") + msgBodyDtMap.getInt("MSG_LEN");
            }

            // Header then body order matters because both append to the same buffer in sequence.
            headerEncoder(byteBuf, cMap, intTotalLen, msgBodyDtMap);
            bodyEncoder(byteBuf, cMap, msgBodyDtMap);

            // A null SK_DELIMIT_TYPE writes no delimiter. "NULL" or "0x00" writes one zero byte,
            // "LINE" writes CR LF, and any other value is tried as a number first.
            String skDelimitType = this.skMap.getString("SK_DELIMIT_TYPE");

            if (null != skDelimitType) {
                if ("NULL".equals(skDelimitType) || "0x00".equals(skDelimitType)) {
                    byteBuf.writeByte(0x00);
                } else {
                    if ("LINE".equals(skDelimitType)) {
                        byteBuf.writeByte(0x0D);
                        byteBuf.writeByte(0x0A);
                    } else {
                        try {
                            // Integer.decode accepts decimal, 0x, # and leading-0 octal forms, and
                            // the low byte is written, so 0xFF writes 255. Other text throws and
                            // falls to the branch that writes the text itself.
                            byte bt = Integer.decode(skDelimitType).byteValue();
                            byteBuf.writeByte(bt);
                        } catch (Exception eb) {
                            // Non-numeric text is appended in full in the default charset, so a
                            // delimiter of "|" writes one byte and "END" writes three.
                            byte[] byteDelimit = skDelimitType.getBytes();
                            byteBuf.writeBytes(byteDelimit, 0, byteDelimit.length);
                        }
                    }
                }
            }

            return byteBuf;
        } catch (Exception e) {
            // Any failure while building the frame ends here and the method returns null.
            SocketUtility.exceptionLogger(logger, "", e);
        }
        return null;
    }

    /**
     * Reads header fields in list order, each advancing in's reader index by its width. INT and
     * FLOAT take 4 bytes, SHORT 2, DOUBLE and LONG 8, and STRING and BYTES take DT_LEN bytes. The
     * _LE variants read little-endian. A DT_TYPE with no branch consumes nothing. Only STRING,
     * INT, SHORT, INT_LE and SHORT_LE fields can set NUM_LENGTH, while every branch can set
     * MSG_ID_REL. If several fields are marked, the later one overwrites the earlier.
     */
    public void headerDecoder(CMap<String, Object> cMap, ByteBuf in) {
        for (int i = 0; i < hdIdMapList.size(); i++) {
            CMap<String, Object> hdIdMap = hdIdMapList.get(i);
            if ("STRING".equals(hdIdMap.getString("DT_TYPE"))) {
                byte[] dataByte = new byte[hdIdMap.getInt("DT_LEN")];
                in.readBytes(dataByte);
                // Bytes become text with the default charset, and the value is stored under the
                // field's DT_ID.
                String strData = new String(dataByte);
                cMap.put(hdIdMap.getString("DT_ID"), strData);

                if ("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) {
                    // A text length must be plain digits, so "000100" gives 100. Integer.parseInt
                    // does not trim, so " 100" or any non-digit throws NumberFormatException,
                    // which reaches the callers' catch blocks.
                    int intLen = Integer.parseInt(strData);
                    cMap.put("NUM_LENGTH", intLen);
                }

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", strData);
                }
            } else if ("INT".equals(hdIdMap.getString("DT_TYPE"))) {
                int intData = in.readInt();
                cMap.put(hdIdMap.getString("DT_ID"), intData);

                if ("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) {
                    cMap.put("NUM_LENGTH", intData);
                }

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", intData);
                }
            } else if ("SHORT".equals(hdIdMap.getString("DT_TYPE"))) {
                short shortData = in.readShort();
                cMap.put(hdIdMap.getString("DT_ID"), shortData);
                if ("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) {
                    // Here NUM_LENGTH is stored as a Short rather than an Integer, and MSG_ID_REL
                    // likewise, which decides which branch of getSkInMap can match it.
                    cMap.put("NUM_LENGTH", shortData);
                }

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", shortData);
                }
            } else if ("DOUBLE".equals(hdIdMap.getString("DT_TYPE"))) {
                double doubleData = in.readDouble();
                cMap.put(hdIdMap.getString("DT_ID"), doubleData);

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", doubleData);
                }
            } else if ("FLOAT".equals(hdIdMap.getString("DT_TYPE"))) {
                float floatData = in.readFloat();
                cMap.put(hdIdMap.getString("DT_ID"), floatData);
                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", floatData);
                }
            } else if ("LONG".equals(hdIdMap.getString("DT_TYPE"))) {
                long longData = in.readLong();
                cMap.put(hdIdMap.getString("DT_ID"), longData);
                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", longData);
                }
            } else if ("BYTE".equals(hdIdMap.getString("DT_TYPE"))) {
                // DT_LEN above 1 reads a byte array. A DT_LEN of 1 or less, including 0, reads
                // exactly one byte stored as a Byte.
                if (hdIdMap.getInt("DT_LEN") > 1) {
                    byte[] dataBytes = new byte[hdIdMap.getInt("DT_LEN")];
                    in.readBytes(dataBytes);
                    cMap.put(hdIdMap.getString("DT_ID"), dataBytes);

                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                        cMap.put("MSG_ID_REL", dataBytes);
                    }
                } else {
                    byte databyte = in.readByte();
                    cMap.put(hdIdMap.getString("DT_ID"), databyte);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                        cMap.put("MSG_ID_REL", databyte);
                    }
                }
            } else if ("BYTES".equals(hdIdMap.getString("DT_TYPE"))) {
                byte[] dataBytes = new byte[hdIdMap.getInt("DT_LEN")];
                in.readBytes(dataBytes);
                cMap.put(hdIdMap.getString("DT_ID"), dataBytes);
                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", dataBytes);
                }
            } else if ("INT_LE".equals(hdIdMap.getString("DT_TYPE"))) {
                int intData = in.readIntLE();
                cMap.put(hdIdMap.getString("DT_ID"), intData);

                if ("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) {
                    cMap.put("NUM_LENGTH", intData);
                }

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", intData);
                }
            } else if ("SHORT_LE".equals(hdIdMap.getString("DT_TYPE"))) {
                short shortData = in.readShortLE();
                cMap.put(hdIdMap.getString("DT_ID"), shortData);
                if ("Y".equals(hdIdMap.getString("MSG_LEN_REL_YN"))) {
                    cMap.put("NUM_LENGTH", shortData);
                }

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", shortData);
                }
            } else if ("DOUBLE_LE".equals(hdIdMap.getString("DT_TYPE"))) {
                double doubleData = in.readDoubleLE();
                cMap.put(hdIdMap.getString("DT_ID"), doubleData);

                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", doubleData);
                }
            } else if ("FLOAT_LE".equals(hdIdMap.getString("DT_TYPE"))) {
                float floatData = in.readFloatLE();
                cMap.put(hdIdMap.getString("DT_ID"), floatData);
                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", floatData);
                }
            } else if ("LONG_LE".equals(hdIdMap.getString("DT_TYPE"))) {
                long longData = in.readLongLE();
                cMap.put(hdIdMap.getString("DT_ID"), longData);
                if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN"))) {
                    cMap.put("MSG_ID_REL", longData);
                }
            }
        }

    }

    /**
     * getSkInMap must run before the layout lookup, because it writes MSG_ID into cMap as a side
     * effect. It throws when no SK_IN entry applies, and that exception propagates to
     * reciveMessageDecoder.
     */
    public void bodyDecoder(CMap<String, Object> cMap, ByteBuf in) throws Exception {
        CMap<String, Object> skInMap = this.getSkInMap(cMap);
        if (null != skInMap) {
            cMap.put("SK_IN_MAP", skInMap);
        }

        List<CMap<String, Object>> msgBodyDtList = this.getMsgBodyDtList(cMap);

        if (null != this.skLog && "Y".equals(this.skLog)) {
            logger.info(this.skId + ":" + this.skIp + "::" + this.skPort + " msgBodyDtList:: " + msgBodyDtList);
        }

        // No body definition for this MSG_ID means only the header is decoded; the body bytes of
        // the frame are skipped, so the next frame starts after them.
        if (null == msgBodyDtList) {
            // NUM_LENGTH includes the header, so the body size is NUM_LENGTH minus HD_LEN. For
            // example, NUM_LENGTH 100 and HD_LEN 20 skip 80 bytes.
            in.skipBytes(cMap.getInt("NUM_LENGTH") - this.skMap.getInt("HD_LEN"));
            return;
        }


        // Fields are read in layout order with the same widths as the header types. Any VAL_TYPE
        // without a branch, such as BYTE, consumes nothing. Only the listed fields are read, so
        // any bytes of the frame beyond them stay unread in in.
        for (CMap<String, Object> msgBodyDtMap : msgBodyDtList) {
            if ("STRING".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                byte[] dataByte = new byte[msgBodyDtMap.getInt("VAL_LEN")];
                in.readBytes(dataByte);
                String strData = new String(dataByte);
                cMap.put(msgBodyDtMap.getString("VAL_ID"), strData);

            } else if ("INT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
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
     * Makes up to four passes over skInList. The first matches the header key under this socket's
     * skId, the second under skGroup, the third takes a default entry without IN_MSG_ID under
     * skId, and the fourth does the same under skGroup. The keyed passes stop at the first match
     * and copy IN_MSG_ID into cMap as MSG_ID. An exception is thrown if all four passes find
     * nothing.
     */
    private CMap<String, Object> getSkInMap(CMap<String, Object> cMap) throws Exception {
        CMap<String, Object> returnMap = null;
        for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
            if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skId)) {
                // The Java type of the decoded MSG_ID_REL must agree with MSG_KEY_TYPE. Byte order
                // does not matter because the value is already decoded, so a value 7 read as
                // INT_LE matches an entry typed "INT" with MSG_KEY_VAL 7.
                if( cMap.get("MSG_ID_REL") instanceof String && "STRING".equals(skInMap.getString("MSG_KEY_TYPE"))) {
                    if (cMap.getString("MSG_ID_REL").equals(skInMap.getString("MSG_KEY_VAL"))) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Integer && ("INT".equals(skInMap.getString("MSG_KEY_TYPE")) || "INT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                    if (cMap.getInt("MSG_ID_REL") == skInMap.getInt("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Short && ("SHORT".equals(skInMap.getString("MSG_KEY_TYPE")) || "SHORT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                    if (cMap.getShort("MSG_ID_REL") == skInMap.getShort("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Double && ("DOUBLE".equals(skInMap.getString("MSG_KEY_TYPE")) || "DOUBLE_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                    if (cMap.getDouble("MSG_ID_REL") == skInMap.getDouble("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Float && ("FLOAT".equals(skInMap.getString("MSG_KEY_TYPE")) || "FLOAT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                    if (cMap.getFloat("MSG_ID_REL") == skInMap.getFloat("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Long && ("LONG".equals(skInMap.getString("MSG_KEY_TYPE")) || "LONG_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                    if (cMap.getLong("MSG_ID_REL") == skInMap.getLong("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Byte || cMap.get("MSG_ID_REL") instanceof Byte[]) {

                }
            }
        }

        if (null == returnMap) {
            for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
                if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skGroup)) {
                    if( cMap.get("MSG_ID_REL") instanceof String && "STRING".equals(skInMap.getString("MSG_KEY_TYPE"))) {
                        if (cMap.getString("MSG_ID_REL").equals(skInMap.getString("MSG_KEY_VAL"))) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Integer && ("INT".equals(skInMap.getString("MSG_KEY_TYPE")) || "INT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                        if (cMap.getInt("MSG_ID_REL") == skInMap.getInt("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Short && ("SHORT".equals(skInMap.getString("MSG_KEY_TYPE")) || "SHORT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                        if (cMap.getShort("MSG_ID_REL") == skInMap.getShort("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Double && ("DOUBLE".equals(skInMap.getString("MSG_KEY_TYPE")) || "DOUBLE_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                        if (cMap.getDouble("MSG_ID_REL") == skInMap.getDouble("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Float && ("FLOAT".equals(skInMap.getString("MSG_KEY_TYPE")) || "FLOAT_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                        if (cMap.getFloat("MSG_ID_REL") == skInMap.getFloat("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Long && ("LONG".equals(skInMap.getString("MSG_KEY_TYPE")) || "LONG_LE".equals(skInMap.getString("MSG_KEY_TYPE")))) {
                        if (cMap.getLong("MSG_ID_REL") == skInMap.getLong("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Byte || cMap.get("MSG_ID_REL") instanceof Byte[]) {

                    }
                }
            }
        }

        // These default passes do not break, so the last qualifying entry in skInList wins. They
        // set no MSG_ID, so the body layout is found only if a header field already stored a value
        // under DT_ID "MSG_ID". Otherwise the body is skipped.
        if (null == returnMap) {
            for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
                if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skId) && null == skInMap.get("IN_MSG_ID")) {
                    returnMap = skInMap;
                }
            }
        }

        if (null == returnMap) {
            for (CMap<String, Object> skInMap : ProtocolMain.skInList) {
                if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(this.skGroup) && null == skInMap.get("IN_MSG_ID")) {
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
     * Each msgBodyList entry stores its field list under a key equal to its own MSG_ID value, so
     * MSG_ID "A01" reads entry.get("A01"). There is no break, so the last matching entry wins. The
     * method returns null when MSG_ID is absent or unmatched.
     */
    public List<CMap<String, Object>> getMsgBodyDtList(CMap<String, Object> cMap) {
        List<CMap<String, Object>> msgBodyDtList = null;
        for (CMap<String, Object> msgBodyDtMap : ProtocolMain.msgBodyList) {
            if (null != cMap.getString("MSG_ID") && cMap.getString("MSG_ID").equals(msgBodyDtMap.getString("MSG_ID"))) {
                msgBodyDtList = (List<CMap<String, Object>>) msgBodyDtMap.get(cMap.getString("MSG_ID"));
            }
        }

        return msgBodyDtList;
    }

    /**
     * Returns the whole first matching entry rather than its list, since the encoder also needs
     * MSG_LEN, MSG_KEY_VAL and the list stored under the SEND_MSG_ID key.
     */
    public CMap<String, Object> getMsgBodyDtMap(CMap<String, Object> cMap) {
        CMap<String, Object> msgBodyDtAndValMap = null;
        for (int i = 0; i < ProtocolMain.msgBodyList.size(); i++) {
            CMap<String, Object> msgBodyMap = ProtocolMain.msgBodyList.get(i);
            if (msgBodyMap.getString("MSG_ID").equals(cMap.getString("SEND_MSG_ID"))) {
                msgBodyDtAndValMap = msgBodyMap;
                break;
            }
        }

        return msgBodyDtAndValMap;
    }

    /**
     * Walks the same hdIdMapList as headerDecoder so that outgoing headers mirror incoming ones.
     * Only STRING fields produce bytes, and a field of any other DT_TYPE writes nothing.
     */
    public void headerEncoder(ByteBuf byteBuf, CMap<String, Object> cMap, int intTotalLen, CMap<String, Object> msgBodyDtMap) {
        for (int i = 0; i < hdIdMapList.size(); i++) {
            CMap<String, Object> hdDtMap = hdIdMapList.get(i);
            if ("STRING".equals(hdDtMap.getString("DT_TYPE"))) {
                // The length marker is checked first, so a field marked for both length and key
                // receives the length. String.format never shortens, so 1234567 in a 6-wide field
                // writes 7 digits.
                if ("Y".equals(hdDtMap.getString("MSG_LEN_REL_YN"))) {
                    // The total length is zero-filled on the left to DT_LEN. For example, 100 in a
                    // 6-wide field becomes "000100".
                    String strTotalLen = String.format("%0" + hdDtMap.getInt("DT_LEN") + "d", intTotalLen);
                    byteBuf.writeBytes(strTotalLen.getBytes());
                } else if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                    // The key text comes from the layout entry's MSG_KEY_VAL rather than from
                    // cMap, so every message of one SEND_MSG_ID carries the same key.
                    String strMsgKeyVal = SocketUtility.padRight(msgBodyDtMap.getString("MSG_KEY_VAL"), hdDtMap.getInt("DT_LEN"), ' ');
                    byteBuf.writeBytes(strMsgKeyVal.getBytes());

                } else {
                    String strData = "";
                    // A missing or empty value still yields a padded field, so the field keeps its
                    // DT_LEN width.
                    if (null != cMap.getString(hdDtMap.getString("DT_ID")) && !"".equals(cMap.getString(hdDtMap.getString("DT_ID")))) {
                        strData = SocketUtility.padRight(cMap.getString(hdDtMap.getString("DT_ID")), hdDtMap.getInt("DT_LEN"), ' ');
                    } else {
                        strData = SocketUtility.padRight("", hdDtMap.getInt("DT_LEN"), ' ');
                    }
                    // Arrays.copyOf makes the field exactly DT_LEN bytes, cutting longer byte
                    // forms and filling shorter ones with zero bytes.
                    byteBuf.writeBytes(Arrays.copyOf(strData.getBytes(), hdDtMap.getInt("DT_LEN")));
                }
            } else if ("INT".equals(hdDtMap.getString("DT_TYPE")) || "SHORT".equals(hdDtMap.getString("DT_TYPE"))
                    || "DOUBLE".equals(hdDtMap.getString("DT_TYPE")) || "FLOAT".equals(hdDtMap.getString("DT_TYPE"))
                    || "BYTE".equals(hdDtMap.getString("DT_TYPE")) || "BYTES".equals(hdDtMap.getString("DT_TYPE"))) {

            }
        }
    }

    /**
     * Writes body fields in layout order. A missing layout list writes no body at all. A missing
     * numeric value writes zero at the field's full width, so a missing INT still takes 4 bytes.
     * BYTE and BYTES fields write nothing.
     */
    public void bodyEncoder(ByteBuf byteBuf, CMap<String, Object> cMap, CMap<String, Object> msgBodyDtMap) {
        List<CMap<String, Object>> dtList = (List<CMap<String, Object>>) msgBodyDtMap.get(cMap.getString("SEND_MSG_ID"));

        if (dtList != null) {
            for (int i = 0; i < dtList.size(); i++) {
                CMap<String, Object> dtMap = dtList.get(i);
                if ("STRING".equals(dtMap.getString("VAL_TYPE"))) {
                    String strData = null != cMap.getString(dtMap.getString("VAL_ID")) && !"".equals(cMap.getString(dtMap.getString("VAL_ID"))) ?
                            SocketUtility.padRight(cMap.getString(dtMap.getString("VAL_ID")), dtMap.getInt("VAL_LEN")
                                    , ' ') : SocketUtility.padRight("", dtMap.getInt("VAL_LEN")
                            , ' ');
                    // getBytes uses the default charset. VAL_LEN counts characters, so multi-byte
                    // text can take more bytes than VAL_LEN; only VAL_LEN bytes are written.
                    byteBuf.writeBytes(Arrays.copyOf(strData.getBytes(), dtMap.getInt("VAL_LEN")));
                } else if ("INT".equals(dtMap.getString("VAL_TYPE"))) {
                    int intData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getInt(dtMap.getString("VAL_ID"));
                    byteBuf.writeInt(intData);
                } else if ("SHORT".equals(dtMap.getString("VAL_TYPE"))) {
                    short shortData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getShort(dtMap.getString("VAL_ID"));
                    byteBuf.writeShort(shortData);
                } else if ("DOUBLE".equals(dtMap.getString("VAL_TYPE"))) {
                    double doubleData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getDouble(dtMap.getString("VAL_ID"));
                    byteBuf.writeDouble(doubleData);
                } else if ("FLOAT".equals(dtMap.getString("VAL_TYPE"))) {
                    float floatData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getFloat(dtMap.getString("VAL_ID"));
                    byteBuf.writeFloat(floatData);
                } else if ("LONG".equals(dtMap.getString("VAL_TYPE"))) {
                    long longData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getLong(dtMap.getString("VAL_ID"));
                    byteBuf.writeLong(longData);
                } else if ("BYTE".equals(dtMap.getString("VAL_TYPE")) || "BYTES".equals(dtMap.getString("VAL_TYPE"))) {

                } else if ("INT_LE".equals(dtMap.getString("VAL_TYPE"))) {
                    int intData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getInt(dtMap.getString("VAL_ID"));
                    byteBuf.writeIntLE(intData);
                } else if ("SHORT_LE".equals(dtMap.getString("VAL_TYPE"))) {
                    short shortData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getShort(dtMap.getString("VAL_ID"));
                    byteBuf.writeShortLE(shortData);
                } else if ("DOUBLE_LE".equals(dtMap.getString("VAL_TYPE"))) {
                    double doubleData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getDouble(dtMap.getString("VAL_ID"));
                    byteBuf.writeDoubleLE(doubleData);
                } else if ("FLOAT_LE".equals(dtMap.getString("VAL_TYPE"))) {
                    float floatData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getFloat(dtMap.getString("VAL_ID"));
                    byteBuf.writeFloatLE(floatData);
                } else if ("LONG_LE".equals(dtMap.getString("VAL_TYPE"))) {
                    long longData = null == cMap.get(dtMap.getString("VAL_ID")) ? 0 : cMap.getLong(dtMap.getString("VAL_ID"));
                    byteBuf.writeLongLE(longData);
                }
            }
        }
    }

}
