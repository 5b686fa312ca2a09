package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.datamodel.goals.PageDurationGoal;

/**
 * A testcase of any kind (HTTP or real browser) that a load profile can run.
 */
public interface ITestcase
{
	public String getName();

	/**
	 * @return the number of pages (measured steps) one run of the testcase completes
	 */
	public int getNumberPages();

	/**
	 * @return the number of measured statistics one run produces
	 */
	public int getNumberStats();

	/**
	 * @param speed download speed in bits per second
	 * @param recorded_speed speed the testcase was recorded at
	 * @param generator think times between pages
	 * @return predicted duration of one run in milliseconds
	 */
	public long estimateDuration(double speed, double recorded_speed, ThinkTimeGenerator generator);

	/**
	 * @param target a page or step of this testcase
	 * @return the duration goal that applies to the target
	 */
	public PageDurationGoal getDurationGoal(Object target);

	/**
	 * @return the goal for pages (steps) that have no goal of their own
	 */
	public PageDurationGoal getDefaultDurationGoal();
}
