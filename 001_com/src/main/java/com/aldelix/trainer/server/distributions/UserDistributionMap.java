/*
 * Keeps a grid of user counts by testcase and engine, plus per-engine, per-testcase and grand
 * totals that every write updates through setUsers, so the sums stay equal to the grid. Cells are
 * addressed with EngineIndex values from getEngineIndices, which yields engines in a new random
 * order on each iteration, and TestcaseIndex values from getTestcaseIndices, which are in
 * ascending order. Copying, clearing and adding whole maps are all built on setUsers, and toString
 * renders a table with totals and percentages.
 */
package com.aldelix.trainer.server.distributions;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** What I want is a lightweight class that takes some known maximum number of tests and maximum number of engines,
 *  assigns internal numeric IDs for each (0..max_num_tests, 0..max_num_engines), and has some methods that joins
 *  numbers of users to the appropriate positions on the map, as well as provide summaries in various ways.
 */
public class UserDistributionMap
	{
	/**
	 * Indexed [testcase][engine], the reverse of the argument order taken by setUsers and
	 * getUsers.
	 */
	private final int[][] _num_users;
	private final int[] _num_users_by_engine;
	private final int[] _num_users_by_testcase;
	/**
	 * Equals the sum of every cell as long as all writes go through setUsers.
	 */
	private int _num_users_total;
	
	public	UserDistributionMap(int num_engines, int num_testcases)
		{
		_num_users = new int [num_testcases][num_engines];
		_num_users_by_engine = new int[num_engines];
		_num_users_by_testcase = new int[num_testcases];
		_num_users_total = 0;
		}
	
	public	UserDistributionMap(UserDistributionMap active_distribution)
		{
		// The dimensions come from the source, and each cell is then copied through setUsers, so
		// the totals are rebuilt rather than copied.
		this(active_distribution.getNumEngines(), active_distribution.getNumCases());
		setUserDistribution(active_distribution);
		}

	public void clear()
		{
		// Writing 0 through setUsers also subtracts each old value from the totals, leaving them
		// at 0.
		for (EngineIndex e : getEngineIndices())
			for (TestcaseIndex t : getTestcaseIndices())
				setUsers(e, t, 0);
		}
	
	public void setUserDistribution(UserDistributionMap map)
		{
		// Walks the source map's indices, so this map needs at least the source's engine and
		// testcase counts or setUsers throws ArrayIndexOutOfBoundsException.
		for (EngineIndex e : map.getEngineIndices())
			for (TestcaseIndex t : map.getTestcaseIndices())
				setUsers(e, t, map.getUsers(e, t));
		}
	
	@Deprecated
	public void setUserDistribution(int[][] _result)
		{
		for (int e = 0; e < _result.length; e++)
			for (int t = 0; t < _result[e].length; t++)
				setUsers(new EngineIndex(e), new TestcaseIndex(t), _result[e][t]);
		}

	public static void checkEqualDimensions(UserDistributionMap a, UserDistributionMap b)
		{
		if (a.getNumEngines() != b.getNumEngines())
			throw new IllegalArgumentException("Engine index mismatch.");
		if (!a.getTestcaseIndices().equals(b.getTestcaseIndices()))
			throw new IllegalArgumentException("Testcase index mismatch.");
		}
	
	/** Takes a map of the same dimensions as "this," and adds to each cell.
	 */
	public void addUsers(UserDistributionMap map) throws IllegalArgumentException
		{
		// Reads map at this map's indices, so a map with fewer engines or testcases makes getUsers
		// throw ArrayIndexOutOfBoundsException.
		for (EngineIndex e : getEngineIndices())
			for (TestcaseIndex t : getTestcaseIndices())
				addUsers(map.getUsers(e, t), e, t);
		}

	public void addUsers(int n, EngineIndex engine_index, TestcaseIndex testcase_index)
		{
		setUsers(engine_index, testcase_index, getUsers(engine_index, testcase_index) + n);
		}
	
	public void addUsers(int n, EngineAndTestcaseIndex ix)
		{
		addUsers(n, ix.e, ix.t);
		}
	
	public List<EngineAndTestcaseIndex> getIndices()
		{
		List<EngineAndTestcaseIndex> result = new ArrayList<EngineAndTestcaseIndex>();
		for (EngineIndex e : getEngineIndices())
			for (TestcaseIndex t : getTestcaseIndices())
				result.add(new EngineAndTestcaseIndex(e, t));
		return result;
		}
	
	public Iterable<EngineIndex> getEngineIndices()
		{
		return new Iterable<EngineIndex>()
			{
			public Iterator<EngineIndex> iterator()
				{												// Shuffle all of the indices by shuffle shuffling the bejeezus out of them.
				// Each call to iterator builds its own shuffled order, so two loops over the same
				// Iterable can visit engines in different orders.
				final int[] is = new int[_num_users_by_engine.length];
				int i;
				for (i = 0; i < is.length; i++)
					is[i] = i;
				Random r = new Random();
				int j, temp;
				// Swaps every position with a random position anywhere in the array; for 3 engines
				// [0,1,2] might become [2,0,1].
				for (i = 0; i < is.length; i++)
					{
					j = r.nextInt(is.length);
					temp = is[j];
					is[j] = is[i];
					is[i] = temp;
					}
				
				return new Iterator<EngineIndex>()
					{
					private int i = 0;
					public EngineIndex next()
						{
						final EngineIndex result = new EngineIndex(is[i]);
						i++;
						return result;
						}
					public boolean hasNext()
						{ return i < _num_users_by_engine.length; }
					public void remove()
						{ throw new UnsupportedOperationException(); }
					};
				}
			};
		}

	public UserDistributionMap setUsers(EngineIndex engine_index, TestcaseIndex testcase_index, int new_value) throws ArrayIndexOutOfBoundsException
		{
		// Example: a cell holding 3 set to 5 gives a difference of 2, which is added to the cell,
		// its engine total, its testcase total and the grand total alike.
		final int difference = new_value - getUsers(engine_index, testcase_index);
		_num_users[testcase_index.i][engine_index.i] += difference;
		_num_users_by_engine[engine_index.i] += difference;
		_num_users_by_testcase[testcase_index.i] += difference;
		_num_users_total += difference;
		return this;
		}
	
	public int getUsers(EngineIndex engine_index, TestcaseIndex testcase_index) throws ArrayIndexOutOfBoundsException
		{
		return _num_users[testcase_index.i][engine_index.i];
		}
		
	public int getUsersForTestcase(TestcaseIndex testcase_index) throws IllegalArgumentException
		{
		try { return _num_users_by_testcase[testcase_index.i]; }
		catch (ArrayIndexOutOfBoundsException e)
			{ throw new IllegalArgumentException("testcase_index > number of testcases in profile"); }
		}
	
	public int getUsersForEngine(EngineIndex engine_index) throws IllegalArgumentException
		{
		try { return _num_users_by_engine[engine_index.i]; }
		catch (ArrayIndexOutOfBoundsException e)
			{ throw new IllegalArgumentException("engine_index > number of engines in profile"); }
		}
	
	public int getTotalUsers()
		{
		return _num_users_total;
		}
		
	public int getNumEngines()
		{
		return _num_users_by_engine.length;
		}
	
	public int getNumCases()
		{
		return _num_users_by_testcase.length;
		}
	
	public List<TestcaseIndex> getTestcaseIndices()
		{
		final List<TestcaseIndex> result = new ArrayList<TestcaseIndex>();
		int i;
		for (i = 0; i < _num_users_by_testcase.length; i++)
			result.add(new TestcaseIndex(i));
		return result;
		}
	
	public String toString()
		{
		return toString(null);
		}

	static private String getTestcaseName(int i, ITestcase[] tcs)
		{
		// Falls back to the numeric index when no names are given or the array is shorter than the
		// testcase count.
		if (tcs == null || i >= tcs.length) return Integer.toString(i);
		else return tcs[i].getName();
		}
	
	public String toString(ITestcase[] tcs)
		{
		StringBuffer buffer = new StringBuffer();
		buffer.append("engine");
		for (TestcaseIndex i : getTestcaseIndices())
			{
			buffer.append(",\t");
			buffer.append(getTestcaseName(i.i, tcs));
			}
		// Engine rows come out in random order because getEngineIndices shuffles.
		for (EngineIndex e : getEngineIndices())
			{
			buffer.append("\r\n");
			buffer.append(e.i);
			for (TestcaseIndex t : getTestcaseIndices())
				{
				buffer.append(",\t\t");
				buffer.append(getUsers(e, t));
				}
			buffer.append(",\t\t"); buffer.append(getUsersForEngine(e));
			// Engine share of the grand total, truncated: 30 of 120 users gives 0.25 times 100,
			// printed as 25%. When both counts are 0 the float division yields NaN, which the int
			// cast turns into 0.
			buffer.append(",\t\t"); buffer.append((int)(((float)getUsersForEngine(e) / (float)getTotalUsers()) * 100f)); buffer.append("%");
			}
		// Footer: dashes under the testcase columns, then each testcase total, then its percentage
		// of the grand total.
		buffer.append("\r\n\t\t");
		for (int i = 0; i < getNumCases(); i++)
			{ if (i > 0) buffer.append("\t\t"); buffer.append("--"); }
		buffer.append("\r\n\t\t");
		for (TestcaseIndex t : getTestcaseIndices())
			{ if (t.i > 0) buffer.append(",\t\t"); buffer.append(getUsersForTestcase(t)); }
		buffer.append("\r\n\t\t");
		for (TestcaseIndex t : getTestcaseIndices())
			{ if (t.i > 0) buffer.append(",\t\t"); buffer.append((int)(((float)getUsersForTestcase(t) / (float)getTotalUsers()) * 100f)); buffer.append("%"); }
		return buffer.toString();
		}
	}
