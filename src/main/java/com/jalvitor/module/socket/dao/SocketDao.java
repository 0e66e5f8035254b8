/*
 * Declares the MyBatis mapper whose statements are built by the same-named methods of
 * MybatisQueryTibero; each call passes its parameter map both to the provider and to the #{...}
 * binding. Queries returning many rows map to lists of CMap, and the single-row totals map to one
 * CMap.
 */
package com.jalvitor.module.socket.dao;

import com.jalvitor.module.socket.utility.CMap;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.SelectProvider;

@Mapper
public interface SocketDao {

	@SelectProvider(type=MybatisQueryTibero.class,method="selectSocketList")
	List<CMap<String, Object>> selectSocketList(CMap<String, Object> params);


	@SelectProvider(type=MybatisQueryTibero.class,method="selectTbSkMsgHdDt")
	List<CMap<String, Object>> selectTbSkMsgHdDt(CMap<String, Object> params);

	@SelectProvider(type=MybatisQueryTibero.class,method="selectMsgBodyList")
	List<CMap<String, Object>> selectMsgBodyList(CMap<String, Object> params);


	@SelectProvider(type=MybatisQueryTibero.class,method="selectTbSkMsgBodyDtAndVal")
	List<CMap<String, Object>> selectTbSkMsgBodyDtAndVal(CMap<String, Object> params);

	@SelectProvider(type=MybatisQueryTibero.class,method="selectSkInList")
	List<CMap<String, Object>> selectSkInList(CMap<String, Object> params);

	@SelectProvider(type=MybatisQueryTibero.class,method="selectSkOutList")
	List<CMap<String, Object>> selectSkOutList(CMap<String, Object> params);

	@SelectProvider(type=MybatisQueryTibero.class,method="selectListTbSkSch")
	List<CMap<String, Object>> selectListTbSkSch(CMap<String, Object> params);
	
	/**
	 * One row per HD_ID; when the header has no items the query returns no row and MyBatis returns
	 * null.
	 */
	@SelectProvider(type=MybatisQueryTibero.class,method="selectHdLen")
	CMap<String, Object> selectHdLen(CMap<String, Object> params);
	
	@SelectProvider(type=MybatisQueryTibero.class,method="selectMsgLen")
	CMap<String, Object> selectMsgLen(CMap<String, Object> params);
	
	@SelectProvider(type=MybatisQueryTibero.class,method="selectListTbSkBz")
	List<CMap<String, Object>> selectListTbSkBz(CMap<String, Object> params);
	
	@SelectProvider(type=MybatisQueryTibero.class,method="selectListTbSkPkgMqttTopic")
	List<CMap<String, Object>> selectListTbSkPkgMqttTopic(CMap<String, Object> params);
	
	/**
	 * Runs the conditional status block from the provider; the void return gives the caller no
	 * count of changed rows.
	 */
	@SelectProvider(type=MybatisQueryTibero.class,method="mergeTbSkChannelStatus")
	void mergeTbSkChannelStatus(CMap<String, Object> params);
}
