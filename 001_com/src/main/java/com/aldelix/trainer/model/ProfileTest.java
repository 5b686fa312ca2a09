package com.aldelix.trainer.model;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TimeSeries;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.PropertyMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
* Deprecated class.
* Stores metadata about the running profile based test.
*/
@Deprecated
public class ProfileTest extends TimedDataSource implements Serializable
{
	public ProfileTest(LoadProfile profile, Repository repository)
	{
		super( "ProfileTestStatistic" );
		_profile = profile;
		_parentProfile = profile;
	}

	@Override
	public String getName()
	{
		// The getter has a side effect. The first call after the name equals the profile name
		// prefixes it with the start time and stores the result. Later calls no longer match, so
		// the prefix is added only once. Example: "Profile A" becomes "<start date-time> Profile
		// A".
		String name = super.getName();
		if (_profile != null && name.equals( _profile.getName() )) {
			setName( DateUtil.toDateTimeString( new Date( getStartTime() ) ) + " " + name );
			return (getName());
		}
		else {
			return (name);
		}
	}

	/**
	* Returns the load profile associated with this ProfileTest.
	*/
	public LoadProfile getLoadProfile()
	{
		return _profile;
	}

	/**
	* Returns parent LoadProfile profile
	* @return parent LoadProfile if it exists.
	*/
	public LoadProfile getParentProfile()
	{
		// Falls back to the own profile when no parent was given.
		if (_parentProfile == null)
			return _profile;
		return _parentProfile;
	}

	/**
	* Returns the nth child BusinessCaseTest.
	*
	* @param <code>index</code>Index of the child BusinessCaseTest.
	* @return BusinessCaseTest instance
	*/
	public BusinessCaseTest getBusinessCaseTest(int index)
	{
		// Returns null past the end; a negative index is passed on to childAt unchecked.
		if (index >= getCompositeSize())
			return (null);
		return ((BusinessCaseTest) childAt( index ));
	}

	/**
	* Merges two datasources, not used at the moment.
	* 
	* @param <code>source_TimedDataSource</code> source ds.
	*/
	public void merge(TimedDataSource source_TimedDataSource)
	{}

	/**
	* Returns series of errors observer for this ProfileTest.
	* @return TimeSeries instance for error series.
	*/
	public TimeSeries getErrors()
	{
		return _seriesErrors;
	}

	/**
	* Returns the list of servers that are associated with this ProfileTest.
	* 
	* getMonitoredServers
	*
	* <P>
	* @return List<String> String list of server names.
	*/
	public java.util.List<String> getMonitoredServers()
	{
		return toList( _monitored_servers );
	}

	/**
	* Wraps names in an unmodifiable list; empty if names is null.
	*/
	private static List<String> toList(String[] names)
	{
		// A null array gives an empty list. Otherwise the result is a read-only view backed by the
		// stored array, so changes to that array are visible.
		if (names == null)
			return Collections.emptyList();
		else
			return Collections.unmodifiableList( Arrays.asList( names ) );
	}

	/**
	* Lists names of monitored engines.
	* @return String list of monitored engines.
	*/
	public java.util.List<String> getMonitoredEngines()
	{
		return toList( _monitored_engines );
	}

	/**
	* Sets names of monitored engines.
	*/
	public void setMonitoredEngines(String[] names)
	{
		// Stores the caller's array itself; its order fixes engine indexes in
		// getEngineStatisticId.
		_monitored_engines = names;
	}

	/**
	* Returns corresponding ServerStatisticId by given server statistic.
	*/
	public int getServerStatisticId(String server, int statistic_id)
	{
		// The statistic ID derives from the server's position in the monitored list, so reordering
		// that list changes every ID. An unknown name throws.
		int index = ArrayUtils.findInStringArray( _monitored_servers, server );
		if (index < 0)
			throw(new IllegalArgumentException( "Illegal server name: " + server + " not found in list." ));
		return (ProfileTestStatistic.getServerStatisticId( index, statistic_id ));
	}

	/**
	* Returns corresponding engine statistic ID by given engine statistic.
	*/
	public int getEngineStatisticId(String engine, int statistic_id)
	{
		// The engine's position in the monitored list determines the ID; an unknown name throws.
		int index = ArrayUtils.findInStringArray( _monitored_engines, engine );
		if (index < 0)
			throw(new IllegalArgumentException( "Illegal engine name: " + engine + " not found in list." ));
		return (ProfileTestStatistic.getEngineStatisticId( index, statistic_id ));
	}

	/**
	* Returns list of report settings.
	*/
	public Set<String> getReportSettingsList()
	{
		// The map is created lazily, so the result is never null. The returned key set is a live
		// view of the map.
		if (_report_settings == null)
			_report_settings = new HashMap<String, PropertyMap>();
		return (_report_settings.keySet());
	}
	
	static long DEFAULT_INTERVAL = 10000;
	private TimeSeries _tsUsers;

	private String[] _monitored_servers = null;
	private String[] _monitored_engines = null;
	/**
	 * Changing this breaks reading of instances that were already serialized.
	 */
	private static final long serialVersionUID = 1670392049355381509L;
	private TimeSeries _seriesErrors = new TimeSeries();
	private LoadProfile _profile;
	private LoadProfile _parentProfile;
	private HashMap<String, PropertyMap> _report_settings;
}
