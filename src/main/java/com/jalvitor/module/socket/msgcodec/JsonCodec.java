/*
 * Converts between JSON socket messages and CMap field maps, driven by configuration tables rather
 * than fixed message classes. On receipt, reciveMessageConsystencyCheck tests that the readable
 * bytes parse as a JSON object. reciveMessageDecoder then reads the header fields listed in the
 * socket's header definitions and uses the header marked as the message key to pick a row of
 * ProtocolMain.skInList and so a message ID. It then reads the body fields defined for that ID in
 * ProtocolMain.msgBodyList. On send, reciveMessageEncoder looks up the body definition by
 * SEND_MSG_ID, merges header and body values into one JSON object and appends the configured
 * delimiter; the per-socket settings are read once in the constructor, and the two ProtocolMain
 * lists are only read here.
 */
package com.jalvitor.module.socket.msgcodec;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonCodec implements CodecIF {
    private static final Logger logger = LoggerFactory.getLogger(JsonCodec.class);
    /**
     * Kept after construction because reciveMessageEncoder reads SK_DELIMIT_TYPE from it on every
     * send instead of caching it.
     */
    private CMap<String,Object> skMap;
    /**
     * Compared with IN_SK_ID in getSkInMap; rows for this ID are always tried before rows for
     * skGroup.
     */
    private String skId;
    private String skIp;
    private int skPort;
    private int intMaxLength;
    private int intMinLength;
    /**
     * Only the exact value "Y" turns on the body-definition log line in bodyDecoder.
     */
    private String skLog;
    private String skGroup;
    /**
     * Header field definitions, each read for DT_ID, DT_TYPE and MSG_ID_REL_YN; the same list, in
     * the same order, drives both headerDecoder and headerEncoder.
     */
    private List<CMap<String,Object>> hdIdMapList;

    public JsonCodec(CMap<String,Object> skMap) {
        this.skMap = skMap;
        skId = skMap.getString("SK_ID");
        skIp = skMap.getString("SK_IP");
        skPort = skMap.getInt("SK_PORT");
        intMaxLength = skMap.getInt("MAX_LENGTH");
        intMinLength = skMap.getInt("MIN_LENGTH");
        skLog = skMap.getString("SK_LOG");
        skGroup = skMap.getString("SK_GROUP");
        // Two-step lookup: the HD_ID setting holds the name of another skMap entry, and that entry
        // holds the header definition list. If it is absent the list is null, so headerDecoder
        // throws into reciveMessageDecoder's catch and headerEncoder returns an empty map.
        hdIdMapList = (List<CMap<String, Object>>) skMap.get(skMap.getString("HD_ID"));
    }

    @Override
    public boolean reciveMessageConsystencyCheck(ByteBuf in) {
        ByteBuf consystencyBuf = null;
        try {
            // The check parses a copy so the reader index of in is left untouched for
            // reciveMessageDecoder; the copy is released on success and on failure.
            consystencyBuf = in.copy();
            byte[] consystencyBytes = new byte[consystencyBuf.readableBytes()];
            consystencyBuf.readBytes(consystencyBytes);

            // Only parse success matters and the parsed object is discarded; bytes become text
            // with the platform default charset, as in reciveMessageDecoder.
            new JSONObject(new String(consystencyBytes));
            consystencyBuf.release();
            return true;
        } catch (Exception e) {
            SocketUtility.exceptionLogger(logger, "LengthCodec reciveMessageConsystencyCheck::", e);
            // On a parse failure the original buffer is drained so the bad bytes are logged and
            // not offered again.
            if (null != consystencyBuf) consystencyBuf.release();
            byte[] errorData = new byte[in.readableBytes()];
            in.readBytes(errorData);
            logger.info("ERROR DATA:: " + new String(errorData));
            return false;
        }
    }

    @Override
    public CMap<String,Object> reciveMessageDecoder(ByteBuf in) {
        CMap<String,Object> cMap = new CMap<>();
        try {
            // All readable bytes are consumed and treated as one JSON object.
            byte[] consystencyBytes = new byte[in.readableBytes()];
            in.readBytes(consystencyBytes);

            JSONObject json = new JSONObject(new String(consystencyBytes));
            // Order matters: headerDecoder stores the message-key value under MSG_ID_REL, which
            // bodyDecoder needs to find the SK_IN row and MSG_ID before it can know which body
            // fields to read.
            headerDecoder(cMap, json);              //헤더 파싱
            bodyDecoder(cMap, json);                //바디 파싱
        } catch (Exception e) {
            // Reached when parsing fails or when bodyDecoder throws because no SK_IN row fits; the
            // map is still returned, holding any fields already set.
            SocketUtility.exceptionLogger(logger,"LengthCodec reciveMessageParser::",e);
            byte[] errorData = new byte[in.readableBytes()];
            in.readBytes(errorData); //READ하지 않은 데이터 있으면 channelRead에서 자동으로 release 해줌
            logger.info("ERROR DATA:: " + new String(errorData));
        }
        // Returned in every case and never null, so callers see a failure only as missing fields.
        return cMap;
    }

    @Override
    public ByteBuf reciveMessageEncoder(CMap<String,Object> cMap) {
        try {
            ByteBuf byteBuf = Unpooled.buffer();

            // Finds the msgBodyList row whose MSG_ID equals SEND_MSG_ID; it supplies both the
            // header key value and the body field list. If none matches it is null, bodyEncoder
            // then throws, and this method returns null.
            CMap<String,Object> msgBodyDtMap = getMsgBodyDtMap(cMap);

            Map<String,Object> sendMap = new HashMap<>();

            // Header values go in first and body values second, so a body field with the same name
            // as a header field replaces it in the JSON.
            sendMap.putAll(headerEncoder(cMap, msgBodyDtMap));
            sendMap.putAll(bodyEncoder(cMap, msgBodyDtMap));

            JSONObject sendJsonObject = new JSONObject(sendMap);
            // String.getBytes uses the platform default charset; no length prefix is written, and
            // the JSON is followed only by the optional delimiter below.
            byteBuf.writeBytes(sendJsonObject.toString().getBytes());
            
            //구분자 정보 확인
            String skDelimitType = skMap.getString("SK_DELIMIT_TYPE");
            // With no SK_DELIMIT_TYPE setting, nothing is written after the JSON.
            if(null != skDelimitType) {
                if ("NULL".equals(skDelimitType) || "0x00".equals(skDelimitType))
                    byteBuf.writeByte(0x00);                                //NULL 또는 0x00 체크
                else if ("LINE".equals(skDelimitType)) {
                    //LINE 구분자는 0x01, 0x02 두 바이트로 처리
                    byteBuf.writeByte(0x01);
                    byteBuf.writeByte(0x02);
                } else {
                    // A value Integer.decode rejects, such as a word, raises NumberFormatException
                    // and falls to the text branch; a number beyond one byte keeps only its low
                    // eight bits, so "256" writes 0.
                    try {
                        // Integer.decode accepts decimal, 0x, # and leading-zero octal forms and
                        // the low byte is written, for example "0x0A" becomes 10 and "0xFF" 255.
                        byte bt = Integer.decode(skDelimitType).byteValue();
                        byteBuf.writeByte(bt);
                    } catch (Exception eb) {
                        //byte로 변경 불가능할 경우 문자열로 취급
                        byte[] byteDelimit = skDelimitType.getBytes();
                        // The delimiter text itself is written with the default charset.
                        byteBuf.writeBytes(byteDelimit, 0, byteDelimit.length);
                    }
                }
            }
            return byteBuf;
        } catch (Exception e) {
            SocketUtility.exceptionLogger(logger, "", e);
            // Null signals that nothing was produced; the partly written buffer is not returned.
            return null;
        }
    }

    /**
     * Reads each configured header field from the JSON by its DT_TYPE and stores it in cMap under
     * its DT_ID. Each field has its own try, so a missing or mistyped field is logged and skipped
     * while the rest are still read, and a DT_TYPE not listed here is ignored. With MSG_ID_REL_YN
     * "Y" the value is also stored as MSG_ID_REL; its Java type decides which MSG_KEY_TYPE it can
     * match in getSkInMap, and if several fields are marked, the last one read wins.
     */
    public void headerDecoder(CMap<String,Object> cMap, JSONObject json) {
        for(CMap<String,Object> hdIdMap : hdIdMapList) {
            if ("STRING".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    String strData = json.getString(hdIdMap.getString("DT_ID"));
                    cMap.put(hdIdMap.getString("DT_ID"), strData);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", strData);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder String 변환 에러 ::" + e);
                }
            } else if ("LONG".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    long longData = json.getLong(hdIdMap.getString("DT_ID"));
                    cMap.put(hdIdMap.getString("DT_ID"), longData);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", longData);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder long 변환 에러 ::" + e);
                }
            } else if ("INT".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    int intData = json.getInt(hdIdMap.getString("DT_ID"));
                    cMap.put(hdIdMap.getString("DT_ID"), intData);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", intData);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder int 변환 에러 ::" + e);
                }
            } else if ("SHORT".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    // The cast narrows the int, so values outside the short range wrap: 70000
                    // becomes 4464 (70000 minus 65536).
                    short shortData = (short) json.getInt(hdIdMap.getString("DT_ID"));
                    cMap.put(hdIdMap.getString("DT_ID"), shortData);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", shortData);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder short 변환 에러 ::" + e);
                }
            } else if ("DOUBLE".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    double doubleData = json.getDouble(hdIdMap.getString("DT_ID"));
                    cMap.put(hdIdMap.getString("DT_ID"), doubleData);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", doubleData);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder double 변환 에러 ::" + e);
                }
            } else if ("FLOAT".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    // Read as a double and then narrowed, so digits beyond float precision are
                    // lost.
                    float floatData = (float) json.getDouble(hdIdMap.getString("DT_ID"));
                    cMap.put(hdIdMap.getString("DT_ID"), floatData);
                    if ("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", floatData);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder float 변환 에러 ::" + e);
                }
            } else if ("JSON_ARRAY".equals(hdIdMap.getString("DT_TYPE"))) {
                try {
                    // The field is read as text and that text is parsed into a JSONArray; text
                    // that is not an array fails and the field is skipped. A JSONArray stored as
                    // MSG_ID_REL matches none of the typed branches in getSkInMap.
                    JSONArray jsonArray = new JSONArray(json.getString(hdIdMap.getString("DT_ID")));
                    cMap.put(hdIdMap.getString("DT_ID"), jsonArray);
                    if("Y".equals(hdIdMap.getString("MSG_ID_REL_YN")))
                        cMap.put("MSG_ID_REL", jsonArray);
                } catch (Exception e) {
                    logger.info("JsonCodec headerDecoder float 변환 에러 ::" + e);
                }
            }
        }
    }

    /**
     * Finds the SK_IN row and message ID, then reads the body fields defined for that ID from the
     * JSON into cMap by VAL_ID and VAL_TYPE, with the same per-field try and conversions as
     * headerDecoder. It throws out to reciveMessageDecoder only when getSkInMap finds no row.
     */
    public void bodyDecoder(CMap<String,Object> cMap, JSONObject json) throws Exception {
        // MSG_ID 획득
        CMap<String,Object> skInMap = getSkInMap(cMap);
        if (null != skInMap)
            cMap.put("SK_IN_MAP", skInMap);

        List<CMap<String,Object>> msgBodyDtList = getMsgBodyDtList(cMap);
        if (null != skLog && "Y".equals(skLog)) {
            logger.info(skId + ":" + skIp + "::" + skPort + " msgBodyDtList:: " + msgBodyDtList);
        }

        // With no body definition for MSG_ID, which includes a fallback SK_IN match that set no
        // MSG_ID, cMap keeps only the header fields and SK_IN_MAP.
        if (null == msgBodyDtList)
            return;

        for(CMap<String,Object> msgBodyDtMap : msgBodyDtList) {

            if ("STRING".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    String strData = json.getString(msgBodyDtMap.getString("VAL_ID"));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), strData);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder String 변환 에러 ::" + e);
                }
            } else if ("LONG".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    long longData = json.getLong(msgBodyDtMap.getString("VAL_ID"));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), longData);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder long 변환 에러 ::" + e);
                }
            } else if ("INT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    int intData = json.getInt(msgBodyDtMap.getString("VAL_ID"));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), intData);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder int 변환 에러 ::" + e);
                }
            } else if ("SHORT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    short shortData = (short) json.getInt(msgBodyDtMap.getString("VAL_ID"));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), shortData);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder short 변환 에러 ::" + e);
                }
            } else if ("DOUBLE".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    double doubleData = json.getDouble(msgBodyDtMap.getString("VAL_ID"));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), doubleData);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder double 변환 에러 ::" + e);
                }
            } else if ("FLOAT".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    float floatData = (float) json.getDouble(msgBodyDtMap.getString("VAL_ID"));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), floatData);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder float 변환 에러 ::" + e);
                }
            } else if ("JSON_ARRAY".equals(msgBodyDtMap.getString("VAL_TYPE"))) {
                try {
                    JSONArray jsonArray = new JSONArray(json.getString(msgBodyDtMap.getString("VAL_ID")));
                    cMap.put(msgBodyDtMap.getString("VAL_ID"), jsonArray);
                } catch (Exception e) {
                    logger.info("JsonCodec bodyDecoder float 변환 에러 ::" + e);
                }
            }

        }

    }

    // SK_IN 정보 조회: 소켓 ID, 소켓 그룹 순으로 메시지 키를 비교하고, 없으면 IN_MSG_ID가 없는 기본 항목을 사용
    private CMap<String, Object> getSkInMap(CMap<String,Object> cMap) throws Exception {
        CMap<String,Object> returnMap = null;
        // First pass covers rows for this socket's own ID. A row counts only if its MSG_KEY_TYPE
        // agrees with the Java type of MSG_ID_REL, with each _LE variant accepted beside its plain
        // numeric type, and its MSG_KEY_VAL equals the key. The first such row wins and its
        // IN_MSG_ID becomes MSG_ID; for example, an Integer key 101 matches a row typed INT or
        // INT_LE with value 101.
        for(CMap<String,Object> skInMap : ProtocolMain.skInList) {
            if (null != skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skId)) {
                if (cMap.get("MSG_ID_REL") instanceof String
                        && "STRING".equals(skInMap.getString("MSG_KEY_TYPE"))) {
                    if (cMap.getString("MSG_ID_REL").equals(skInMap.getString("MSG_KEY_VAL"))) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Integer
                        && (("INT".equals(skInMap.getString("MSG_KEY_TYPE")) || "INT_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                    if (cMap.getInt("MSG_ID_REL") == skInMap.getInt("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Short
                        && (("SHORT".equals(skInMap.getString("MSG_KEY_TYPE")) || "SHORT_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                    if (cMap.getShort("MSG_ID_REL") == skInMap.getShort("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Double
                        && (("DOUBLE".equals(skInMap.getString("MSG_KEY_TYPE")) || "DOUBLE_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                    // Compared with ==, so only an exact numeric match counts, with no tolerance.
                    if (cMap.getDouble("MSG_ID_REL") == skInMap.getDouble("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Float
                        && (("FLOAT".equals(skInMap.getString("MSG_KEY_TYPE")) || "FLOAT_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                    if (cMap.getFloat("MSG_ID_REL") == skInMap.getFloat("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Long
                        && (("LONG".equals(skInMap.getString("MSG_KEY_TYPE")) || "LONG_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                    if (cMap.getLong("MSG_ID_REL") == skInMap.getLong("MSG_KEY_VAL")) {
                        cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                        returnMap = skInMap;
                        break;
                    }
                } else if (cMap.get("MSG_ID_REL") instanceof Byte || cMap.get("MSG_ID_REL") instanceof Byte[]) {
                    //Byte 타입 키는 미지원
                }
            }
        }

        if (null == returnMap) {
            // Second pass, run only when the first found nothing: the same typed match against
            // rows whose IN_SK_ID is the socket group.
            for(CMap<String,Object> skInMap: ProtocolMain.skInList) {
                if(null !=  skInMap.get("IN_SK_ID") && skInMap.getString("IN_SK_ID").equals(skGroup)) {
                    if (cMap.get("MSG_ID_REL") instanceof String
                            && "STRING".equals(skInMap.getString("MSG_KEY_TYPE"))) {
                        if (cMap.getString("MSG_ID_REL").equals(skInMap.getString("MSG_KEY_VAL"))) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Integer
                            && (("INT".equals(skInMap.getString("MSG_KEY_TYPE")) || "INT_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                        if (cMap.getInt("MSG_ID_REL") == skInMap.getInt("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Short
                            && (("SHORT".equals(skInMap.getString("MSG_KEY_TYPE")) || "SHORT_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                        if (cMap.getShort("MSG_ID_REL") == skInMap.getShort("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Double
                            && (("DOUBLE".equals(skInMap.getString("MSG_KEY_TYPE")) || "DOUBLE_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                        if (cMap.getDouble("MSG_ID_REL") == skInMap.getDouble("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Float
                            && (("FLOAT".equals(skInMap.getString("MSG_KEY_TYPE")) || "FLOAT_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                        if (cMap.getFloat("MSG_ID_REL") == skInMap.getFloat("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Long
                            && (("LONG".equals(skInMap.getString("MSG_KEY_TYPE")) || "LONG_LE".equals(skInMap.getString("MSG_KEY_TYPE"))))) {
                        if (cMap.getLong("MSG_ID_REL") == skInMap.getLong("MSG_KEY_VAL")) {
                            cMap.put("MSG_ID", skInMap.getString("IN_MSG_ID"));
                            returnMap = skInMap;
                            break;
                        }
                    } else if (cMap.get("MSG_ID_REL") instanceof Byte || cMap.get("MSG_ID_REL") instanceof Byte[]) {
                        //Byte 타입 키는 미지원
                    }
                }
            }
        }

        if(null == returnMap) {
            // Fallback pass: a row for this socket's ID with no IN_MSG_ID serves any key. There is
            // no break, so when several qualify the last in list order is used, and MSG_ID is not
            // set here.
            for(CMap<String,Object> skInMap : ProtocolMain.skInList) {
                if(null == skInMap.get("IN_SK_ID"))
                    continue;

                if (skInMap.getString("IN_SK_ID").equals(skId) && null == skInMap.get("IN_MSG_ID"))
                    returnMap = skInMap;
            }
        }

        if(null == returnMap) {
            // Same fallback for the group, tried only after the socket's own fallback found
            // nothing.
            for (CMap<String,Object> skInMap : ProtocolMain.skInList) {
                if(null ==  skInMap.get("IN_SK_ID"))
                    continue;

                if (skInMap.getString("IN_SK_ID").equals(skGroup) && null == skInMap.get("IN_MSG_ID"))
                    returnMap = skInMap;
            }
        }

        // Propagates through bodyDecoder to reciveMessageDecoder, where it is logged and the
        // partly filled map is returned.
        if(null == returnMap)
            throw new Exception("There is no content defined in the SK_IN table.");

        return returnMap;
    }

    /**
     * Scans msgBodyList for rows whose MSG_ID equals cMap's MSG_ID and returns the list stored in
     * that row under the MSG_ID value itself. There is no break, so the last matching row wins;
     * the result is null when none matches.
     */
    public List<CMap<String,Object>> getMsgBodyDtList(CMap<String,Object> cMap) {

        List<CMap<String,Object>>  msgBodyDtList= null;
        for(CMap<String,Object> msgBodyDtMap : ProtocolMain.msgBodyList) {
            // Without MSG_ID in cMap nothing matches.
            if (null != cMap.getString("MSG_ID") && cMap.getString("MSG_ID").equals(msgBodyDtMap.getString("MSG_ID"))) {
                msgBodyDtList = (List<CMap<String,Object>>) msgBodyDtMap.get(cMap.getString("MSG_ID"));
            }
        }
        return msgBodyDtList;
    }

    /**
     * Linear scan that returns the first msgBodyList row whose MSG_ID equals SEND_MSG_ID, or null.
     * A row with no MSG_ID throws here, because equals is called on its value.
     */
    public CMap<String, Object> getMsgBodyDtMap(CMap<String,Object> cMap) {
        CMap<String,Object> msgBodyDtAndValMap = null;

        for(int i=0;i<ProtocolMain.msgBodyList.size();i++) {
            CMap<String,Object> msgBodyMap = ProtocolMain.msgBodyList.get(i);
            if(msgBodyMap.getString("MSG_ID").equals(cMap.getString("SEND_MSG_ID"))) {
                msgBodyDtAndValMap = msgBodyMap;
                break;
            }

        }
        return msgBodyDtAndValMap;
    }

    /**
     * Builds the outgoing header values in hdIdMapList order. A field marked MSG_ID_REL_YN "Y"
     * takes its value from the body row's MSG_KEY_VAL, so the sent key comes from the definition
     * of the message being sent. Other fields come from cMap under their DT_ID, converted to
     * DT_TYPE.
     */
    public Map<String, Object> headerEncoder(CMap<String,Object> cMap, CMap<String,Object> dtAndValMap) {
        Map<String,Object> sendDataMap = new HashMap<>();
        String strMsgKeyVal;

        // One try covers the whole loop, so the first failure, such as a null body row with a
        // marked field, stops the loop and the headers built so far are returned.
        try {
            for(CMap<String,Object> hdDtMap : hdIdMapList) {
                if ("STRING".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        //값이 NULL일 경우에도 NULL값을 인정한다.
                        strMsgKeyVal = dtAndValMap.getString("MSG_KEY_VAL");
                        sendDataMap.put(hdDtMap.getString("DT_ID"), strMsgKeyVal);
                    } else {
                        sendDataMap.put(hdDtMap.getString("DT_ID"), cMap.getString(hdDtMap.getString("DT_ID")));
                    }
                } else if ("LONG".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        long longMsgKeyVal = dtAndValMap.getLong("MSG_KEY_VAL");
                        sendDataMap.put(hdDtMap.getString("DT_ID"), longMsgKeyVal);
                    } else {
                        sendDataMap.put(hdDtMap.getString("DT_ID"), cMap.getLong(hdDtMap.getString("DT_ID")));
                    }
                } else if ("INT".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        int intMsgKeyVal = dtAndValMap.getInt("MSG_KEY_VAL");
                        sendDataMap.put(hdDtMap.getString("DT_ID"), intMsgKeyVal);
                    } else {
                        sendDataMap.put(hdDtMap.getString("DT_ID"), cMap.getInt(hdDtMap.getString("DT_ID")));
                    }
                } else if ("SHORT".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        short shortMsgKeyVal = dtAndValMap.getShort("MSG_KEY_VAL");
                        sendDataMap.put(hdDtMap.getString("DT_ID"), shortMsgKeyVal);
                    } else {
                        sendDataMap.put(hdDtMap.getString("DT_ID"), cMap.getShort(hdDtMap.getString("DT_ID")));
                    }
                } else if ("DOUBLE".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        double doubleMsgKeyVal = dtAndValMap.getDouble("MSG_KEY_VAL");
                        sendDataMap.put(hdDtMap.getString("DT_ID"), doubleMsgKeyVal);
                    } else {
                        sendDataMap.put(hdDtMap.getString("DT_ID"), cMap.getDouble(hdDtMap.getString("DT_ID")));
                    }
                } else if ("FLOAT".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        float floatMsgKeyVal = dtAndValMap.getFloat("MSG_KEY_VAL");
                        sendDataMap.put(hdDtMap.getString("DT_ID"), floatMsgKeyVal);
                    } else {
                        sendDataMap.put(hdDtMap.getString("DT_ID"), cMap.getFloat(hdDtMap.getString("DT_ID")));
                    }
                } else if ("JSON_ARRAY".equals(hdDtMap.getString("DT_TYPE"))) {
                    if ("Y".equals(hdDtMap.getString("MSG_ID_REL_YN"))) {
                        // The text is parsed into a JSONArray so that it is embedded in the JSON
                        // as an array, not as a quoted string.
                        JSONArray jsonArray = new JSONArray(dtAndValMap.getString("MSG_KEY_VAL"));
                        sendDataMap.put(hdDtMap.getString("DT_ID"), jsonArray);
                    } else {
                        JSONArray jsonArray = new JSONArray(cMap.getString(hdDtMap.getString("DT_ID")));
                        sendDataMap.put(hdDtMap.getString("DT_ID"), jsonArray);
                    }
                }
            }
        } catch (Exception e) {
            SocketUtility.exceptionLogger(logger,"JsonCodec headerEncoder::", e);
        }

        return sendDataMap;
    }

    /**
     * Looks up the body field list in the body row under the SEND_MSG_ID key and copies each field
     * from cMap, converted to its VAL_TYPE. An absent field is still put, with a null value, and
     * JSON_ARRAY values pass through unconverted. A null dtAndValMap is not caught here and throws
     * to reciveMessageEncoder; a missing list gives an empty map.
     */
    public Map<String, Object> bodyEncoder(CMap<String,Object> cMap, CMap<String,Object> dtAndValMap) {
        Map<String,Object> sendDataMap = new HashMap<>();

        List<CMap<String,Object>> dtList = (List<CMap<String,Object>>) dtAndValMap.get(cMap.getString("SEND_MSG_ID"));
        if(dtList != null) {
            for (CMap<String,Object> dtMap : dtList) {
                if ("STRING".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"), null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.getString(dtMap.getString("VAL_ID")) : null);
                } else if ("LONG".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"), null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.getLong(dtMap.getString("VAL_ID")) : null);
                } else if ("INT".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"),null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.getInt(dtMap.getString("VAL_ID")) : null);
                } else if ("SHORT".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"), null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.getShort(dtMap.getString("VAL_ID")) : null);
                } else if ("DOUBLE".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"), null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.getDouble(dtMap.getString("VAL_ID")) : null);
                } else if ("FLOAT".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"), null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.getFloat(dtMap.getString("VAL_ID")) : null);
                } else if ("JSON_ARRAY".equals(dtMap.getString("VAL_TYPE"))) {
                    sendDataMap.put(dtMap.getString("VAL_ID"), null != cMap.get(dtMap.getString("VAL_ID")) ? cMap.get(dtMap.getString("VAL_ID")) : null);
                }
            }
        }
        return sendDataMap;
    }
}
