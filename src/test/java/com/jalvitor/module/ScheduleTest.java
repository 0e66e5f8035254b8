/*
 * Checks the Quartz schedule loaded at startup. The seconds-based and cron rows call TestBz.tick
 * with their SCH_ID, and a row of unknown type DAY gets no job and no calls.
 */
package com.jalvitor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/** Job 11: TB_SK_PKG_SCH rows S_SEC (SEC 1), S_CRON (JOB, every second), S_BAD (unknown type DAY). */
class ScheduleTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	void secAndCronRowsCallTheirMethodWithSchIdAndAnUnknownTypeAddsNoJob() throws Exception {
		// Both queues are cleared first, so next waits for a fresh tick rather than one recorded
		// earlier.
		TestBz.calls("tick/S_SEC").clear();
		TestBz.calls("tick/S_CRON").clear();
		assertEquals("S_SEC", TestBz.next("tick/S_SEC").getString("SCH_ID"));
		assertEquals("S_CRON", TestBz.next("tick/S_CRON").getString("SCH_ID"));

		// A new factory's getScheduler returns the scheduler already registered under the default
		// name, which is how this check sees the application's jobs.
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		assertTrue(scheduler.checkExists(new JobKey("S_SEC", "TEST")));
		assertFalse(scheduler.checkExists(new JobKey("S_BAD", "TEST")));
		assertTrue(TestBz.calls("tick/S_BAD").isEmpty());
	}
}
