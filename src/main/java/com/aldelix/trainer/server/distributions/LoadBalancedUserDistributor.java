package com.aldelix.trainer.server.distributions;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;

/**
 * Places users on engines in proportion to each engine's remaining capacity, then splits each
 * engine's share across testcases by testcase weight. Per-call state lives in fields, so
 * distributeUsers is synchronized and getUsersForTestcase reflects only the last call. _result is
 * indexed [engine][testcase], the reverse of UserDistributionMap's internal layout.
 */
public final class LoadBalancedUserDistributor implements IUserDistributor {

	private int[][] _result;
	private int[] _remaining_engine_capacities;
	private float[] _testcase_weight;
	private int _num_engines;
	private boolean[][] _user_required;
	private int[][] _maximum_user_limits;

	@Override
	public synchronized UserDistributionResult distributeUsers(
			UserDistributionParameters params) {
		_maximum_user_limits = params._existing_distribution._maximum_user_limits;
		_remaining_engine_capacities = params._existing_distribution.getRemainingEngineCapacities();
		_num_engines = params._existing_distribution.getUserDistribution().getNumEngines();
		_testcase_weight = params._existing_distribution.getTestcaseWeights();
		_user_required = params._existing_distribution.getUserRequired();
		// _result holds only the users added by this call. Existing users stay in the starting
		// distribution and are subtracted wherever limits or targets are checked.
		_result = new int[params._existing_distribution.getUserDistribution().getNumEngines()][
		                  params._existing_distribution.getUserDistribution().getNumCases()];
		// The returned count is the users that could not be placed: beyond total capacity, engine
		// limits or testcase limits.
		final int unaccounted_users = distributeUsersLocked(
				params._existing_distribution.getUserDistribution(),
				params._users_to_add);
        final UserDistributionMap result = params._existing_distribution.createEmptyUserDistributionMap();
        result.setUserDistribution(_result);
        return new UserDistributionResult(result, unaccounted_users);
	}

	private static void checkEqualDimensions(int a, int b) {
		if (a != b)
			throw new IllegalArgumentException(""+a+" != "+b);
	}

	/** Get the number of users assigned to a testcase
	 * @param testcase_index - the index of the desired target testcase
	 * @return number of users allocated to a testcase
	 */
	public int getUsersForTestcase(int testcase_index)
														throws IllegalArgumentException {
		try{
			int users = 0;
			for(int i = 0; i < _result.length; i++)
				users += _result[i][testcase_index];
			return users;

		}catch(ArrayIndexOutOfBoundsException e){
			throw new IllegalArgumentException("testcase_index > number of testcases in profile");
		}
	}

	private int distributeUsersLocked(UserDistributionMap starting_distribution, int users_to_add){
		// A zero or negative request places nothing and reports nothing as unaccounted.
		if (users_to_add <= 0) return 0;

		//We always want to guarantee (if possible) that all "required" testcases are included
		//in our distribution. Thus, if we have unused capacity, we allocate first to the required
		//testcases.
		final int[] users_for_engine = new int[_remaining_engine_capacities.length];
		int users_allocated_to_engines = 0;
		{
			// This pass only counts one reserved user per engine for each required testcase the
			// engine has no users on yet. The actual placement happens in distributeUsersToEngine,
			// in the same order of checks. It stops once the reservations reach users_to_add. It
			// assumes _user_required has one row per remaining engine capacity.
			outer_0: for (int i = 0; i < users_for_engine.length; i++)
				for (int tc = _user_required[i].length-1; tc >= 0; tc--){
					if (_user_required[i][tc]){
						if (starting_distribution == null || starting_distribution.getUsers(new EngineIndex(i), new TestcaseIndex(tc)) == 0){
							users_for_engine[i]++;
							if (++users_allocated_to_engines >= users_to_add) break outer_0;
						}
					}
				}
		}

		int total_user_goal;

		final int total_capacity = ArrayUtils.sum(_remaining_engine_capacities);
		//Depending on how many users are free to be allocated, we might actually be able to do what we
		//would actually want to do, which is to figure out what would be the smartest way to distribute
		//users granting an overallocation privilege, and THEN figuring out what would be the smartest way
		//to get from the current state (which is "underallocated") to that target state. If an amount of slop
		//exists, this should come naturally from the reweighting algorithms we use.
		final int users_to_allocate = Math.min(users_to_add, total_capacity);

		//However, if we're allocating "later" (as when dynamic profiles were added) we're going to be
		//starting with an "already-solved" distribution whose desired population should influence our
		//new engine distributions (particularly for testcases whose population needs to be augmented -
		//otherwise, OTHER testcases could starve any testcase we care to name.)
		//
		//Therefore, if we're actually really allocating to a dynamic profile, we're going to make an
		//estimate of the "end users" by considering what distribution we would like to reach by the end
		//of allocating all users, concurrently with the existing user set.
		total_user_goal = users_to_allocate;
		// Weights are applied to the final population, not just the new users. For example, 40
		// existing plus 60 new gives a goal of 100, so a testcase weighted 0.3 aims for 30 in
		// total.
		if (starting_distribution != null)
			total_user_goal += starting_distribution.getTotalUsers();

		if (_num_engines == 1) {
			// Requests above total capacity were capped, so they come back in the unaccounted
			// count.
			return users_to_add - distributeUsersToEngine(starting_distribution, 0, users_to_allocate, total_user_goal);
		} else {
			//we need to split the users up somehow.
			//we can do that reasonably by figuring our the ratio of engine capacity.

			final float[] engine_capacity_weight = new float[_remaining_engine_capacities.length];
			// For example, capacities 30 and 10 give weights 0.75 and 0.25.
			for (int i = 0; i < _remaining_engine_capacities.length; i++)
				engine_capacity_weight[i] = (float)_remaining_engine_capacities[i]/total_capacity;
			//note that our "users for engine" may include required users.

			for (int i = 0; i < users_for_engine.length && users_allocated_to_engines < users_to_add; i++) {
				// Truncation leaves leftovers. For example, 7 users with weights 0.75 and 0.25
				// gives 5 and 1, and the remaining 1 goes through the leftover loop below.
				final int suggested_increase = (int)(users_to_allocate * engine_capacity_weight[i]);
				//but, we need to truncate that by how many users we're going to allocate to the engine
				//that isn't already allocated, both in terms of available memory and in terms of total users
				//to allocate.
				int maxincrease = ArrayUtils.sum(_maximum_user_limits[i]);
				if (starting_distribution != null)
					maxincrease -= starting_distribution.getUsersForEngine(new EngineIndex(i));
				//then figure out the maximum number we can allocate as a whole
				maxincrease = Math.min(maxincrease, users_to_allocate - users_allocated_to_engines);
				//then use the minimum of these two numbers.
				maxincrease = Math.min(maxincrease, suggested_increase);
				//then, subtract from "users to allocate".
				int users_to_allocate_to_engine = maxincrease - users_for_engine[i];
				// Reserved required users are already counted in users_for_engine, so only the
				// excess over them is added. An engine whose reservations exceed its share keeps
				// just the reservations.
				if (users_to_allocate_to_engine > 0) {
					users_for_engine[i] += users_to_allocate_to_engine;
					users_allocated_to_engines += users_to_allocate_to_engine;
				}
			}

			//once that's done, the "leftovers" represent additional per-engine users
			//to allocate; each goes to the engine with the most remaining capacity.

			for (; users_to_allocate > users_allocated_to_engines; users_allocated_to_engines++){
				// Each pass gives one user to the engine with the most headroom. Headroom is the
				// smaller of its testcase limit sum less existing and planned users, and its
				// remaining capacity less planned users. Ties go to the lowest index, and the loop
				// stops once no engine has positive headroom.
				int engine_index = -1;
				int greatest_engine_capacity = Integer.MIN_VALUE;
				for (int i = 0; i < _remaining_engine_capacities.length; i++){
					int users = users_for_engine[i];
					if (starting_distribution != null)
						users += starting_distribution.getUsersForEngine(new EngineIndex(i));
					final int remaining_capacity = Math.min(
							ArrayUtils.sum(_maximum_user_limits[i])-users,
							_remaining_engine_capacities[i]-users_for_engine[i]);
					if (remaining_capacity > greatest_engine_capacity){
						greatest_engine_capacity = remaining_capacity;
						engine_index = i;
					}
				}

				//we should now have the engine to which we want to allocate a user.
				if (greatest_engine_capacity > 0){
					users_for_engine[engine_index]++;
				}else{
					//no engine is capable of any further allocations!
					break;
				}
			}

			// Engines may take fewer than planned when testcase limits bind, so the shortfall is
			// recomputed from what they actually accepted.
			int users_distributed = 0;
			//once we've done this try to allocate its users.
			for (int i = 0; i < _remaining_engine_capacities.length; i++){
				users_distributed += this.distributeUsersToEngine(starting_distribution, i, users_for_engine[i], total_user_goal);
			}

			return users_to_add - users_distributed;
		}
	}

	/**
	 * The wanted additions per testcase are goal times weight, less users added so far across all
	 * engines, less existing users, floored at 0. For example, with goal 100, weight 0.3, 20
	 * existing and 4 added, the result is 6. Engines processed earlier therefore reduce what later
	 * engines are asked for.
	 */
	private int[] computeDesiredUsersByTestcase(UserDistributionMap starting_distribution, int user_total_goal) {
		final int[] remainingusers = new int[starting_distribution.getNumCases()];
		for (int tc = 0; tc < remainingusers.length; tc++) {
			//we determine this by figuring out how many users we'd like to see on this
			//testcase once we've allocated all currently undeployed users. That determines how many users
			//we'd like to add to a testcase. Then, we look at how many justt we've allocated to this testcase
			//and how many we're already running. The rest of it is what we want to distribute to
			//this testcase for this engine.
			int users_for_tc = (int)(user_total_goal * _testcase_weight[tc]);
			//ok, now we need to subtract from this the amount we currently have.
			users_for_tc -= this.getUsersForTestcase(tc);
			users_for_tc -= starting_distribution.getUsersForTestcase(new TestcaseIndex(tc));
			remainingusers[tc] = Math.max(users_for_tc, 0);
		}
		return remainingusers;
	}

	/**
	 * Hands out one unit per index still below its limit, round robin, and mutates target. It
	 * returns whatever is left once a full pass places nothing.
	 */
	private static int spreadRemainder(int[] target, int remainder, int[] limits){
		checkEqualDimensions(target.length, limits.length);

		int last_remainder_at_reset = remainder;
		int cursor = 0;
		while(remainder > 0){
			// A full pass with no progress means every index is at its limit.
			if (cursor == target.length){
				cursor = 0;
				//this algorithm works by reaching all indexes. If it can't, we therefore
				//have a dogpile problem and must give up.
				if (last_remainder_at_reset == remainder)
					return remainder;
				last_remainder_at_reset = remainder;
			}
			if (target[cursor] < limits[cursor]){
				target[cursor]++;
				remainder--;
			}
			cursor++;
		}
		return remainder;
	}

	/**
	 * Spreads value across the indexes in proportion to their limits, never exceeding a limit.
	 */
	private static int[] weightedDistribute(int value, int[] limits){

		// When the limits cannot absorb value, the limits themselves are returned, so the caller
		// receives fewer than value.
		int total_limit = ArrayUtils.sum(limits);

		if (total_limit <= value)
			return limits.clone();

		final int[] result = new int[limits.length];

		int i = 0;

		int distributed = 0;

		// Each share is rounded and capped by its own limit and by what is still unassigned, so
		// rounding up never overshoots value. For example, value 4 with limits 3,3,3 gives 1,1,1,
		// and spreadRemainder then makes it 2,1,1.
		for (; i < limits.length && value > distributed; i++) {
			final int limit = limits[i];
			final int distribution = Math.min(
					Math.round(value*((float)limit/total_limit)),
					Math.min(limit, value - distributed));
			result[i] = distribution;
			distributed += distribution;
		}

		int remainder = value - distributed;

		//we've now distributed all of the values. At this point the tricky problem remains to
		//spread any extra remaining value across all axes.
		remainder = spreadRemainder(result, remainder, limits);

		if (remainder > 0) {
			Debug.log.out("UserDistributionMap.weightedDistribute - need to distribute "
					+(total_limit-distributed)+" values, but all limits reached; possible concurrent modification?");
		}

		return result;
	}

	/**
	 * Adds source into target element by element and returns the sum of source.
	 */
	private static int addTo(int[] source, int[] target) {
		checkEqualDimensions(source.length, target.length);
		int sum = 0;
		for (int i = 0; i < source.length; i++) {
			int v = source[i];
			sum += v;
			target[i] += v;
		}
		return sum;
	}

	/**
	 * Returns the number of users placed on this engine and writes them into its _result row. The
	 * order is required testcases, then weighted by desire, then least-utilized fallback. A
	 * non-null starting_distribution is required.
	 */
	private int distributeUsersToEngine(UserDistributionMap starting_distribution, int engine_num, int users_for_engine, int user_total_goal) {
		if (users_for_engine == 0) return 0;

		int[] numusers = _result[engine_num];
		int[] user_limits = _maximum_user_limits[engine_num];

		if (starting_distribution.getNumCases() == 1) {
			int max_users = user_limits[0];
			//with a single testcase, the engine can take up to that testcase's limit,
			//less the users it is already running.
			max_users -= starting_distribution.getUsersForEngine(new EngineIndex(engine_num));
			// The single-testcase path assigns the row entry rather than adding to it.
			return numusers[0] = Math.min(users_for_engine, max_users);
		}

		int users_distributed = 0;

		//if one or more testcases need default users, we need to add those.
		//since we *guarantee* that we will run at least one user for each such testcase,
		//we can safely do just that here.
		for (int tc = 0; tc < starting_distribution.getNumCases(); tc++) {
			// This mirrors the reservation pass in distributeUsersLocked: one user per required
			// testcase this engine has none of. It returns early if reservations use up the
			// engine's share.
			if (_user_required[engine_num][tc]
					&& starting_distribution.getUsers(new EngineIndex(engine_num),
							new TestcaseIndex(tc)) == 0) {
				numusers[tc]++;
				if (++users_distributed == users_for_engine) return users_distributed;
			}
		}

		// Computed after the required users were written into _result, so those users count
		// against each testcase's desire.
		int[] desiredusers = computeDesiredUsersByTestcase(starting_distribution, user_total_goal);
		//(we now have an amount for each testcase.) Because we're running a maxdeployment
		//algorithm, though, we might be saturated. So, we need to look really hard at the initial state of the variable.
		//For each testcase, if the given testcase is just an obvious overallocation we can
		//then simply make sure that we limit what we desire to the purview of what's available.
		//This also ensures that if a value is only being added it will be assigned appropriately.
		//(the worst bug would be for every value added that starves off the capacity of some other
		//testcase.)
		for (int tc = 0; tc < desiredusers.length; tc++) {
			// Headroom is the engine's limit for the testcase, less users added this call and
			// users already running there.
			int maxincrease = user_limits[tc] - numusers[tc];
			//the users this engine already runs for the testcase also count against its limit.
			maxincrease -= starting_distribution.getUsers(new EngineIndex(engine_num), new TestcaseIndex(tc));
			if (maxincrease < 0){
				Debug.log.out("UserDistributionMap.distributeUsersToEngine - detected overallocation for entry "+tc);
				maxincrease = 0;
			}
			if (desiredusers[tc] > maxincrease)
				desiredusers[tc] = maxincrease;
		}

		//if the deployment is ranked (weighted) too heavily to one side,
		//this might not work out so well. So, instead of doing that, we can consider
		//spreading the users by this ratio. That's more algorithmically sound.
		//(Otherwise, a profile with 1 and 100 simply won't deploy the 1.)

		int[] distributions = weightedDistribute(users_for_engine - users_distributed, desiredusers);
		users_distributed += addTo(distributions, numusers);

		//Our remaining users should reflect users for which no other allocation can be made.
		//We therefore allocate the remaining ones by looking for the testcase which can be allocated to.
		for (; users_for_engine > users_distributed; users_distributed++) {
			// The fallback places users one at a time until no testcase on this engine has
			// headroom and unmet demand.
			int least_utilized_testcase = this.findLeastUtilizedTestcase(starting_distribution, user_total_goal, engine_num);
			if (least_utilized_testcase >= 0) {
				_result[engine_num][least_utilized_testcase]++;
			} else {
				//we're out of least utilized testcases.
				break;
			}
		}

		return users_distributed;
	}

	/**
	 * Returns -1 when every testcase is at its engine limit or already at or above its target.
	 * Ties keep the lowest index.
	 */
	private int findLeastUtilizedTestcase(UserDistributionMap starting_distribution, int total_user_goal, int engine) {
		int least_utilized_testcase = -1;
		float highest_differential = 0f;
		for (int i = 0; i < starting_distribution.getNumCases(); i++) {
			//the least-utilized testcase is defined as the testcase with the highest difference between the number of
			//users assigned to a testcase and the number of estimated users for that testcase.
			final int maxusers = _maximum_user_limits[engine][i] - starting_distribution.getUsers(new EngineIndex(engine), new TestcaseIndex(i));
			if (_result[engine][i] < maxusers) {
				int users_for_testcase = getUsersForTestcase(i);
				users_for_testcase += starting_distribution.getUsersForTestcase(new TestcaseIndex(i));
				// The target is at least 1, so a testcase with zero weight and no users can still
				// receive one.
				float users_testcase_should_have = Math.max(1f, total_user_goal * _testcase_weight[i]);
				float differential = users_testcase_should_have - users_for_testcase;
				if (differential > highest_differential){
					least_utilized_testcase = i;
					highest_differential = differential;
				}
			}
		}
		return least_utilized_testcase;
	}
}
