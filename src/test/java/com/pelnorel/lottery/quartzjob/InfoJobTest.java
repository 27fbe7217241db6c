package com.pelnorel.lottery.quartzjob;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.quartz.DateBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class InfoJobTest {

	@Test
	public void startSchedulesOneJobPerRoundTimeFiveSecondsBeforeRoundEnds() throws Exception {
		new InfoJob().startInfoJob();
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		try {
			Set<String> jobs = new HashSet<String>();
			for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
				SimpleTrigger trigger = (SimpleTrigger) scheduler.getTriggersOfJob(key).get(0);
				assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, trigger.getRepeatCount());
				jobs.add(scheduler.getJobDetail(key).getJobClass().getSimpleName() + " every " + trigger.getRepeatInterval() / 1000
						+ " s from second " + (trigger.getStartTime().getTime() - DateBuilder.todayAt(0, 0, 0).getTime()) / 1000);
			}
			assertEquals(new HashSet<String>(Arrays.asList("Info60sJob every 60 s from second 55", "Info90sJob every 90 s from second 85")), jobs);
		} finally {
			scheduler.shutdown(true);
		}
	}
}
