package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.repository.Repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds references to the current EmbeddedDashboard Repository and LoadtestResult, keyed by
 * loadtest ID.
 */
public class EmbeddedDashboardContext
{
	private static final EmbeddedDashboardContext INSTANCE = new EmbeddedDashboardContext();
	
	private final Map<String,Entry> _entries = new ConcurrentHashMap<String,Entry>();
	/**
	 * Kept apart from the map and written without a lock. The default can therefore name an ID
	 * whose entry has already been removed; the no-arg getters then return null.
	 */
	private volatile String _defaultTestId;
	
	private EmbeddedDashboardContext()
	{
	}
	
	public static EmbeddedDashboardContext getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Registers a loadtest result and its repository under the given loadtest ID and makes it the default.
	 * 
	 * @param testId The loadtest ID.
	 * @param repository The repository version containing the loadtest datamodels.
	 * @param result The LoadtestResult datamodel.
	 */
	public void setLoadtestResult(String testId, Repository repository, LoadtestResult result)
	{
		// Null IDs are ignored because ConcurrentHashMap rejects null keys.
		if (testId == null)
			return;
		
		// Registering an existing ID replaces its entry and makes it the default again.
		_entries.put(testId, new Entry(repository, result));
		_defaultTestId = testId;
	}
	
	/**
	 * Returns the LoadtestResult for the given loadtest ID, or null if not found.
	 * 
	 * @param testId The loadtest ID.
	 * @return The registered LoadtestResult, or null.
	 */
	public LoadtestResult getLoadtestResult(String testId)
	{
		Entry e = testId != null ? _entries.get(testId) : null;
		return e != null ? e.result : null;
	}
	
	/**
	 * Returns the Repository for the given loadtest ID, or null if not found.
	 * 
	 * @param testId The loadtest ID.
	 * @return The registered Repository, or null.
	 */
	public Repository getRepository(String testId)
	{
		Entry e = testId != null ? _entries.get(testId) : null;
		return e != null ? e.repository : null;
	}
	
	/**
	 * Removes a loadtest result from the context.
	 * 
	 * @param testId The loadtest ID to remove.
	 */
	public void removeLoadtestResult(String testId)
	{
		if (testId == null)
			return;
		
		_entries.remove(testId);
		// The default is cleared only when it is the removed ID; any other default stays.
		if (testId.equals(_defaultTestId))
			_defaultTestId = null;
	}
	
	/**
	 * Sets the default testId used by the no-arg convenience getters.
	 * 
	 * @param testId The testId to promote to default.
	 */
	public void promoteToDefault(String testId)
	{
		// A null or unregistered ID leaves the current default unchanged.
		if (testId != null && _entries.containsKey(testId))
			_defaultTestId = testId;
	}
	
	/**
	 * Registers a loadtest result using its getName() as the key.
	 * 
	 * @param repository The repository version containing the loadtest datamodels.
	 * @param result The LoadtestResult datamodel.
	 */
	public void setLoadtestResult(Repository repository, LoadtestResult result)
	{
		// Nothing is registered for a null result or a result with a null name.
		String testId = result != null ? result.getName() : null;
		if (testId != null)
			setLoadtestResult(testId, repository, result);
	}
	
	/**
	 * Returns the default LoadtestResult, or null if none is registered.
	 * 
	 * @return The LoadtestResult, or null.
	 */
	public LoadtestResult getLoadtestResult()
	{
		return getLoadtestResult(_defaultTestId);
	}
	
	/**
	 * Returns the default Repository used for the dashboard, or null if none is registered.
	 * 
	 * @return The Repository, or null.
	 */
	public Repository getRepository()
	{
		return getRepository(_defaultTestId);
	}
	
	/**
	 * Returns the testId of the currently active default loadtest result.
	 * 
	 * @return The default testId, or null if none is registered.
	 */
	public String getTestId()
	{
		return _defaultTestId;
	}
	
	/**
	 * Returns true if a LoadtestResult is registered for the default testId.
	 * 
	 * @return true if a default result is available.
	 */
	public boolean hasLoadtestResult()
	{
		// The map is checked as well, because the default ID may outlive its entry.
		if (_defaultTestId != null && _entries.containsKey(_defaultTestId))
			return true;
		return false;
	}
	
	/**
	 * Clears all entries and default testId.
	 */
	public void clear()
	{
		_entries.clear();
		_defaultTestId = null;
	}
	
	private static final class Entry
	{
		/**
		 * Wrapping the pair lets a null repository or result be stored. ConcurrentHashMap would
		 * reject either as a bare value.
		 */
		final Repository repository;
		final LoadtestResult result;
		
		Entry(Repository repository, LoadtestResult result)
		{
			this.repository = repository;
			this.result = result;
		}
	}
}
