/*
 * Holds a count of users for each engine and testcase pair, plus cached totals per engine, per
 * testcase and overall. Every mutator (clear, both setUserDistribution forms, and the addUsers
 * overloads) writes through setUsers, which keeps those cached sums equal to the sums of the
 * cells, so the getters for engine, testcase and total counts read one stored value instead of
 * summing. Engine and testcase positions are passed as EngineIndex and TestcaseIndex objects whose
 * field i is used directly as the array index.
 */
package com.aldelix.trainer.server.distributions;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class UserDistributionMap {
	//first index is testcase, second index is engine
	private final int[][] _num_users;
	/**
	 * Cached sum of the cells for each engine; its length is the number of engines.
	 */
	private final int[] _num_users_by_engine;
	/**
	 * Cached sum of the cells for each testcase; its length is the number of testcases.
	 */
	private final int[] _num_users_by_testcase;
	private int _num_users_total;
	
	public UserDistributionMap(int num_engines, int num_testcases){
		_num_users = new int[num_testcases][num_engines];
		_num_users_by_engine = new int[num_engines];
		_num_users_by_testcase = new int[num_testcases];
		_num_users_total = 0;
	}
	
	/**
	 * Takes its dimensions from the given map, then copies each cell through setUsers so the
	 * cached sums are rebuilt rather than shared.
	 */
	public UserDistributionMap(UserDistributionMap active_distribution){
		this(active_distribution.getNumEngines(), active_distribution.getNumCases());
		this.setUserDistribution(active_distribution);
	}
	
	public void clear() {
		for (EngineIndex e : getEngineIndices())
			for (TestcaseIndex t : getTestcaseIndices())
				setUsers(e, t, 0);
	}
	
	public void setUserDistribution(UserDistributionMap map) {
		for (EngineIndex e : map.getEngineIndices())
			for (TestcaseIndex t : map.getTestcaseIndices())
				setUsers(e, t, map.getUsers(e, t));
	}

	/**
	 * Here the first index is the engine and the second the testcase, the reverse of the internal
	 * array's layout, and each row may have its own length.
	 */
	@Deprecated
	public void setUserDistribution(int[][] _result) {
		for (int e = 0; e < _result.length; e++)
			for (int t = 0; t < _result[e].length; t++)
				setUsers(new EngineIndex(e), new TestcaseIndex(t), _result[e][t]);
	}

	public static void checkEqualDimensions(UserDistributionMap a, UserDistributionMap b) {
		if (a.getNumEngines() != b.getNumEngines())
			throw new IllegalArgumentException("Engine index mismatch.");
		if (!a.getTestcaseIndices().equals(b.getTestcaseIndices()))
			throw new IllegalArgumentException("Testcase index mismatch.");
	}
	
	/**
	 * Iterates this map's own indices and reads the same positions from map, so map must have at
	 * least as many engines and testcases or getUsers throws.
	 */
	public void addUsers(UserDistributionMap map) throws IllegalArgumentException {
		for (EngineIndex e : getEngineIndices())
			for (TestcaseIndex t : getTestcaseIndices())
				addUsers(map.getUsers(e, t), e, t);
	}
	
	public void addUsers(int n, EngineIndex engine_index, TestcaseIndex testcase_index) {
		setUsers(engine_index, testcase_index, getUsers(engine_index, testcase_index)+n);
	}
	
	public void addUsers(int n, EngineAndTestcaseIndex ix) {
		addUsers(n, ix.e, ix.t);
	}

	/**
	 * Builds one pair for each engine and testcase combination, engine-major, so a 2 by 3 map
	 * yields 6 entries.
	 */
	public List<EngineAndTestcaseIndex> getIndices(){
		List<EngineAndTestcaseIndex> result = new ArrayList<EngineAndTestcaseIndex>();
		for (EngineIndex e : getEngineIndices())
			for (TestcaseIndex t : getTestcaseIndices())
					result.add(new EngineAndTestcaseIndex(e, t));
		return result;
	}

	public Iterable<EngineIndex> getEngineIndices(){
		return new Iterable<EngineIndex>(){
			@Override
			public Iterator<EngineIndex> iterator() {
				//produce an array of shuffled ints
				int[] is = new int[_num_users_by_engine.length];
				for (int i = 0; i < is.length; i++) is[i] = i;
				Random r = new Random();
				for (int i = 0; i < is.length; i++) {
					int j = r.nextInt(is.length);
					int temp = is[j];
					is[j] = is[i];
					is[i] = temp;
				}
				return new Iterator<EngineIndex>(){
					private int i = 0;
					@Override
					public EngineIndex next() {
						EngineIndex result = new EngineIndex(i);
						i++;
						return result;
					}
					@Override
					public boolean hasNext() {
						if (i < _num_users_by_engine.length)
							return true;
						else
							return false;
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/** Sets the number of users for an engine and testcase, keeping the per-engine, per-testcase
	 * and total counts in step.
	 * @param engine_index - the target engine
	 * @param testcase_index - the target testcase
	 * @param new_value - the desired number of users
	 * @throws ArrayIndexOutOfBoundsException if either index runs past the array length.*/
	public UserDistributionMap setUsers(EngineIndex engine_index, TestcaseIndex testcase_index, int new_value) throws ArrayIndexOutOfBoundsException{
		// Working from the difference lets one update move all four counters; setting a cell from
		// 3 to 5 gives 2, adding 2 to the cell, its engine sum, its testcase sum and the total.
		// Negative values are not rejected.
		final int difference = new_value-getUsers(engine_index, testcase_index);
		_num_users[testcase_index.i][engine_index.i] += difference;
		_num_users_by_engine[engine_index.i] += difference;
		_num_users_by_testcase[testcase_index.i] += difference;
		_num_users_total += difference;
		return this;
	}



	public int getUsers(EngineIndex engine_index, TestcaseIndex testcase_index) throws ArrayIndexOutOfBoundsException {
		return _num_users[testcase_index.i][engine_index.i];
	}

	public int getUsersForTestcase(TestcaseIndex testcase_index) throws IllegalArgumentException {
		try {
			// An index outside the array, negative or too large, is reported as
			// IllegalArgumentException rather than ArrayIndexOutOfBoundsException.
			return _num_users_by_testcase[testcase_index.i];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("testcase_index > number of testcases in profile");
		}
	}

	public int getUsersForEngine(EngineIndex engine_index) throws IllegalArgumentException {
		try {
			return _num_users_by_engine[engine_index.i];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("engine_index > number of engines in profile");
		}
	}

	public int getTotalUsers() {
		return _num_users_total;
	}

	public int getNumEngines() {
		return _num_users_by_engine.length;
	}

	public int getNumCases() {
		return _num_users_by_testcase.length;
	}
	
	public List<TestcaseIndex> getTestcaseIndices(){
		List<TestcaseIndex> result = new ArrayList<TestcaseIndex>();
		for (int i = 0; i < _num_users_by_testcase.length; i++) {
			result.add(new TestcaseIndex(i));
		}
		return result;
	}

	private static String getTestcaseName(int i, ITestcase[] tcs) {
		// Falls back to the numeric index when no names are given or the array is shorter than the
		// testcase count.
		if (tcs == null || i >= tcs.length)
			return Integer.toString(i);
		else
			return tcs[i].getName();
	}

	@Override
	public String toString() { return toString(null);	}

	/**
	 * Renders a tab-separated table: a header of testcase names, one row per engine with its
	 * cells, its total and its share of all users, then a row of testcase totals and a row of
	 * testcase shares.
	 */
	public String toString(ITestcase[] tcs) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("engine");

		for (TestcaseIndex i : getTestcaseIndices()) {
			buffer.append(",\t");
			buffer.append(getTestcaseName(i.i, tcs));
		}

		for (EngineIndex e : getEngineIndices()) {
			buffer.append("\r\n");
			buffer.append(e.i);
			for (TestcaseIndex t : getTestcaseIndices()) {
				buffer.append(",\t\t");
				buffer.append(getUsers(e, t));
			}
			buffer.append(",\t\t");
			buffer.append(getUsersForEngine(e));
			buffer.append(",\t\t");
			// Percentages are truncated toward zero; with no users at all the division gives NaN,
			// which the int cast turns into 0.
			buffer.append((int)(
					((float)getUsersForEngine(e)/(float)getTotalUsers())*100)
				);
			buffer.append("%");
		}
		buffer.append("\r\n\t\t");
		for (int i = 0; i < getNumCases(); i++) {
			if (i > 0) buffer.append("\t\t");
			buffer.append("--");
		}
		buffer.append("\r\n\t\t");
		for (TestcaseIndex t : getTestcaseIndices()) {
			if (t.i > 0) buffer.append(",\t\t");
			buffer.append(getUsersForTestcase(t));
		}
		buffer.append("\r\n\t\t");
		for (TestcaseIndex t : getTestcaseIndices()) {
			if (t.i > 0) buffer.append(",\t\t");
			buffer.append((int)(
					((float)getUsersForTestcase(t)/(float)getTotalUsers())*100)
				);
			buffer.append("%");
		}
		return (buffer.toString());

	}
}
