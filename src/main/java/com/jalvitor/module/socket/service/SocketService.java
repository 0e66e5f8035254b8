/*
 * Declares lookups that take a filter map and return rows as CMap lists, plus one merge that
 * writes a channel's status.
 */
package com.jalvitor.module.socket.service;

import com.jalvitor.module.socket.utility.CMap;

import java.util.List;

public interface SocketService {
    List<CMap<String, Object>> selectSocketList(CMap<String, Object> cMap);
    List<CMap<String, Object>> selectMsgBodyList(CMap<String, Object> cMap);
    List<CMap<String, Object>> selectSkInList(CMap<String, Object> cMap);
    List<CMap<String, Object>> selectSkOutList(CMap<String, Object> cMap);
    List<CMap<String, Object>> selectListTbSkSch(CMap<String, Object> cMap);
    List<CMap<String, Object>> selectListTbSkBz(CMap<String, Object> cMap);
    List<CMap<String, Object>> selectListTbSkPkgMqttTopic(CMap<String, Object> cMap);
    /**
     * Returns nothing; the implementation passes the map straight to the DAO.
     */
    void mergeTbSkChannelStatus(CMap<String, Object> cMap);

}
