/*
 * Loads one package's socket configuration through SocketService into static lists, opens a
 * protocol handler for each socket row, and starts and stops the schedule around them. init runs
 * loadSocketData, then runAllSocket, then the schedule; unInit stops each stored handler and then
 * the schedule; reInit chains the two with a pause. Each socket row map also holds its handler:
 * runSocket puts the live handler under the key SOCKET and stopAllSocket finds it there, so rows
 * must be stopped before socketList is reloaded.
 */
package com.jalvitor.module.socket;

import com.jalvitor.module.schedule.SchduleCore;
import com.jalvitor.module.socket.protocol.ProtocolHandler;
import com.jalvitor.module.socket.protocol.mqtt.MqttClient;
import com.jalvitor.module.socket.protocol.tcp.TcpClient;
import com.jalvitor.module.socket.protocol.tcp.TcpServer;
import com.jalvitor.module.socket.protocol.udp.UdpClient;
import com.jalvitor.module.socket.protocol.udp.UdpServer;
import com.jalvitor.module.socket.protocol.websk.WebSocketClient;
import com.jalvitor.module.socket.protocol.websk.WebSocketServer;
import com.jalvitor.module.socket.service.SocketService;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProtocolMain {
	private static final Logger logger = LoggerFactory.getLogger(ProtocolMain.class);
	
	/**
	 * Static, so shared by every instance; it is the one list here wrapped for synchronized
	 * access, and loadSocketData does not replace it.
	 */
	public static List<CMap<String, Object>> channelList = Collections.synchronizedList(new ArrayList<CMap<String, Object>>());
	/**
	 * Replaced wholesale by loadSocketData on each load; its row maps also receive the running
	 * handler under SOCKET, so replacing the list drops the only reference held here to handlers
	 * not yet stopped.
	 */
	public static List<CMap<String, Object>> socketList = new ArrayList<CMap<String, Object>>();
	public static List<CMap<String, Object>> msgBodyList = new ArrayList<CMap<String, Object>>();

	public static List<CMap<String, Object>> skInList = new ArrayList<CMap<String, Object>>();
	public static List<CMap<String, Object>> skOutList = new ArrayList<CMap<String, Object>>();
	public static List<CMap<String, Object>> skSchList = new ArrayList<CMap<String, Object>>();
	public static List<CMap<String, Object>> skBzList = new ArrayList<CMap<String, Object>>();
	
	public static List<CMap<String, Object>> skMqttTopicList = new ArrayList<CMap<String, Object>>();
	
	@Autowired
	SocketService socketService;
	
	/**
	 * Map given to the last init, kept so that unInit and reInit reuse the same parameters for the
	 * schedule and the reload.
	 */
	public CMap<String, Object> cMap;
	
	
	/**
	 * Order matters: runAllSocket iterates socketList, so the load must finish first; an exception
	 * skips the remaining steps and is only logged, so the schedule does not start if loading
	 * fails.
	 */
	public void init(CMap<String, Object> cMap) {
		try {
			this.cMap = cMap;
			//DB에서 데이터 조회하여 다시 셋팅하기 위한 함수
			loadSocketData(cMap);
			//가져온 데이터를 가지고 Socket 연결시작
			runAllSocket();
			//스케쥴 시작
			SchduleCore schduleCore = SchduleCore.getInstance(cMap);
			schduleCore.run();
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger, "ProtocolMain init::", e);
		}
	}
	
	public void unInit() {
		try {
			stopAllSocket();
			
			//스케쥴 종료
			SchduleCore schduleCore = SchduleCore.getInstance(cMap);
			schduleCore.stop();
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger, "ProtocolMain unInit::", e);
		}
	}
	
	/**
	 * The five-second pause sits between stop and start; an interrupted sleep lands in the catch,
	 * and init is then skipped.
	 */
	public void reInit() {
		try {
			this.unInit();
			TimeUnit.SECONDS.sleep(5);
			this.init(cMap);
		}catch(Exception e) {
			SocketUtility.exceptionLogger(logger, "ProtocolMain reInit::", e);
		}
	}
	
	public void loadSocketData(CMap<String, Object> cMap) {
		{//TB_SK_CHANNEL_STATUS 테이블 정리
			socketService.mergeTbSkChannelStatus(cMap);
		}
		{//Socket 및 메세지 바디 조회
			// Each assignment swaps in a new list instead of clearing the old one, so the previous
			// rows and any handlers stored in them are no longer reachable through these fields.
			socketList = socketService.selectSocketList(cMap);
			msgBodyList = socketService.selectMsgBodyList(cMap);
		}
		{//Socket Action data 셋팅
			skInList = socketService.selectSkInList(cMap);
			skOutList = socketService.selectSkOutList(cMap);
			skSchList = socketService.selectListTbSkSch(cMap);
			skBzList = socketService.selectListTbSkBz(cMap);
			
			skMqttTopicList = socketService.selectListTbSkPkgMqttTopic(cMap);	
		}
		logger.info("socketList.size():: "+socketList.size());
		logger.info("msgBodyList.size():: "+msgBodyList.size());
		logger.info("skInList.size():: "+skInList.size());
		logger.info("skOutList.size():: "+skOutList.size());
		logger.info("skSchList.size():: "+skSchList.size());
		logger.info("skMqttTopicList.size():: "+skMqttTopicList.size());
	}

	public void runAllSocket() {
		for (int i = 0; i < socketList.size(); i++) {
			CMap<String, Object> skMap = socketList.get(i);
			runSocket(skMap);
		}
	}
	
	
	public void stopAllSocket() {				
		for (int i = 0; i < socketList.size(); i++) {
			CMap<String, Object> skMap = socketList.get(i);
			
			// Every row with a stored handler is stopped, servers and UDP EVENT clients included;
			// TCP and WebSocket EVENT rows and rows whose runSocket failed hold none.
			if (null != skMap.get("SOCKET")) {
				ProtocolHandler protocolHandler = (ProtocolHandler) skMap.get("SOCKET");
				protocolHandler.stopSocket();
			}
		}
	}
	
	
	/**
	 * Dispatches on SK_TYPE (TCP, UDP, MQTT, WEBSK) and SK_CONN_TYPE (SERVER, CLIENT): it builds
	 * the handler, calls initSocket, stores it under SOCKET and then calls startSocket. Example: a
	 * row with SK_TYPE UDP, SK_CONN_TYPE CLIENT and SK_CLIENT_TYPE EVENT gets a UdpClient that is
	 * initialised and stored, then takes the EVENT return and is never started. Exceptions are
	 * caught per row, so runAllSocket goes on with the next row.
	 */
	public void runSocket(CMap<String, Object> skMap) {
		try {
			String strSkId = skMap.getString("SK_ID");
			String strConnectType = skMap.getString("SK_CONN_TYPE");
			String strSocketType = skMap.getString("SK_TYPE");
			String ip = skMap.getString("SK_IP");
			int port = skMap.getInt("SK_PORT");
			String strClientType = skMap.getString("SK_CLIENT_TYPE");
			
			ProtocolHandler protocolHandler = null;
			
			//메세지 타입에 따라서 처리
			if ("TCP".equals(strSocketType)) {			//TCP
				if ("SERVER".equals(strConnectType)) {
					protocolHandler = new TcpServer(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				} else if ("CLIENT".equals(strConnectType) && !"EVENT".equals(strClientType)) {
					protocolHandler = new TcpClient(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				}
			} else if ("UDP".equals(strSocketType)) {	//UDP
				if ("SERVER".equals(strConnectType)) {
					protocolHandler = new UdpServer(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				} else if ("CLIENT".equals(strConnectType)) {
					protocolHandler = new UdpClient(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				}
			} else if ("MQTT".equals(strSocketType)) {	//MQTT
				if ("CLIENT".equals(strConnectType)) {
					protocolHandler = new MqttClient(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				}
			} else if ("WEBSK".equals(strSocketType)) {	//WEBSOCKET
				if ("SERVER".equals(strConnectType)) {
					protocolHandler = new WebSocketServer(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				} else if ("CLIENT".equals(strConnectType) && !"EVENT".equals(strClientType)) {
					protocolHandler = new WebSocketClient(skMap);
					protocolHandler.initSocket();
					skMap.put("SOCKET", protocolHandler);
				}
			}
			
			// Every CLIENT row with SK_CLIENT_TYPE EVENT leaves here before startSocket, whatever
			// its SK_TYPE.
			if ("CLIENT".equals(strConnectType) && null != strClientType && "EVENT".equals(strClientType)) {
				logger.info("[EVENT CLIENT SOCKET]:" + strSkId + " TCP CLIENT NOT BIND [EVENT] :/" + ip + ":" + port);
				return;
			}
			protocolHandler.startSocket();
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "ProtocolMain runSocket::", e);
		}
	}
	
	
}
