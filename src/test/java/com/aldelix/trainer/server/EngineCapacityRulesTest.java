package com.aldelix.trainer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.TestcaseIndex;

import java.util.Arrays;

import org.junit.Test;

/**
 * Rules the engine relies on to report capacity and distribute users.
 */
public class EngineCapacityRulesTest
{
	@Test
	public void cpuFilterAveragesOnlyTheLatestWindow()
	{
		EngineCPUFilter filter = new EngineCPUFilter(3);
		assertEquals(0, filter.getAverageLoad());
		filter.recordSample(90);
		filter.recordSample(30);
		assertEquals(60, filter.getAverageLoad());
		filter.recordSample(30);
		filter.recordSample(30); // the 90 drops out of the window
		assertEquals(30, filter.getAverageLoad());
		filter.reset();
		assertEquals(0, filter.getAverageLoad());
	}

	@Test
	public void distributionCellsCompareByPosition()
	{
		assertEquals(Arrays.asList(new TestcaseIndex(0), new TestcaseIndex(1)),
			Arrays.asList(new TestcaseIndex(0), new TestcaseIndex(1)));
		assertEquals(new EngineAndTestcaseIndex(new EngineIndex(2), new TestcaseIndex(1)),
			new EngineAndTestcaseIndex(new EngineIndex(2), new TestcaseIndex(1)));
		assertNotEquals(new EngineAndTestcaseIndex(new EngineIndex(1), new TestcaseIndex(2)),
			new EngineAndTestcaseIndex(new EngineIndex(2), new TestcaseIndex(1)));
	}
}
