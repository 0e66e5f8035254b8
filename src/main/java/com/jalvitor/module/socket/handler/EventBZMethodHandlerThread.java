package com.jalvitor.module.socket.handler;

import com.jalvitor.module.Application;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the business entry for one event type and calls the method named in its BZ_METHOD,
 * passing the channel map as the single argument.
 */
public class EventBZMethodHandlerThread implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(EventBZMethodHandlerThread.class);
	private String eventBz;
	private CMap<String, Object> channelMap;

	public EventBZMethodHandlerThread(String eventBz, CMap<String, Object> channelMap) {
		this.eventBz = eventBz;
		this.channelMap = channelMap;
	}

	@Override
	public void run() {
			CMap<String, Object> bzMap = SocketUtility.getSkBzMap(channelMap, eventBz);
			String receiveEventLoopId = Thread.currentThread().getName();

			if (null != bzMap) {
				String strEventBzMethod = bzMap.getString("BZ_METHOD");

				if (null == strEventBzMethod) {
					logger.error(receiveEventLoopId + "The socket BZ Method does not exist.");
					return;
				}

				// BZ_METHOD has the form "className.methodName"; the split is at the last dot, so a
				// fully qualified class name keeps its package.
				String strClassName = strEventBzMethod.substring(0, strEventBzMethod.lastIndexOf("."));
				String strMethodName = strEventBzMethod.substring(strEventBzMethod.lastIndexOf(".") + 1);

				try {
					Object objClass = null;
					// With an application context the class part is a bean name; without one it is
					// a fully qualified class name, and a new instance of that class is used.
					if (null != Application.ctx) {
						objClass = Application.getBean(strClassName);

						if (null == objClass) {
							throw new ClassNotFoundException();
						}
					} else {
						objClass = Class.forName(strClassName).getDeclaredConstructor().newInstance();
					}

					// Every overload with a matching name is invoked, not just the first.
					Method[] methods = objClass.getClass().getDeclaredMethods();

					for (int i = 0; i < methods.length; i++) {
						if (strMethodName.equals(methods[i].getName())) {
							methods[i].invoke(objClass, channelMap);
						}
					}

				} catch (ClassNotFoundException ce) {
					SocketUtility.exceptionLogger(logger, "EventBZMethodHandlerThread Event Bz Class not found ::", ce);
				} catch (Exception e) {
					SocketUtility.exceptionLogger(logger, "EventBZMethodHandlerThread Event Bz Class method ::", e);
				}
			}
	}

}
