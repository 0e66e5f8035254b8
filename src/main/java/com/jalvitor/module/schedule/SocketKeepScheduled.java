/*
 * Runnable for one socket's keep job. Each run fetches the socket's KEEP business entry, stores it
 * in the socket map under KEEP, and calls the method its BZ_METHOD names. That method runs on a
 * Spring bean when the context exists, and otherwise on a new instance of the class.
 */
package com.jalvitor.module.schedule;

import com.jalvitor.module.Application;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketKeepScheduled implements Runnable{
	private static final Logger logger = LoggerFactory.getLogger(SocketKeepScheduled.class);
	private CMap<String, Object> socketMap;
	/**
	 * SK_LOG is read once at construction, so a later change in the map does not switch logging on
	 * or off.
	 */
	private String skLog;
	
	public SocketKeepScheduled(CMap<String, Object> socketMap) {
		this.socketMap = socketMap;
		this.skLog = socketMap.getString("SK_LOG");
	}

	@Override
	public void run() {
		if(null != skLog && "Y".equals(skLog)) {
			logger.info(socketMap.getString("SK_ID")+" keep Scheduled");
		}
		
		CMap<String, Object> bzMap = SocketUtility.getSkBzMap(socketMap, "KEEP");
		
		// With no KEEP entry, the run does nothing beyond the optional log line.
		if(null != bzMap) {
			socketMap.put("KEEP", bzMap);
			
			String strBzMethod   = bzMap.getString("BZ_METHOD");
			// Split at the last dot, as in SchduleJob. A BZ_METHOD with no dot throws outside the
			// try and ends this run.
			String strClassName  = strBzMethod.substring(0, strBzMethod.lastIndexOf("."));
			String strMethodName = strBzMethod.substring(strBzMethod.lastIndexOf(".") + 1);
			
			try {
				Object objClass =null;
				
				if(null != Application.ctx) {
					objClass = Application.getBean(strClassName);
					if (null == objClass) {
						throw new ClassNotFoundException();
					}
				}else {
					objClass = Class.forName(strClassName).getDeclaredConstructor().newInstance();
				}
				
				Method methods[] = objClass.getClass().getDeclaredMethods();
				
				for(int i=0;i<methods.length;i++) {
					if(strMethodName.equals(methods[i].getName())) {
						// The shared socketMap itself is passed, so the method sees the KEEP entry
						// stored above, and any changes it makes remain for the next run.
						methods[i].invoke(objClass, socketMap);
					}
				}
			} catch (Exception e) {
				SocketUtility.exceptionLogger(logger, "SocketKeepScheduled exception:", e);
			}
		}
	}

}
