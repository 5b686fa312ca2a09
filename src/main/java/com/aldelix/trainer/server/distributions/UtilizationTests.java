package com.aldelix.trainer.server.distributions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Utilization tests ("higher is worse!") providing different alternative tests
 *  for valid (un)balanced user distribution for use in ParametricUserDistributor.
 */
public class		UtilizationTests
	{
	/**
	 * A lower value marks a better place for the next user. Positive infinity marks a place that
	 * must not be used.
	 */
	public interface UtilizationTest
		{
		double getUtilization(UserDistributionMap to_add, LiveUserDistributionMap existing, TestcaseIndex testcase_index, EngineIndex engine_index);
		}

	public static UtilizationTest unsafeEvenDistribution()
		{
		return prioritize(unsafeEngineUtilization(), testcaseUtilization());
		}

	public static UtilizationTest safeEvenDistribution()
		{
		return safeEngineUtilization(unsafeEvenDistribution());
		}

	public static UtilizationTest prioritize(
			final UtilizationTest more_important, final UtilizationTest less_important)
				// Weight the more important test far above the less important one,
				// so the latter only breaks ties of the former.
		{
		return new UtilizationTest()
			{
			public double getUtilization(UserDistributionMap to_add, LiveUserDistributionMap existing, TestcaseIndex testcase_index, EngineIndex engine_index)
				{
				final double a_utilization = more_important.getUtilization(to_add, existing, testcase_index, engine_index);
				final double b_utilization = less_important.getUtilization(to_add, existing, testcase_index, engine_index);

				// Example: a=2, b=5 gives 2000.005, and a=1, b=400 gives 1000.4. A primary gap of
				// 1 outweighs any secondary gap below one million.
				return (a_utilization * 1000) + (b_utilization / 1000);
				}
			};
		}

	private static UtilizationTest testcaseUtilization()
		{
		return new UtilizationTest()
			{
			public double getUtilization(UserDistributionMap to_add, LiveUserDistributionMap existing, TestcaseIndex testcase_index, EngineIndex engine_index)
				{
				double result = 0d;

					// All else being equal, put the next user where there are the fewest
					// users for this test on this engine and the fewest users for this test overall.
				result += existing.getUserDistribution().getUsers(engine_index, testcase_index);
				result += to_add.getUsers(engine_index, testcase_index);

				result += existing.getUserDistribution().getUsersForTestcase(testcase_index);
				result += to_add.getUsersForTestcase(testcase_index);

				// Example: 2 users of this test on this engine and 6 overall give (2+6)/2 = 4,
				// then 4.5, then divided by a weight of 1.5 gives 3.
				result /= 2d;	// average of the two groups

				result += .5;	// add a little so the scaled result doesn't become zero.
					// Dividing by the testcase weight lets heavier-weighted tests take more users.
				result /= existing.getTestcaseWeight(testcase_index);

				return result;
				}
			};
		}

	private static UtilizationTest unsafeEngineUtilization()
		{
		return new UtilizationTest()
			{
			public double getUtilization(UserDistributionMap to_add, LiveUserDistributionMap existing, TestcaseIndex testcase_index, EngineIndex engine_index)
				{
				double result = 0d;

					// First priority is an even distribution across engines.
				result += existing.getUserDistribution().getUsersForEngine(engine_index);
				// The testcase index is never read, so this accepts the null that
				// getLeastUtilizedEngine passes.
				result += to_add.getUsersForEngine(engine_index);

				return result;
				}
			};
		}

	private static UtilizationTest safeEngineUtilization(
			final UtilizationTest parent)
		{
		return new UtilizationTest()
			{
			public double getUtilization(UserDistributionMap to_add, LiveUserDistributionMap existing, TestcaseIndex testcase_index, EngineIndex engine_index)
				{
				double result = parent.getUtilization(to_add, existing, testcase_index, engine_index);

				// Only this round's additions are compared against remaining capacity. With
				// remaining capacity 3 and 3 already added, the engine scores infinity.
				if (to_add.getUsersForEngine(engine_index) >= existing.getEngineRemainingCapacity(engine_index)) // enforce capacity
					result = Double.POSITIVE_INFINITY;

				return result;
				}
			};
		}

	private static List<EngineIndex> getLeastUtilizedEngine(
			UserDistributionMap add_to,
			LiveUserDistributionMap existing,
			UtilizationTest utilization_test)
		{
		double least_utilization = Double.POSITIVE_INFINITY;
		EngineIndex index = null;

		double this_utilization;
		for (EngineIndex e : add_to.getEngineIndices())
			{
			this_utilization = utilization_test.getUtilization(add_to, existing, null, e);
			// Because the comparison is strict, an infinite score is never chosen, so an empty
			// result means every engine scored infinity. Ties go to the first engine in shuffled
			// order.
			if (this_utilization < least_utilization)
				{
				index = e;
				least_utilization = this_utilization;
				}
			}
							// ultimately it doesn't really matter that this is a List
							// item and not a Collection: we only care if empty or
							// non-empty.
		return index == null ? Collections.<EngineIndex>emptyList()
				: Collections.singletonList(index);
		}

	/** This is the actual place where scanning the user distribution and
	 *  choosing the optimum place (engine+test pair) to add a user to is
	 *  implemented.
	 */
	public static EngineAndTestcaseIndex getLeastUtilizedThing(
			UserDistributionMap add_to,
			LiveUserDistributionMap existing,
			UtilizationTest utilization_test)
		{
		double least_utilization = Double.POSITIVE_INFINITY;
		EngineAndTestcaseIndex index = null;

		double this_utilization;
		List<EngineIndex> engine_indices = new ArrayList<EngineIndex>();
		// Prefers the least loaded engine that still has capacity. Only when none has capacity
		// does it take the least loaded engine regardless.
		if (engine_indices.size() <= 0)	// We'll restrict ourselves to the
			engine_indices.addAll(getLeastUtilizedEngine(add_to, existing, safeEngineUtilization(unsafeEngineUtilization())));
		if (engine_indices.size() <= 0)	// engines that are safe to touch.
			engine_indices.addAll(getLeastUtilizedEngine(add_to, existing, unsafeEngineUtilization()));

		List<TestcaseIndex> testcase_indices = add_to.getTestcaseIndices();
		Collections.shuffle(testcase_indices); // distribute evenly for same engine/test combo, ideally
		// The list holds at most one engine, so only testcases on that engine are scored.
		for (EngineIndex e : engine_indices) // engine needs to be outside so each is exhausted before next. Debatable?
			{
			for (TestcaseIndex t : testcase_indices)					// inner loop can be shuffled for each engine?
				{
				this_utilization = utilization_test.getUtilization(add_to, existing, t, e);
				if (this_utilization < least_utilization)
					{
					index = new EngineAndTestcaseIndex(e, t);
					least_utilization = this_utilization;
					}
				}
			}
		// Returns null when every candidate scores infinity, as when the safe test meets an engine
		// chosen by the capacity-ignoring fallback.
		return index;
		}
	}
