/*
 * Builds a Quartz scheduler with one job per entry of ProtocolMain.skSchList plus a fixed
 * BZ_WORK_INTERRUPT job. Every job runs SchduleJob and is grouped under the PKG_ID of the map
 * given to the first getInstance call. run creates, fills and starts the scheduler, and stop or
 * shutdown end it. stop needs run to have been called first, while shutdown checks for a missing
 * scheduler.
 */
package com.jalvitor.module.schedule;

import com.jalvitor.module.socket.ProtocolMain;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchduleCore {
	private static final Logger logger = LoggerFactory.getLogger(SchduleCore.class);
	private static SchduleCore schduleCoreInstance;

	private SchedulerFactory schedulerFactory;
	private Scheduler scheduler;
	private CMap<String, Object> cMap = new CMap<>();

	private SchduleCore(CMap<String, Object> cMap) {
		this.cMap = cMap;
	}

	/**
	 * Only the first call's map is kept. Later calls return that same instance and ignore their
	 * argument.
	 */
	public static SchduleCore getInstance(CMap<String, Object> cMap) {
		if (schduleCoreInstance == null) {
			schduleCoreInstance = new SchduleCore(cMap);
		}
		return schduleCoreInstance;
	}

	public void run() throws SchedulerException {

		// Each run builds a fresh factory and scheduler, so the job list is read from skSchList as
		// it stands at that call.
		schedulerFactory = new StdSchedulerFactory();
		scheduler = schedulerFactory.getScheduler();

		// Jobs are added before start, and Quartz fires none of them until start is called.
		addScheduleInit();

		scheduler.start();
		logger.info("============== 스케줄 시작 ==============");
	}

	public void stop() throws SchedulerException {
		// Without the true flag, shutdown returns while running jobs may still be executing,
		// unlike the shutdown method below.
		scheduler.shutdown();
		schedulerFactory = null;
		logger.info("============== 스케줄 정지 ==============");
	}

	private void addScheduleInit() {
		try {
			// Any exception, such as an invalid cron expression or a non-numeric interval, is
			// logged once and ends the loop, so later entries and the BZ_WORK_INTERRUPT job are
			// not added.
			for (int i = 0; i < ProtocolMain.skSchList.size(); i++) {
				CMap<String, Object> map = ProtocolMain.skSchList.get(i);
				String schId = map.getString("SCH_ID");
				String schJob = map.getString("SCH_JOB");
				String schJobType = map.getString("SCH_JOB_TYPE");
				addSchedule(schJobType, schId, cMap.getString("PKG_ID"), schJob);
				
				logger.info("(SCHDULE) scheduleList "+schId+"  RUN Deley JOB:"+schJob+" AND Method:"+map.getString("BZ_METHOD"));
			}

			// Fires at second 2 of every minute. SchduleJob acts on it only if some skSchList
			// entry has SCH_ID BZ_WORK_INTERRUPT.
			addSchedule(null, "BZ_WORK_INTERRUPT", cMap.getString("PKG_ID"), "2 * * * * ?");
		} catch (Exception e) {
			SocketUtility.exceptionLogger(logger, "(SCHDULE) runScheduleQuartz exception:", e);
		}
	}

	/**
	 * Job and trigger share the key schId in group strGrpId, so a second entry with the same
	 * SCH_ID in the same group makes scheduleJob throw.
	 */
	private void addSchedule(String schJobType, String schId, String strGrpId, String schJob) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(SchduleJob.class).withIdentity(schId, strGrpId).build();

		Trigger trigger = null;

		// no type or "JOB": schJob is a cron expression; otherwise it is an interval in the given unit
		if ((null == schJobType || schJobType.equals("") || schJobType.equals("JOB"))) {
			trigger = TriggerBuilder.newTrigger().withIdentity(schId, strGrpId)
					.withSchedule(CronScheduleBuilder.cronSchedule(schJob)).build();
		} else if(null != schJobType && schJobType.equals("MS")) {
			trigger = TriggerBuilder.newTrigger().withIdentity(schId, strGrpId)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(Integer.parseInt(schJob)).repeatForever()).build();
		}else if(null != schJobType && schJobType.equals("SEC")) {
			// Example: type SEC with schJob "30" gives a trigger that fires now and then every 30
			// seconds with no end. MS, MIN and HR differ only in the unit.
			trigger = TriggerBuilder.newTrigger().withIdentity(schId, strGrpId)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(Integer.parseInt(schJob)).repeatForever()).build();
		}else if(null !=schJobType && schJobType.equals("MIN")) {
			trigger = TriggerBuilder.newTrigger().withIdentity(schId, strGrpId)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(Integer.parseInt(schJob)).repeatForever()).build();
		}else if(null !=schJobType && schJobType.equals("HR")) {
			trigger = TriggerBuilder.newTrigger().withIdentity(schId, strGrpId)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(Integer.parseInt(schJob)).repeatForever()).build();
		}

		// A type other than JOB, MS, SEC, MIN or HR leaves trigger null, so that entry is skipped
		// with no log line.
		if (null != trigger) {
			scheduler.scheduleJob(job, trigger);
		}
	}
	
	public void shutdown() throws SchedulerException {
		try {
			logger.info("(SCHDULE) Call Scheduler shutdown");
			if (null != scheduler) {
				// true makes shutdown wait for running jobs to finish before it returns.
				scheduler.shutdown(true);
			}
			logger.info("(SCHDULE) Scheduler shutdown");
		} catch (SchedulerException e) {
			SocketUtility.exceptionLogger(logger, "(SCHDULE) Scheduler shutdown exception:", e);
		}

	}
}
