package com.aldelix.trainer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.testplan.ITestPlanBridge;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.aldelix.trainer.model.testplan.TestPlanSimulator;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The stepped plan a load test of a profile runs, as the load test controller drives it.
 */
public class LoadProfileTestPlanTest
{
	/** Stands in for the controller: a clock, the users asked for and the stop request. */
	private static class Bridge implements ITestPlanBridge
	{
		long _time, _users;
		boolean _stopped;
		final List<String> _adjustments = new ArrayList<String>();

		public long getTotalCompletions() { return 0; }
		public long getTimeIntoTest() { return _time; }
		public long getCommittedUsers() { return _users; }
		public void adjustUsers(long num_users, long duration)
		{
			_adjustments.add(_time + ":" + num_users + "/" + duration);
			_users = num_users;
		}
		public void stopTest() { _stopped = true; }
	}

	private static LoadProfile profile(TestDurationConfiguration duration)
	{
		LoadProfile profile = new LoadProfile("plan");
		// 10 users, then 5 more every 2 minutes, each 5 started over 1 minute, at most 20
		profile.setVUProfile(new VUProfileStep(10, 5, new Duration(2, Duration.Unit.MINUTES),
				new Duration(1, Duration.Unit.MINUTES), 20, true, true));
		profile.setTestDurationConfiguration(duration);
		return profile;
	}

	@Test
	public void planFromTheVuProfileStepsTheUsersUntilTheTestEnds()
	{
		LoadProfile profile = profile(new FixedDurationConfiguration(new Duration(10, Duration.Unit.MINUTES)));
		SteppedLiveTestPlanHarness plan = (SteppedLiveTestPlanHarness) profile.createTestPlan();
		assertEquals(600000L, plan.getSourceFactoryHint().getTotalDurationHint().toMilliSeconds());

		Bridge bridge = new Bridge();
		for (bridge._time = 0; bridge._time <= 600000L && !bridge._stopped; bridge._time += 1000)
			plan.performTestActions(bridge);

		List<String> expected = new ArrayList<String>();
		expected.add("0:10/60000");
		expected.add("120000:15/60000");
		expected.add("240000:20/60000");
		assertEquals(expected, bridge._adjustments);
		assertTrue(bridge._stopped);
	}

	@Test
	public void increaseWithoutARampTimeAddsTheUsersAtOnceEachPeriod()
	{
		LoadProfile profile = profile(new FixedDurationConfiguration(new Duration(10, Duration.Unit.MINUTES)));
		profile.setVUProfile(new VUProfileStep(10, 5, new Duration(2, Duration.Unit.MINUTES),
				new Duration(0, Duration.Unit.MINUTES), 20, true, true));
		SteppedLiveTestPlanHarness plan = (SteppedLiveTestPlanHarness) profile.createTestPlan();

		Bridge bridge = new Bridge();
		for (bridge._time = 0; bridge._time <= 600000L && !bridge._stopped; bridge._time += 1000)
			plan.performTestActions(bridge);

		assertEquals(20L, bridge._users);
	}

	@Test
	public void runToCompletionPlanHasNoEndOfItsOwn()
	{
		// The run-to-completion estimate simulates this very plan, so the plan must not ask for it.
		LoadProfile profile = profile(new RunToCompletionConfiguration());
		assertEquals(Long.MAX_VALUE, profile.getTestPlan().getTotalDurationHint().toMilliSeconds());
	}

	@Test
	public void planSetOnTheProfileReplacesTheVuProfile()
	{
		LoadProfile profile = profile(new FixedDurationConfiguration(new Duration(10, Duration.Unit.MINUTES)));
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setInitialVUs(25);
		profile.setTestPlan(plan);
		assertSame(plan, profile.getTestPlan());
		assertSame(plan, ((SteppedLiveTestPlanHarness) profile.createTestPlan()).getSourceFactoryHint());
	}

	@Test
	public void simulationUnderAUserCapStillRampsDown()
	{
		// the run-to-completion estimate caps the users while it simulates a plan
		TestPlanSimulator simulator = new TestPlanSimulator(null, TestPlanSimulator.singleTestCaseCompletionEstimator(60000L));
		simulator.setUserCap(50);
		ITestPlanBridge bridge = simulator.getTestPlanBridge();
		simulator.setTestTime(0);
		bridge.adjustUsers(20, 1000);
		simulator.setTestTime(60000L);
		bridge.adjustUsers(5, 1000);
		assertEquals(5L, bridge.getCommittedUsers());
		assertEquals(5L, simulator.getVUsAtTime(120000L));
	}
}
