package com.aldelix.trainer.server;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.helpers.SelectiveSampleProcessor;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Handles distribution of users into engines for a specified load profile, maintaining knowledge about maximum capacity
 * of each engine.
 * <p>
 * Note: this implementation is thread-safe
 * 
 */
public class UserDistributionMap
{

	/**
	 * Create a new, empty user distribution map based on an existing one.
	 * <p>
	 * Note that the new map shares the test case profile, maximum repeat information, the definitions of a minimum
	 * of one user per test case, the modification lock and the remaining engine capacities with the source map; only
	 * the user distribution itself is new (and empty).
	 */
	public UserDistributionMap(UserDistributionMap copy_source) {
		// The copy shares this lock object, so a map and its copies serialize against each other.
		// The capacity and limit arrays are shared too, so listener updates made through the
		// source are seen by every copy.
		_modification_lock = copy_source._modification_lock;
		_num_engines = copy_source._num_engines;
		_remaining_engine_capacities = copy_source._remaining_engine_capacities;
		_profile = copy_source._profile;
		_testcases = copy_source._testcases;
		_testcase_weight = copy_source._testcase_weight;
		_user_required = copy_source._user_required; // cache
		_maximum_user_limits = copy_source._maximum_user_limits; // cache
		_maximum_repeats = copy_source._maximum_repeats; // cache
		// Only the per-engine, per-test-case user counts are new, and they start at zero.
		_num_users = new int [_num_engines] [_testcases.length];
	}

	/**
	 * Create a new user distribution map based on the information provided.
	 *
	 * @param num_engines number of engines to include in this map.
	 * @param profile test case profile for which user distribution map will be created.
	 * @param maximum_user_limits Array, for each engine, of maximum number of users per test case to allocate per engine
	 *          (required, scenario balanced etc). Maybe null if no user requirements exist (no minimums requred, no
	 *          limits needed).
	 * @throws IllegalArgumentException if length of per-engine array is not equal to number of engines, or if one of
	 *           the per-engine arrays does not have the same number of elements as the profile has number of entries.
	 */
	public UserDistributionMap(int num_engines, final LoadProfile profile, int [][] maximum_user_limits) {
		_num_engines = num_engines;
		_profile = profile;
		List<LoadProfileEntry> entries = profile.getEntries();
		_testcases = new HTTPTestCase [entries.size()];
		_testcase_weight = new float [_testcases.length];
		float total_weight = _profile.getTotalWeight();
		ListIterator<LoadProfileEntry> itr = entries.listIterator();
		while (itr.hasNext()) {
			int index = itr.nextIndex();
			LoadProfileEntry entry = itr.next();
			_testcases[index] = entry.getTestcase();

			// Each weight becomes a fraction of the profile total; for example, weights 1, 1 and 2
			// give 0.25, 0.25 and 0.5.
			_testcase_weight[index] = (entry.getWeight() / total_weight); // precalculate
		}

		// assume no limits are required -> can fill any scenario
		_user_required = new boolean [num_engines] [_testcases.length];
		// An entry is required on an engine exactly when its given limit is positive. Without
		// limits, no entry is required.
		if (maximum_user_limits != null) {
			// The outer and each inner length are checked before any row is read, so mismatched
			// input fails with IllegalArgumentException rather than an index error.
			checkEqualDimensions(_user_required.length, maximum_user_limits.length);
			for (int engine_index = _user_required.length - 1 ; engine_index >= 0; engine_index--) {
				checkEqualDimensions(_user_required [engine_index].length, maximum_user_limits [engine_index].length);
				for(int testcase_index = _user_required[engine_index].length - 1; testcase_index >= 0; testcase_index--)
					_user_required[engine_index][testcase_index] = (maximum_user_limits [engine_index] [testcase_index] > 0);
			}
		}

		// filled initially with maximum limits based on passed parameters; either the given per-engine limits, or
		// defaults to an even share of the maximum for the entire engine.
		_maximum_user_limits = new int [_num_engines] [_testcases.length];
		for (int i = _maximum_user_limits.length - 1 ; i >= 0; i--) {
			// Rows are copied, so later writes by EngineRepeatUpdater change only this map's
			// limits. Without limits, each entry gets Integer.MAX_VALUE divided by the number of
			// test cases, so summing a row cannot overflow; with 4 cases, each gets 536870911.
			// With no test cases, that division throws ArithmeticException.
			if (maximum_user_limits != null)
				System.arraycopy(maximum_user_limits [i], 0, _maximum_user_limits [i], 0, maximum_user_limits [i].length);
			else
				Arrays.fill(_maximum_user_limits [i], Integer.MAX_VALUE / _maximum_user_limits [i].length);
		}

		// The caller's array is kept as the fixed repeat budget that EngineRepeatUpdater reads.
		// Whether it is null also decides whether repeat listeners are attached.
		_maximum_repeats = maximum_user_limits; // can use for caching, saves memory by not copying
		_modification_lock = new Object();
		// Capacities start at zero, so distributeUsers places nothing until
		// setRemainingEngineCapacities or a capacity listener fills them in.
		_remaining_engine_capacities = new int [num_engines];
		_num_users = new int [_num_engines] [_testcases.length];
	}

	private static void checkEqualDimensions(int dimension_1, int dimension_2) {
		if (dimension_1 != dimension_2)
			throw new IllegalArgumentException(dimension_1 + " != " + dimension_2);
	}

	/**
	 * Clear all users in this map.
	 */
	public void clear() {
		synchronized (_modification_lock) {
			for (int i = _num_users.length - 1; i >= 0; i--)
				Arrays.fill(_num_users [i], 0);
		}
	}

	/**
	 * Set remaining capacities for engines in this map.
	 * <p>
	 * Note: these are only used by
	 * {@link #distributeUsers(com.aldelix.trainer.server.UserDistributionMap, int)}.
	 *
	 * @param capacities remaining engine capacities (must be array length of total engines at creation)
	 */
	public void setRemainingEngineCapacities(int... capacities) {
		synchronized (_modification_lock) {
			// The length must equal the engine count given at creation. Values are copied, so the
			// caller may reuse its array.
			checkEqualDimensions(_remaining_engine_capacities.length, capacities.length);
			System.arraycopy(capacities, 0, _remaining_engine_capacities, 0, capacities.length);
		}
	}

	/**
	 * Return remaining engine capacities, as set by {@link #setRemainingEngineCapacities(int[])}.
	 *
	 * @return copy of the remaining capacity of each engine.
	 */
	public int[] getRemainingEngineCapacities() {
		synchronized (_modification_lock) {
			// A clone is returned so callers cannot change the shared array outside the lock.
			return _remaining_engine_capacities.clone();
		}
	}

	/**
	 * Set user distribution.
	 *
	 * @param distribution user distribution (must be an [numEngines][numCases] array)
	 */
	public void setUserDistribution(int [][] distribution) {
		synchronized (_modification_lock) {
			checkEqualDimensions(_num_users.length, distribution.length);
			for (int engine_index = _num_users.length - 1; engine_index >= 0; engine_index--) {
				checkEqualDimensions(_num_users [engine_index].length, distribution [engine_index].length);
				// Values are copied row by row, so later changes to the caller's array do not
				// reach this map.
				System.arraycopy(distribution [engine_index], 0, _num_users [engine_index], 0, _num_users [engine_index].length);
			}
		}
	}

	/**
	 * Add specified number of users to map
	 *
	 * @param block VU user distribution
	 * @throws IllegalArgumentException if number of engines or test cases does not match this map
	 */
	public void addUsers(UserDistributionMap block) throws IllegalArgumentException {
		synchronized (_modification_lock) {
			// The block's getters take the block's own lock while this one is held. For a copy
			// that is the same monitor, and Java monitors are reentrant.
			checkEqualDimensions(_num_engines, block.getNumEngines());
			checkEqualDimensions(_testcases.length, block.getNumCases());
			for (int engine_index = 0; engine_index < _num_users.length; engine_index++) {
				for (int case_index = 0; case_index < _num_users [engine_index].length; case_index++)
					_num_users [engine_index] [case_index] += block.getUsers(engine_index, case_index);
			}
		}
	}

	/**
	 * Get number of users of specified profile entry on specified engine within this map.
	 *
	 */
	public int getUsers(int engine_index, int testcase_index) throws IllegalArgumentException {
		synchronized (_modification_lock) {
			try {
				// Any out-of-range index, including a negative one, becomes
				// IllegalArgumentException. The message names the engine only when engine_index is
				// too large.
				return _num_users [engine_index] [testcase_index];
			} catch (ArrayIndexOutOfBoundsException e) {
				if (engine_index >= _num_engines)
	    			throw new IllegalArgumentException("engine_index > number of engines");
				throw new IllegalArgumentException("testcase_index > number of test cases in profile");
			}
		}
	}

	/**
	 * Get number of users of specified profile entry over all engines within this map.
	 *
	 */
	public int getUsersForTestcase(int testcase_index) throws IllegalArgumentException {
		try {
			int total = 0;
			synchronized (_modification_lock) {
				for (int engine_index = 0; engine_index < _num_engines; engine_index++)
					total += _num_users [engine_index] [testcase_index];
				return total;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("testcase_index > number of testcases in profile");
		}
	}

	/**
	 * Return users for each engine in this map.
	 *
	 * @return users per engine (array)
	 */
	public int [] getUsersByEngine() {
		// Each engine is summed under a separate lock acquisition, so the result is not a single
		// atomic snapshot.
		int [] result = new int [_num_engines];
		for (int engine_index = 0; engine_index < _num_engines; engine_index++)
			result [engine_index] = getUsersForEngine(engine_index);
		return result;
	}

	/**
	 * Return total number of users for given engine
	 *
	 * @throws IllegalArgumentException if engine index is out of range
	 * @return total users on engine
	 */
	public int getUsersForEngine(int engine_index) throws IllegalArgumentException {
		try {
			synchronized (_modification_lock) {
				return ArrayUtils.sum(_num_users [engine_index]);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("testcase_index > number of engines in profile");
		}
	}

	/**
	 * Return total number of users in this map.
	 *
	 * @return total users
	 */
	public int getTotalUsers() {
		int total = 0;
		synchronized (_modification_lock) {
   			for (int engine_index = 0; engine_index < _num_users.length; engine_index++)
    			total += ArrayUtils.sum(_num_users [engine_index]);
		}
		return total;
	}

	public int getNumEngines() {
		synchronized (_modification_lock) {
			return _num_engines;
		}
	}

	public int getNumCases() {
		synchronized (_modification_lock) {
			return _testcases.length;
   		}
	}

	/**
	 * Return name of the test case at given index.
	 *
	 * @return test case name
	 */
	public String getTestcaseName(int index) {
		synchronized (_modification_lock) {
			return _testcases[index].getName();
		}
	}

	/**
	 * Distributes multiple users into this map based on the requested number of users specified. If specified number of
	 * users is greater than available capacity, distributes as many as possible.
	 * <p>
	 * If this map does not hold the total capacity for all given engines, use
	 * {@link #setRemainingEngineCapacities(int[])} to set remaining engine capacities. If capacities were not set,
	 * all capacities are assumed to be zero (nothing will be distributed).
	 * 
	 * @param current_map current state of user distribution map. If provided, distribution attempts to obey the
	 *          scenario entry weights for the sum of users in this map (plus specified count). If specified, maps must
	 *          be the same dimensions (# of engines, # of testcases). Note that this map's user distribution will
	 *          correspond to number of new users to join.
	 * @param count number of users to distribute.
	 * @return remaining number of users that could not be distributed, or 0 if no users remain (distribution successful).
	 */
	public int distributeUsers(UserDistributionMap current_map, final int count) {
		synchronized (_modification_lock) {
			return distributeUsersLocked(current_map, count);
		}
	}

	/**
	 * Must be called with _modification_lock held. clear() re-enters the same monitor.
	 */
	private int distributeUsersLocked(UserDistributionMap current_map, final int count) {
		// clear map and start with empty state
		clear();
		// The map is cleared first, so a zero or negative count leaves it empty and reports
		// nothing remaining.
		if (count <= 0)
			return 0;

		/*
		 * local table of users distributed per engine
		 */
		int [] users_per_engine = new int [_remaining_engine_capacities.length];

		// 1. check for required users with no scenario or minimum repeat (min VUs) assigned yet
		int needs_distribution = 0;
		// Step 1 reserves one user for each required entry that has no users yet in current_map,
		// engine by engine within its remaining capacity, and stops after count reservations. For example, three such entries
		// with count 2 reserve only two. From here on, needs_distribution counts users assigned to
		// engines.
		outer_loop: for (int engine_index = 0; engine_index < users_per_engine.length; engine_index++) {
			// use sequential filling for required scenarios (less distribution stress because we only  have to fill our requirements)
			for(int testcase_index = _user_required [engine_index].length - 1; testcase_index >= 0; testcase_index--) {
				// if scenario is required, should get at least one VU's worth of resources
				if (_user_required[engine_index][testcase_index] &&
				    users_per_engine [engine_index] < _remaining_engine_capacities [engine_index] &&
				    (current_map == null || current_map.getUsers(engine_index, testcase_index) == 0))
				{
					users_per_engine [engine_index]++;
					if (++needs_distribution >= count) // done initial distribution
						break outer_loop;
				}
			}
		}

		/*
		 * number of users to actually distribute is limited by remaining engine capacity
		 */
		int remaining_capacity = ArrayUtils.sum(_remaining_engine_capacities);
		// Example: count 50 with capacities 10 and 30 gives 40 to place; the other 10 come back in
		// the return value.
		int users_to_distribute = Math.min(count, remaining_capacity);
		int total_users = users_to_distribute;
		// total_users is the base that test case weights are applied to: the new users plus those
		// already in current_map. With a single engine, everything goes straight to
		// distributeUsersToEngine and the step 1 reservations are not used.
		if (current_map != null) // new distribution should mirror the specified number of users
			total_users += current_map.getTotalUsers();

		/*
		 * special case: if only one engine, use special algorithm
		 */
		if (_num_engines == 1)
			return (count - distributeUsersToEngine(current_map, 0, users_to_distribute, total_users));

		// 2. we have multiple engines -> distribute based on remaining capacity
		float [] engine_weight_by_capacity = new float [_remaining_engine_capacities.length];
		for (int engine_index = 0; engine_index < _remaining_engine_capacities.length; engine_index++) {
			// Each engine's share of total remaining capacity; capacities 10 and 30 give 0.25 and
			// 0.75.
			engine_weight_by_capacity [engine_index] = _remaining_engine_capacities [engine_index] / ((float) remaining_capacity);
		}

		// distribute based on weights (as calculated above)
		for (int engine_index = 0; engine_index < users_per_engine.length; engine_index++) {
			// Compared against count, so weighted filling is skipped once reservations alone cover
			// the request.
			if (needs_distribution >= count)
				break;

			// Truncation drops fractions; for example, 40 users at weight 0.75 suggests 30. Users
			// lost to rounding are placed by the most-free loop below.
			int suggested = (int) (users_to_distribute * engine_weight_by_capacity [engine_index]);
			// The engine's headroom is the sum of its test case limits minus what current_map
			// already has on it.
			int max_possible = ArrayUtils.sum(_maximum_user_limits [engine_index]);
			if (current_map != null)
				max_possible -= current_map.getUsersForEngine(engine_index);
			// Reservations from step 1 are counted within the engine's share, not added on top;
			// for example, a suggestion of 30 with 2 reserved adds 28. A negative result adds
			// nothing and leaves the reservations as they are.
			int distribute_per_engine = Math.min(suggested, Math.min(max_possible, users_to_distribute - needs_distribution)) -
				users_per_engine [engine_index];
			if (distribute_per_engine > 0) {
				users_per_engine [engine_index] += distribute_per_engine;
				needs_distribution += distribute_per_engine;
			}
		}

		// distribute any remaining users into "most free" engine
		while (needs_distribution < users_to_distribute) {
			// Each pass places one user on the engine with the most room. Room is the smaller of
			// the headroom to its summed limits and its remaining capacity less what this call
			// already gave it. Ties go to the lower index, because only a strictly larger value
			// replaces the current choice.
			int most_free = Integer.MIN_VALUE;
			int most_free_engine = -1;
			for (int engine_index = 0; engine_index < _remaining_engine_capacities.length; engine_index++) {
				int users = users_per_engine [engine_index];
				if (current_map != null)
					users += current_map.getUsersForEngine(engine_index);

				// number of VUs till engine maximum capacity would be reached (theoretical capacity limit)
				int engine_available_to_max = ArrayUtils.sum(_maximum_user_limits [engine_index]) - users;

				// number of remaining VUs till actual remaining capacity would be reached
				int engine_available_to_remaining = _remaining_engine_capacities [engine_index] - users_per_engine [engine_index];
				int available = Math.min(engine_available_to_max, engine_available_to_remaining);
				if (available > most_free) {
					most_free = available;
					most_free_engine = engine_index;
				}
			}

			// When no engine has room, the loop stops and the unplaced users are reflected in the
			// return value.
			if (most_free <= 0) // nothing available -> exit
				break;

			// put dart on engine with most capacity
			users_per_engine [most_free_engine]++;
			needs_distribution++;
		}

		// Each engine's assigned total is then split over test cases. An engine may place fewer
		// than it was assigned, and the shortfall shows in the result.
		int total_distributed = 0;
		// finally, distribute the users of each engine over the test cases, as calculated above
		for (int engine_index = 0; engine_index < _remaining_engine_capacities.length; engine_index++)
			total_distributed += distributeUsersToEngine(current_map, engine_index,
			                                             users_per_engine [engine_index], total_users);

		// Measured against count, so users cut off by capacity earlier are included in the
		// remainder.
		return (count - total_distributed);
	}

	/**
	 * Compute a weighted users per test case for the given number of users and this map's test case weights by
	 * multiplying the number of users by the weights. Also approximately corrects for direct imbalance (i.e. it
	 * subtracts already distributed users).
	 *
	 * @param map Optional map that indicated how many users were already distributed (if working incrementally)
	 * @param users_to_distribute Total number of users to distribute.
	 * @return result array
	 */
	private int[] computeDesiredUsersByTestcase(UserDistributionMap map, int users_to_distribute) {
		// Desired users per test case are the weighted share of users_to_distribute minus users
		// already in this map and in map, summed over all engines, and never below zero. Example:
		// 100 users at weight 0.3, with 10 here and 12 in map, gives 8.
		int [] result = new int [_testcases.length];
		for(int testcase_index = 0; testcase_index < result.length; testcase_index++) {
			// determine customized amount that is needed for this testcase (VUs * weight)
			int desired = (int) (users_to_distribute * _testcase_weight [testcase_index]) -
			              getUsersForTestcase(testcase_index); // remove any imbalance of what is currently in map.

			// if another map was given, additionally remove those users (assuming same testcase count)
			if (map != null)
				desired -= map.getUsersForTestcase(testcase_index);

			result [testcase_index] = Math.max(desired, 0);
		}
		return result;
	}

	/**
	 * Distribute specified number of remaining users round-robin over "array_to_fill", one at a time, without
	 * exceeding the limit of any entry.
	 *
	 * @param array_to_fill Array of how much has already been distributed.
	 * @param remaining_users Amount of users left to distribute
	 * @param limit Limits defined for each entry in array_to_fill.
	 * @return remaining users, after this distribution (0 if fully distributed, number of users not distributed, or
	 *         the given value if it was negative)
	 */
	private static int spreadRemainder(int [] array_to_fill, int remaining_users, int [] limit) {
		checkEqualDimensions(array_to_fill.length, limit.length);

		// This is a round-robin fill. A full pass that places nothing means every entry is at its
		// limit, and returning then prevents an endless loop. Example: array {2,0}, limits {2,1},
		// 3 users: the first pass places 1, the second places none, and 2 are returned. A negative
		// count is returned unchanged.
		int last_iteration_users_remaining = remaining_users;
		int index = 0;
		while(remaining_users > 0) {
            if (index == array_to_fill.length) {
            	// finished round -> check if any users were distributed in last round
            	index = 0;
            	if (last_iteration_users_remaining == remaining_users) {
            		// nothing could be distributed in the last round -> all limits reached
            		return remaining_users;
            	} else
            		last_iteration_users_remaining = remaining_users;
            }

			if (array_to_fill[index] < limit[index]) {
				// entry value is below its limit
				array_to_fill[index]++;
            	remaining_users--;
            }
            index++;
		}
		return remaining_users;
	}

	/**
	 * Scale "user_limits" down proportionally to a sum totaling "number_of_users", never exceeding any single limit.
	 * If sum(user_limits) <= number_of_users, a copy of the original array is returned.
	 *
	 * @param user_limits Limits for each entry
	 * @param number_of_users Target distribution
	 * @return equalized result
	 */
	private static int[] weightedDistribute(int number_of_users, int[] user_limits) {
		int total_user_limits = ArrayUtils.sum(user_limits);
		// Example: limits {10,30} with 20 users. Entry 0 gets round(20*0.25)=5 and entry 1 gets
		// min(15, 30, 20-5)=15.
		if (total_user_limits <= number_of_users)
			return (user_limits.clone()); // no need to check limits if lower than total

		int [] result = new int [user_limits.length];
		int users_remaining = number_of_users;
		int distributed_users = 0;
		// determine share of users for each entry
		float sum = (float) total_user_limits;
		// The loop ends early once the target is reached, and later entries stay 0. Each share is
		// capped by its own limit and by what is still unassigned.
		for (int i = 0; (i < user_limits.length) && (users_remaining > distributed_users); i++) {

			// calculate weights
			int limit = user_limits [i];
			int distributed = Math.min(Math.round(users_remaining * (limit / sum)),
			                           Math.min(limit, users_remaining - distributed_users));
			result [i] = distributed;
			distributed_users += distributed;
		}

		// Users lost to rounding are added one at a time, never past a limit.
		users_remaining = spreadRemainder(result, users_remaining - distributed_users, user_limits);

		if (users_remaining > 0)
			Debug.log.out("UserDistributionMap.weightedDistribute - need to distribute " + (total_user_limits - distributed_users) + " values, but all limits reached; possible concurrent modification?");

		return result;
	}

	/**
	 * Add values in source array to values in target array.
	 *
	 * @param source Source, values to add total to target
	 * @param target values to add user to
	 * @return sum of the added values
	 */
	private static int addTo(int[] source, int[] target) {
		// Returns the total of source, which is the number of users moved into target.
		checkEqualDimensions(source.length, target.length);

		int sum = 0;
		for (int i = 0; i < source.length; i++) {
			int num = source [i];
			sum += num;
			target [i] += num;
		}

		return sum;
	}

	/**
	 * Distribute given users over the test cases that are used in this map, on the given engine.
	 * <p>
	 * Note: this method assumes the map is sane (i.e. what is in array is not over the maximum allowed capacity).
	 *
	 * @param block current user distribution per test case
	 * @param engine_index engine to distribute users on
	 * @param user_count number of users to distribute
	 * @param total_users total number of users to distribute (can be higher than "user_count" if "block" is not null)
	 * @return number of users distributed
	 */
	private int distributeUsersToEngine(UserDistributionMap block, int engine_index, int user_count, int total_users) {
		if (user_count == 0)
			return 0;

		// users_table is the map's own row, so writes here change the map directly.
		int [] users_table = _num_users [engine_index];
		int [] user_limits = _maximum_user_limits [engine_index];
		// With a single test case, there is no minimum filling and no weighting. The case gets up
		// to its limit minus everything block holds on this engine.
		if (_testcases.length == 1) {
			int max = user_limits [0];
			if (block != null)
				max -= block.getUsersForEngine(engine_index); // minus already allocated
			return (users_table [0] = Math.min(user_count, max));
		}

		/*
		 * minimal filling
		 */
		int total_distributed = 0;
		// Minimal filling gives one user to each required entry still empty in block, in index
		// order, and stops as soon as user_count is used up.
		for (int i = 0; i < _testcases.length; i++) {
			if (_user_required[engine_index][i] &&
			    (block == null || block.getUsers(engine_index, i) == 0)) // required entry without users yet
			{
				users_table[i] += 1;
				if (++total_distributed == user_count) // done as soon as number of users is allocated
					return total_distributed;
			}
		}

		/*
		 * distribute number of users by weight
		 */
		int [] desired_distribution = computeDesiredUsersByTestcase(block, total_users);

		// modify desired distribution by available space
		for(int i = 0; i < desired_distribution.length; i++) {
			// Desired counts are clipped to the room left. Example: limit 10, 3 already here and 4
			// in block leaves space 3.
			int space = user_limits [i];
			space -= users_table[i];
			if (block != null)
				space -= block.getUsers(engine_index, i); // minus already allocated

			if (space < 0) { // should never happen
				Debug.log.out("UserDistributionMap.distributeUsersToEngine - detected overallocation for entry " + i);
				space = 0;
			}

			if (desired_distribution [i] > space)
			   	desired_distribution [i] = space;
		}

		// weightedDistribute scales the desired counts down to this target when they exceed it.
		// Otherwise it returns them unchanged, which may place fewer than the target.
		int target_distribution = user_count - total_distributed; // adjust remaining users

		// distribute users over mismatch table
		total_distributed += addTo(weightedDistribute(target_distribution, desired_distribution), users_table);

		// check distribution
		while (user_count > total_distributed) {
			// Leftover users go one at a time to the test case furthest below its weighted share.
			// The loop stops when no entry has both room and a positive deficit.
			int most_starved = findLeastUtilizedTestcase(block, total_users, engine_index);
			if (most_starved < 0) // none left, *should* not happen (means exceeded max capacity!)
				break;

			_num_users [engine_index] [most_starved]++; // increase count for most under-started one
			total_distributed++;
		}
		return total_distributed;
	}

	/**
	 * Determine which profile entry has the largest weighted deficit
	 *
	 * @param current_map optional "current" state of VU distribution (null if none)
	 */
	private int findLeastUtilizedTestcase(UserDistributionMap current_map, int users_to_distribute, int engine_index) {
		// Starting at zero means only positive deficits qualify, so -1 is returned when none
		// exists. Ties keep the lower index.
		float max_weighted_deficit = 0.0f;
		int most_starved = -1;

		// determine which profile entry has the largest weighted deficit
		for (int testcase_index = 0; testcase_index < _testcases.length; testcase_index++) {
			// if max number of users for engine and testcase is reached, skip
			int max_user = _maximum_user_limits [engine_index] [testcase_index];
			if (current_map != null)
				max_user -= current_map.getUsers(engine_index, testcase_index); // minus already allocated

			if (_num_users [engine_index] [testcase_index] >= max_user)
				continue; // reached maximum

			// calculate current number of users on testcase across all engines
			int users = getUsersForTestcase(testcase_index);
			// Room is checked for this engine only, but the deficit counts users across all
			// engines.
			if (current_map != null)
				users += current_map.getUsersForTestcase(testcase_index); // plus currently allocated

			// desired share of users (at least one) minus users already on this testcase
			float deficit = Math.max(1, (_testcase_weight[testcase_index] * users_to_distribute)) - users;
			if (deficit > max_weighted_deficit) {
				max_weighted_deficit = deficit;
				most_starved = testcase_index;
			}
		}
		return most_starved;
	}

	/**
	 * Attach engine listeners that update remaining engine capacities based on current live engine test statuses.
	 */
	public void attachTestStatusListeners() {
		// The locks are taken in this order: storage lock first, then map lock. Other code holding
		// both must use the same order. The position in the engine list becomes the engine index,
		// and the position in the profile entry definitions becomes the test case index, so both
		// lists must follow this map's ordering.
		synchronized (MetricStorageService.getModificationLock()) {
			LiveMetricService live_stats = LiveMetricService.getActiveInstance();
			LoadtestResult stats = live_stats.getTest();
			synchronized (_modification_lock) {
    			ListIterator<EngineMetricSetDefinition> stats_engines = stats.getDefinition().getEngineDefinition()
    				.getEngineList().listIterator();

    			while (stats_engines.hasNext()) {
    	            EngineMetricSetDefinition stats_engine_messages = stats_engines.next();
       	            // previousIndex() after next() is the index of the element just returned.
       	            live_stats.subscribeTo(stats_engine_messages.getSetId(),
       	                                   new EngineCapacityUpdater(stats_engines.previousIndex(),
       	                                                             stats_engine_messages));

       	            // add a live stats for each test case on this engine (if tracking)
		            if (_maximum_repeats != null) {
			            ListIterator<ProfileEntryMetricSetDefinition> iterator = stats_engine_messages.getTestSummaryDefinition()
				            .getProfileEntryDefinitions().listIterator();
			            while (iterator.hasNext()) {
				            ProfileEntryMetricSetDefinition messages = iterator.next();
				            live_stats.subscribeTo(messages.getSetId(), new EngineRepeatUpdater(stats_engines.previousIndex(),
				                                              iterator.previousIndex(), messages));
			            }
		            }
    	        }
			}
        }
	}

	/**
	 * Specialized listener on live engine stats messages for maintaining remaining engine capacity.
	 *
	 */
    class EngineCapacityUpdater extends SelectiveSampleProcessor
    {

    	/**
    	 * Writes into the enclosing map's shared capacity array while holding its lock.
    	 */
    	private final int _engine_index;

    	// entry index for USERS metric (user count)
        private final int _engine_users_definition;

        // entry index for TOTALCAP metric (total capacity of engine)
        private final int _engine_capacity_definition;

		public EngineCapacityUpdater(int current_engine_index, EngineMetricSetDefinition metric_definitions) {
			super(metric_definitions);
            _engine_users_definition = metric_definitions.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
            _engine_capacity_definition = metric_definitions.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
            // An OR of ints is negative when either value is negative, so one test rejects a
            // missing definition.
            if ((_engine_users_definition | _engine_capacity_definition) < 0)
                throw new IllegalArgumentException();
            _engine_index = current_engine_index;
        }

		@Override
		protected void processSample(ISample stats_message) {
            Object user_count = stats_message.getMetric(_engine_users_definition);
            Object total_capacity = stats_message.getMetric(_engine_capacity_definition);
            // Samples without numeric values for both metrics are ignored. Remaining capacity is
            // total minus current users; for example, 500 with 320 running leaves 180.
            if ((user_count instanceof Number) && (total_capacity instanceof Number))
	            synchronized(_modification_lock) {
	                _remaining_engine_capacities [_engine_index] = ((Number) total_capacity).intValue() -
	                    	((Number) user_count).intValue();
			   	}
		}
    }

	/**
	 * Specialized listener on live engine stats messages for updating maximum repetitions.
	 *
	 */
    class EngineRepeatUpdater extends SelectiveSampleProcessor
    {

		private final int _total_repeats_definition;
		private final int _engine_index;
		private final int _testcase_index;

		/**
		 * Listen for metric changes that which we are interested in and update the user distribution map accordingly.
		 *
		 * @param engine_index Index of engine to be modified when sample is received.
		 * @param testcase_index Index of test case on engine to be modified when sample is received.
		 * @param messages metric set definition that is passed into {@link #processSample(com.dalvinia.datamodel.metrics.Sample)}.
		 */
		public EngineRepeatUpdater(int engine_index, int testcase_index, ProfileEntryMetricSetDefinition messages) {
			super(messages);

			_engine_index = engine_index;
			_testcase_index = testcase_index;

	        _total_repeats_definition = messages.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
            // Same sign-bit test as above, covering all three indexes.
            if ((_engine_index | _testcase_index | _total_repeats_definition) < 0)
	            throw new IllegalArgumentException();
		}

		@Override
		protected void processSample(ISample stats_message) {

            Object completions = stats_message.getMetric(_total_repeats_definition);
            if (!(completions instanceof Number))
	            return;

            int repeats = ((Number) completions).intValue();
            synchronized(_modification_lock) {
                // The new limit is current users plus the repeat budget minus completions.
                // Example: budget 50, 30 completed and 5 users gives 25. getUsers re-enters the
                // lock that is already held.
                _maximum_user_limits [_engine_index] [_testcase_index] = getUsers(_engine_index, _testcase_index) +
	                _maximum_repeats [_engine_index] [_testcase_index] - repeats;
            }
		}
    }

	/**
	 * Returns formated version of user distribution map, broken into groups:
	 * <ol>
	 *      <li>Distribution of users per engine and per test case, with engine totals and percentages</li>
	 *      <li>Total users and percentage per test case</li>
	 * </ol>
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("engine");
		for (int i = 0; i < _testcases.length; i++) {
			result.append(",\t");
			result.append(_testcases[i].getName());
		}

		for (int i = 0; i < _num_engines; i++) {
			result.append("\r\n");
			result.append(i);
			for (int j = 0; j < _testcases.length; j++) {
				result.append(",\t\t");
				result.append(_num_users[i][j]);
			}
			result.append(",\t\t");
			result.append(getUsersForEngine(i));
			result.append(",\t\t");
			// With no users, 0f/0f is NaN and the int cast gives 0, so an empty map prints 0%.
			// Each getter locks separately, so the output is not one atomic snapshot.
			result.append((int)(((float)getUsersForEngine(i) / (float)getTotalUsers()) * 100));
			result.append("%");
		}

		result.append("\r\n\t\t");
		for (int i = 0; i < _testcases.length; i++) {
			if (i > 0) result.append("\t\t");
			result.append("--");
		}
		result.append("\r\n\t\t");
		for (int i = 0; i < _testcases.length; i++) {
			if (i > 0) result.append(",\t\t");
			result.append(getUsersForTestcase(i));
		}

		result.append("\r\n\t\t");
		for (int i = 0; i < _testcases.length; i++) {
			if (i > 0) result.append(",\t\t");
			result.append((int)(((float)getUsersForTestcase(i) / (float)getTotalUsers()) * 100));
			result.append("%");
		}
		return result.toString();
	}

	// cache for relative load profile weight of each test case (profile) - precalculates percentage once
	private final float[] _testcase_weight;
	// maximum number of users per engine and test case
	final int[][] _maximum_user_limits;
	// cache for per-engine per-testcase maximum number of repeats (REPEATS CONTROLLER)
	final int[][] _maximum_repeats;
	/**
	 * Guards the user counts, capacities and limits. It is shared with copies and taken by both
	 * listener types.
	 */
	final Object _modification_lock;
	// which engine & testcase combinations require at least one user
	private final boolean[][] _user_required;
	// number of remaining users that can fit into each engine. set from outside.
	final int[] _remaining_engine_capacities;
	// number of engines
	private final int _num_engines;
	// number of users per engine and test case
	private final int[][] _num_users;
	// test cases
	private final HTTPTestCase[] _testcases;
	// test case profile used
	private final LoadProfile _profile;
}
