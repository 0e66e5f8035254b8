/*
 * Builds the SQL text for the socket mapper: each method returns a fixed statement whose #{...}
 * placeholders MyBatis binds from the parameter map that the mapper method receives. Most queries
 * select one package's rows by PKG_ID and keep only USE_YN = 'Y'; the message-body list is
 * unfiltered, and the header and body detail queries select by HD_ID or MSG_ID. The last method
 * returns a procedural block that deletes, inserts or updates channel-status rows depending on
 * CHANNEL_STATUS and DEVICE_ID.
 */
package com.jalvitor.module.socket.dao;

import com.jalvitor.module.socket.utility.CMap;

public class MybatisQueryTibero {
	
	//PKG_ID에 묶인 Socket 정보 및 메세지 헤더 정보 전체 조회
	public String selectSocketList(CMap<String, Object> params) {
		// LEFT OUTER JOIN keeps every active socket even when its HD_ID matches no header;
		// HD_TYPE, MSG_CLASS, MAX_LENGTH and MIN_LENGTH then come back null.
		StringBuilder sql = new StringBuilder();
		sql.append(	"	SELECT\r\n"+
					"		A.PKG_ID\r\n"+
					"		, A.SK_ID\r\n"+
					"		, A.SK_GROUP\r\n"+
					"		, A.USE_YN\r\n"+
					"		, A.SK_CONN_TYPE\r\n"+
					"		, A.SK_TYPE\r\n"+
					"		, A.SK_CLIENT_TYPE\r\n"+
					"		, A.HD_ID\r\n"+
					"		, A.SK_PORT\r\n"+
					"		, A.SK_IP\r\n"+
					"		, A.SK_DELIMIT_TYPE\r\n"+
					"		, A.RELATION_VAL\r\n"+
					"		, A.SK_LOG\r\n"+
					"		, B.HD_TYPE\r\n"+
					"		, B.MSG_CLASS\r\n"+
					"		, B.MAX_LENGTH\r\n"+
					"		, B.MIN_LENGTH\r\n"+
					"	FROM (\r\n"+
					"		SELECT\r\n"+
					"			PKG_ID\r\n"+
					"			, SK_ID\r\n"+
					"			, SK_GROUP\r\n"+
					"			, USE_YN\r\n"+
					"			, SK_CONN_TYPE\r\n"+
					"			, SK_TYPE\r\n"+
					"			, SK_CLIENT_TYPE\r\n"+
					"			, HD_ID\r\n"+
					"			, SK_PORT\r\n"+
					"			, SK_IP\r\n"+
					"			, SK_DELIMIT_TYPE\r\n"+
					"			, RELATION_VAL\r\n"+
					"			, SK_LOG\r\n"+
					"		FROM TB_SK_PKG_SK\r\n"+
					"		WHERE PKG_ID = #{PKG_ID}\r\n"+
					"		AND USE_YN = 'Y'\r\n"+
					"	)A LEFT OUTER JOIN (\r\n"+
					"		SELECT\r\n"+
					"			HD_ID\r\n"+
					"			, HD_TYPE\r\n"+
					"			, MSG_CLASS\r\n"+
					"			, MAX_LENGTH\r\n"+
					"			, MIN_LENGTH\r\n"+
					"		FROM TB_SK_MSG_HD\r\n"+
					"	)B\r\n"+
					"	ON A.HD_ID = B.HD_ID"
					);
		return sql.toString();
	}
	
	
	//메세지 헤더 데이터 항목 정보 조회
	public String selectTbSkMsgHdDt(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// Rows come back sorted by DT_ORD, so a caller walking the list sees the header items in
		// that order.
		sql.append(	"	SELECT\r\n"+
					"		HD_ID\r\n"+
					"		, DT_ORD\r\n"+
					"		, DT_ID\r\n"+
					"		, DT_TYPE\r\n"+
					"		, DT_LEN\r\n"+
					"		, DT_NAME\r\n"+
					"		, DT_DESC\r\n"+
					"		, MSG_LEN_REL_YN\r\n"+
					"		, MSG_ID_REL_YN\r\n"+
					"		, DEFAULT_VALUE\r\n"+
					"	FROM TB_SK_MSG_HD_DT\r\n"+
					"	WHERE HD_ID = #{HD_ID}\r\n"+
					"	ORDER BY DT_ORD"
					);
		return sql.toString();
	}
	
	
	//메세지 바디 정보 전체 조회
	public String selectMsgBodyList(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// No PKG_ID filter: every message body is returned, sorted by MSG_KEY_VAL.
		sql.append(	"	SELECT\r\n"+
					"		MSG_ID\r\n"+
					"		, MSG_KEY_TYPE\r\n"+
					"		, MSG_KEY_VAL\r\n"+
					"		, MSG_DB_LOG_YN\r\n"+
					"		, MSG_DESC\r\n"+
					"		, MSG_KEY_VAL_DESC\r\n"+
					"		, MSG_KEY_LENGTH\r\n"+
					"		, MAX_WORK_SEC\r\n"+
					"	FROM TB_SK_MSG_BODY\r\n"+
					"	ORDER BY MSG_KEY_VAL"
					);
		return sql.toString();
	}
	
	
	//메세지 바디 데이터 조합 정보 및 항목 밸류 정보 조회
	public String selectTbSkMsgBodyDtAndVal(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// The comma join with A.MSG_DT_VAL_ID = B.VAL_ID is an inner join, so a body item whose
		// value id has no TB_SK_MSG_VAL row is left out of the result.
		sql.append(	"	SELECT\r\n"+
					"		A.MSG_ID\r\n"+
					"		, A.MSG_DT_ORD\r\n"+
					"		, A.MSG_DT_DESC\r\n"+
					"		, B.VAL_ID\r\n"+
					"		, B.VAL_TYPE\r\n"+
					"		, B.VAL_LEN\r\n"+
					"		, B.VAL_DESC\r\n"+
					"	FROM (\r\n"+
					"		SELECT\r\n"+
					"			MSG_ID\r\n"+
					"			, MSG_DT_ORD\r\n"+
					"			, MSG_DT_VAL_ID\r\n"+
					"			, MSG_DT_DESC\r\n"+
					"		FROM TB_SK_MSG_BODY_DT\r\n"+
					"		WHERE MSG_ID = #{MSG_ID}\r\n"+
					"	)A, (\r\n"+
					"		SELECT\r\n"+
					"			VAL_ID\r\n"+
					"			, VAL_TYPE\r\n"+
					"			, VAL_LEN\r\n"+
					"			, VAL_DESC\r\n"+
					"		FROM TB_SK_MSG_VAL\r\n"+
					"	)B\r\n"+
					"	WHERE A.MSG_DT_VAL_ID = B.VAL_ID\r\n"+
					"	ORDER BY MSG_ID, MSG_DT_ORD"
					);
		return sql.toString();
	}
	
	
	//PKG_ID의 Socket 수신 메세지 설정 및 메세지 키 정보 조회
	public String selectSkInList(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// LEFT JOIN keeps inbound rows whose IN_MSG_ID has no message body; their MSG_KEY_TYPE and
		// MSG_KEY_VAL are then null.
		sql.append(	"SELECT\r\n"+ 
					"	A.PKG_ID\r\n"+ 
					"	, A.SK_IN_SEQ\r\n"+ 
					"	, A.IN_SK_ID\r\n"+ 
					"	, A.IN_MSG_ID\r\n"+ 
					"	, B.MSG_KEY_TYPE\r\n"+ 
					"	, B.MSG_KEY_VAL\r\n"+ 
					"	, A.BZ_METHOD\r\n"+ 
					"	, A.IN_DESC\r\n"+ 
					"	, A.USE_YN\r\n"+ 
					"FROM (\r\n"+ 
					"	SELECT\r\n"+ 
					"		PKG_ID\r\n"+ 
					"		, SK_IN_SEQ\r\n"+ 
					"		, IN_SK_ID\r\n"+ 
					"		, IN_MSG_ID\r\n"+ 
					"		, BZ_METHOD\r\n"+ 
					"		, IN_DESC\r\n"+ 
					"		, USE_YN\r\n"+ 
					"	FROM TB_SK_PKG_SK_IN\r\n"+ 
					"	WHERE PKG_ID = #{PKG_ID}\r\n"+ 
					"	AND USE_YN = 'Y'\r\n"+ 
					")A LEFT JOIN (\r\n"+ 
					"	SELECT\r\n"+ 
					"		MSG_ID\r\n"+ 
					"		, MSG_KEY_TYPE\r\n"+ 
					"		, MSG_KEY_VAL\r\n"+ 
					"	FROM TB_SK_MSG_BODY\r\n"+ 
					")B\r\n"+ 
					"ON (A.IN_MSG_ID = B.MSG_ID)"
					);
		return sql.toString();
	}
	
	
	/**
	 * Outbound settings come straight from one table, with no join to the message body.
	 */
	public String selectSkOutList(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		sql.append(	"	SELECT\r\n"+
					"		PKG_ID\r\n"+
					"		, SK_OUT_SEQ\r\n"+
					"		, OUT_SK_ID\r\n"+
					"		, OUT_MSG_ID\r\n"+
					"		, OUT_DESC\r\n"+
					"		, USE_YN\r\n"+
					"	FROM TB_SK_PKG_SK_OUT\r\n"+
					"	WHERE PKG_ID = #{PKG_ID}\r\n"+
					"	AND USE_YN = 'Y'"
					);
		return sql.toString();
	}
	
	
	/**
	 * Active schedule rows of the package, each carrying BZ_METHOD, SCH_JOB and SCH_JOB_TYPE for
	 * its SCH_ID.
	 */
	public String selectListTbSkSch(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		sql.append(	"	SELECT\r\n"+
					"		PKG_ID\r\n"+
					"		, SCH_ID\r\n"+
					"		, BZ_METHOD\r\n"+
					"		, SCH_DESC\r\n"+
					"		, USE_YN\r\n"+
					"		, SCH_JOB\r\n"+
					"		, SCH_JOB_TYPE\r\n"+
					"	FROM TB_SK_PKG_SCH\r\n"+
					"	WHERE PKG_ID = #{PKG_ID}\r\n"+
					"	AND USE_YN = 'Y'"
					);
		return sql.toString();
	}
	
	//메세지 헤더 전체 길이 조회
	public String selectHdLen(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// Sums DT_LEN over the header's items: items of length 4, 2 and 10 give HD_LEN 16. With no
		// item rows the GROUP BY yields no row at all, not a zero.
		sql.append(	"	SELECT\r\n"+
					"		HD_ID\r\n"+
					"		, SUM(DT_LEN) AS HD_LEN\r\n"+
					"	FROM TB_SK_MSG_HD_DT\r\n"+
					"	WHERE HD_ID = #{HD_ID}\r\n"+
					"	GROUP BY HD_ID"
					);
		return sql.toString();
	}
	
	
	//메세지 바디 전체 길이 조회
	public String selectMsgLen(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// MSG_LEN adds VAL_LEN for each joined item, so two items pointing at values of length 8
		// and 12 give 20; items whose value id has no match add nothing, and a message with no
		// matching items returns no row.
		sql.append(	"	SELECT\r\n"+
					"		A.MSG_ID\r\n"+
					"		, SUM(VAL_LEN) AS MSG_LEN\r\n"+
					"	FROM (\r\n"+
					"		SELECT\r\n"+
					"			MSG_ID\r\n"+
					"			, MSG_DT_ORD\r\n"+
					"			, MSG_DT_VAL_ID\r\n"+
					"			, MSG_DT_DESC\r\n"+
					"		FROM TB_SK_MSG_BODY_DT\r\n"+
					"		WHERE MSG_ID = #{MSG_ID}\r\n"+
					"	)A, (\r\n"+
					"		SELECT\r\n"+
					"			VAL_ID\r\n"+
					"			, VAL_TYPE\r\n"+
					"			, VAL_LEN\r\n"+
					"			, VAL_DESC\r\n"+
					"		FROM TB_SK_MSG_VAL\r\n"+
					"	)B\r\n"+
					"	WHERE A.MSG_DT_VAL_ID = B.VAL_ID\r\n"+
					"	GROUP BY A.MSG_ID"
					);
		return sql.toString();
	}
	
	
	/**
	 * Active business rows of the package with SK_GROUP, BZ_TYPE, BZ_METHOD and SEC.
	 */
	public String selectListTbSkBz(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		sql.append(	"	SELECT\r\n"+
					"		PKG_ID\r\n"+
					"		, SK_GROUP\r\n"+
					"		, BZ_TYPE\r\n"+
					"		, USE_YN\r\n"+
					"		, BZ_METHOD\r\n"+
					"		, SEC\r\n"+
					"		, BZ_DESC\r\n"+
					"	FROM TB_SK_PKG_SK_BZ\r\n"+
					"	WHERE PKG_ID = #{PKG_ID}\r\n"+
					"	AND USE_YN = 'Y'"
					);
		return sql.toString();
	}
	
	//TB_SK_PKG_MQTT_TOPIC 
	public String selectListTbSkPkgMqttTopic(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		// Active MQTT topics of the package, each row pairing an SK_ID with a TOPIC.
		sql.append("	SELECT\r\n"+
						"		PKG_ID\r\n"+
						"		, SK_ID\r\n"+
						"		, TOPIC\r\n"+
						"		, USE_YN\r\n"+
						"	FROM TB_SK_PKG_MQTT_TOPIC\r\n"+
						"	WHERE PKG_ID = #{PKG_ID}\r\n"+
						"	AND USE_YN = 'Y'"
					);
		return sql.toString();
	}
	
	
	//CHANNEL_STATUS 값에 따라 채널 상태 삭제/등록/수정
	public String mergeTbSkChannelStatus(CMap<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		
		// Branches are tested in order, so a null CHANNEL_STATUS deletes every status row of
		// PKG_ID whatever the other values are; '0' deletes the row of STR_CHANNEL; '1' inserts a
		// new row when DEVICE_ID is null and otherwise updates that channel's DEVICE_ID and
		// UPD_DT. Any other status changes nothing. Example: CHANNEL_STATUS '1' with DEVICE_ID
		// null inserts a row stamped with SYSDATE and a null DEVICE_ID.
		sql.append( 	"DECLARE\r\n"+
						"	\r\n"+
						"BEGIN\r\n"+
						"	IF #{CHANNEL_STATUS} IS NULL THEN\r\n"+
						"		DELETE FROM TB_SK_CHANNEL_STATUS WHERE PKG_ID = #{PKG_ID};\r\n"+
						"	ELSIF #{CHANNEL_STATUS} = '0' THEN\r\n"+
						"		DELETE FROM TB_SK_CHANNEL_STATUS WHERE STR_CHANNEL = #{STR_CHANNEL};\r\n"+
						"	ELSIF #{DEVICE_ID} IS NULL AND #{CHANNEL_STATUS} = '1' THEN\r\n"+
						"		INSERT INTO TB_SK_CHANNEL_STATUS(PKG_ID, SK_ID, SK_GROUP, DEVICE_ID, STR_CHANNEL, CHANNEL_STATUS, REG_DT)VALUES(#{PKG_ID}, #{SK_ID}, #{SK_GROUP}, #{DEVICE_ID}, #{STR_CHANNEL}, #{CHANNEL_STATUS}, SYSDATE);\r\n"+
						"	ELSIF #{DEVICE_ID} IS NOT NULL AND #{CHANNEL_STATUS} = '1' THEN\r\n"+
						"		UPDATE TB_SK_CHANNEL_STATUS SET DEVICE_ID = #{DEVICE_ID}, UPD_DT = SYSDATE WHERE STR_CHANNEL = #{STR_CHANNEL};\r\n"+
						"	END IF;\r\n"+
						"END;"
					);

		return sql.toString();
	}
}
