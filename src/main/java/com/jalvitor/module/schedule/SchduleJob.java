/*
 * Runs each time a trigger from SchduleCore fires. It finds every skSchList entry whose SCH_ID
 * equals the fired job's name and calls the method named by that entry's BZ_METHOD, passing a new
 * map that holds only SCH_ID. The target object is a Spring bean looked up by name when the
 * application context exists, and otherwise a new instance of the named class.
 */
package com.jalvitor.module.schedule;

import com.jalvitor.module.Application;
import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.lang.reflect.Method;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchduleJob implements Job {
	private static final Logger logger = LoggerFactory.getLogger(SchduleJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String strJobName = context.getJobDetail().getKey().getName();
		for (int i = 0; i < ProtocolMain.skSchList.size(); i++) {
			CMap<String, Object> map = ProtocolMain.skSchList.get(i);
			String strSchId = map.getString("SCH_ID");

			if (strSchId.equals(strJobName)) {

				String strBzMethod = map.getString("BZ_METHOD");
				// BZ_METHOD is split at the last dot, so "bean.method" becomes bean "bean" and
				// method "method". With no dot, lastIndexOf returns -1 and substring throws outside
				// the try.
				String strClassName = strBzMethod.substring(0, strBzMethod.lastIndexOf("."));
				String strMethodName = strBzMethod.substring(strBzMethod.lastIndexOf(".") + 1);

				try {
					Object objClass = null;
					if(null != Application.ctx) {
						objClass = Application.getBean(strClassName);
						if (null == objClass) {
							throw new ClassNotFoundException();
						}
					}else {
						objClass = Class.forName(strClassName).getDeclaredConstructor().newInstance();
					}
					
					// Only declared methods are searched, not inherited ones, and every overload
					// with the name is invoked. One whose parameters do not accept the map throws,
					// and the catch then skips the remaining calls for this entry.
					Method methods[] = objClass.getClass().getDeclaredMethods();

					for (int j = 0; j < methods.length; j++) {
						if (strMethodName.equals(methods[j].getName())) {
							CMap<String, Object> cMap = new CMap<>();
							cMap.put("SCH_ID", strSchId);

							methods[j].invoke(objClass, cMap);
						}
					}

				} catch (Exception e) {
					SocketUtility.exceptionLogger(logger, "SchduleJob exception:", e);
				}
			}
		}
	}
}
