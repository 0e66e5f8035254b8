/*
 * Implements SocketService by handing each filter map to SocketDao, and most methods return the
 * DAO rows unchanged. selectSocketList and selectMsgBodyList enrich each row: they fetch its
 * detail rows, store that list under a key equal to the row's own HD_ID or MSG_ID value, and merge
 * in a length row. Rows with no detail rows stay in the result without either addition.
 */
package com.jalvitor.module.socket.service.impl;

import com.jalvitor.module.socket.dao.SocketDao;
import com.jalvitor.module.socket.service.SocketService;
import com.jalvitor.module.socket.utility.CMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SocketServiceImpl implements SocketService {
    private static final Logger logger = LoggerFactory.getLogger(SocketServiceImpl.class);

    @Autowired
    SocketDao socketDao;

    @Override
    public List<CMap<String, Object>> selectSocketList(CMap<String, Object> cMap) {
        List<CMap<String, Object>> socketList = socketDao.selectSocketList(cMap);
        for (int i = 0; i < socketList.size(); i++) {
            CMap<String, Object> socketMap = socketList.get(i);
            List<CMap<String, Object>> selectTbSkMsgHdDtList = socketDao.selectTbSkMsgHdDt(socketMap);
            // A row without header detail rows is kept but gets neither the detail list nor the
            // length columns.
            if (0 == selectTbSkMsgHdDtList.size()) {
                continue;
            }
            // The key is the HD_ID value itself, so a row with HD_ID "H1" gains an entry "H1"
            // mapping to its detail list; a missing HD_ID makes the key null, which
            // ConcurrentHashMap rejects with NullPointerException.
            socketMap.put(socketMap.getString("HD_ID"), selectTbSkMsgHdDtList);
            // Columns of the length row are copied into the socket row, overwriting any keys with
            // the same name.
            socketMap.putAll(socketDao.selectHdLen(socketMap));
        }
        return socketList;
    }

    @Override
    public List<CMap<String, Object>> selectMsgBodyList(CMap<String, Object> cMap) {
        List<CMap<String, Object>> msgBodyList = socketDao.selectMsgBodyList(cMap);
        for (int i = 0; i < msgBodyList.size(); i++) {
            CMap<String, Object> msgBodyMap = msgBodyList.get(i);
            List<CMap<String, Object>> selectTbSkMsgBodyDtAndValList = socketDao.selectTbSkMsgBodyDtAndVal(msgBodyMap);
            if (0 == selectTbSkMsgBodyDtAndValList.size()) {
                continue;
            }
            msgBodyMap.put(msgBodyMap.getString("MSG_ID"), selectTbSkMsgBodyDtAndValList);
            CMap<String, Object> msgLenMap = socketDao.selectMsgLen(msgBodyMap);
            // With no length row, MSG_LEN is set to 0 so later readers always find the key on
            // enriched rows.
            if (null == msgLenMap) {
                msgBodyMap.put("MSG_LEN", 0);
            } else {
                msgBodyMap.putAll(msgLenMap);
            }
        }
        return msgBodyList;
    }

    @Override
    public List<CMap<String, Object>> selectSkInList(CMap<String, Object> cMap) {
        List<CMap<String, Object>> skInList = socketDao.selectSkInList(cMap);
        return skInList;
    }

    @Override
    public List<CMap<String, Object>> selectSkOutList(CMap<String, Object> cMap) {
        List<CMap<String, Object>> skOutList = socketDao.selectSkOutList(cMap);
        return skOutList;
    }

    @Override
    public List<CMap<String, Object>> selectListTbSkSch(CMap<String, Object> cMap) {
        List<CMap<String, Object>> skSchList = socketDao.selectListTbSkSch(cMap);
        return skSchList;
    }

    @Override
    public List<CMap<String, Object>> selectListTbSkBz(CMap<String, Object> cMap) {
        List<CMap<String, Object>> skBzList = socketDao.selectListTbSkBz(cMap);
        return skBzList;
    }

    @Override
    public List<CMap<String, Object>> selectListTbSkPkgMqttTopic(CMap<String, Object> cMap) {
        List<CMap<String, Object>> skMqttTopicList = socketDao.selectListTbSkPkgMqttTopic(cMap);
        return skMqttTopicList;
    }

    @Override
    public void mergeTbSkChannelStatus(CMap<String, Object> cMap) {
        socketDao.mergeTbSkChannelStatus(cMap);
    }
}
