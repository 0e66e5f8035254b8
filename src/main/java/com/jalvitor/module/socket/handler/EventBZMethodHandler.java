/*
 * Runs the business method for a socket event on one shared pool of 100 named worker threads, and
 * makes the caller wait until it finishes. getInstance lazily creates a single instance, so every
 * caller shares the same pool. bzMethodRuns wraps the event type and channel map in an
 * EventBZMethodHandlerThread, submits it and blocks on its Future, logging any failure instead of
 * throwing.
 */
package com.jalvitor.module.socket.handler;

import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBZMethodHandler {

	private static EventBZMethodHandler eventBZMethodHandler;
	private static final Logger logger = LoggerFactory.getLogger(EventBZMethodHandler.class);
	/**
	 * Threads come from the factory below and are named EventBzThread-1, EventBzThread-2 and so
	 * on; beyond 100 running tasks, further submissions wait in the pool's queue.
	 */
	private ExecutorService fixedPool = Executors.newFixedThreadPool(100, new EventBZMethodThreadFactory());
	private ScheduledThreadPoolExecutor keepExec;

	private EventBZMethodHandler() {}

	public static synchronized EventBZMethodHandler getInstance() {
		if (eventBZMethodHandler == null) {
			eventBZMethodHandler = new EventBZMethodHandler();
		}

		return eventBZMethodHandler;
	}

	public void bzMethodRuns(String strActType, CMap<String, Object> channelMap) {
		Future<?> future = fixedPool.submit(new EventBZMethodHandlerThread(strActType, channelMap));

		try {
			// wait until the business method has finished
			future.get();

		} catch (Exception e) {
			// future.get throws if the wait is interrupted or the task threw; either case is
			// logged and bzMethodRuns returns normally.
			SocketUtility.exceptionLogger(logger, "EventBZMethodHandler bzMethodRuns ::", e);
		}

	}
	
	class EventBZMethodThreadFactory implements ThreadFactory { 
		private int count = 0;
		private String Name = "EventBzThread-";
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r,Name + ++count);
		}
	}
	
	private CMap<String, Object> getKeepBzMap(String skGroup) {
		List<CMap<String, Object>> list = SocketUtility.getSkBzList(skGroup);

		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CMap<String, Object> bzMap = list.get(i);

				if (null != bzMap && bzMap.getString("BZ_TYPE").equals("KEEP")) {
					return bzMap;
				}
			}
		}

		return null;
	}

}
