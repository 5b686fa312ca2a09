/*
 * Holds a load test's setup: a synchronized, ordered list of LoadProfileEntry objects, each a
 * testcase with its own weight, speed and think time, plus the duration configuration, the stepped
 * virtual-user profile, the sample period and the report, analysis and goal settings. Construction
 * fills defaults from SystemProperties, and prepareForTest and configureProxies then ready the
 * entries for a run. validate() runs a fixed chain of checks and returns the first failure code,
 * or else a license tier. commandRemove takes entries out and hands back TestCaseConfiguration
 * records whose restore() puts them back. readObject turns the legacy per-testcase property
 * Hashtable into entries when a stored profile has no entry list.
 */
package com.aldelix.trainer.model;

import com.dalvinia.net.NetworkSpeedSettingManager;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TimedNumber;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.net.http.proxy.BasicInheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.InheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.ServerMonitorLimitResult;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Duration;
import com.dalvinia.util.PropertyMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LoadProfile extends TestCase implements Serializable, Cloneable
{
	/**
	 * Fixed so that saved profiles keep deserializing; a new value would make existing stored
	 * profiles unreadable.
	 */
	static final long serialVersionUID = -1559982846500746328L;
	/**
	 * These limits come from SystemProperties only for newly built profiles; when an object is
	 * deserialized, field initializers of a serializable class do not run, so the stored values
	 * are used.
	 */
	private int _max_recorded_errors=SystemProperties.getInstance().getErrorRecordingLimit();
	private int _max_recorded_error_pages=SystemProperties.getInstance().getErrorPageLimit();
	private int _max_recorded_warnings=SystemProperties.getInstance().getWarningRecordingLimit();
	/**
	 * Null means "use the defaults"; getAnalysisSettings returns
	 * BaselineAnalysisSettings.getDefaultSettings() in that case.
	 */
	private BaselineAnalysisSettings _analysis_settings;
	/**
	 * Stays null when no failure goal applies; the constructor sets it from the default page
	 * failure rate ceiling.
	 */
	private com.dalvinia.datamodel.goals.FailureRateGoal _failure_goal=null;
	private UserLevelSelector _user_level_selector=null;
	/**
	 * Created lazily by getProxyConfiguration and not copied separately by clone.
	 */
	private InheritableProxyStrategyConfiguration _proxy_config;
	
	/**
	 * Null makes getMetricCollectionConfig return the default collection configuration; clone
	 * copies it when set.
	 */
	private MetricCollectionConfiguration _metric_collection=null;
		
	

	/**
	 * Legacy table mapping each testcase to its property table, keyed by the string constants such
	 * as PACING and BROWSER. It exists only while legacy file attributes are preserved;
	 * upgradePropertiesTable reads it, and clone, commandRemove and LegacyTestCaseConfiguration
	 * handle it only when it is non-null.
	 */
	@Deprecated
	private Hashtable<HTTPTestCase,Hashtable<String,Object>> _hash=null;
			 
	
	
	

    /**
     * With adjust_proxies true, prepareForTest runs on the single entry right after it is added.
     */
    public LoadProfile(String name,LoadProfileEntry item_to_add, boolean adjust_proxies)
    {
    	this(name);
    	this.add(item_to_add);
    	if (adjust_proxies)
    		this.prepareForTest();
    }

	/**
	 * Sets up an empty entry list with capacity 4, a fixed-duration configuration, a stepped VU
	 * profile, the default sample period and, when configured, the default failure goal.
	 */
	public LoadProfile(String name)
	{
		super();
		setName(name);
				
		initEntryList(4);
		if (SystemProperties.getInstance().willPreserveLegacyFileAttributes())
			_hash = new Hashtable<HTTPTestCase,Hashtable<String,Object>>(0);
		_testConfig = new FixedDurationConfiguration();
		_vu_profile = new VUProfileStep();	
		this.initDefaultSamplePeriod();
		
		// The ceiling is a percentage, and a negative value means no goal. For example, 5 becomes
		// FailureRateGoal(0.05), while -1 leaves _failure_goal null.
		float ceiling=SystemProperties.getInstance().getDefaultPageFailureRateGoal();
		if (ceiling>=0f)
			_failure_goal=new FailureRateGoal(ceiling/100f);
	}
	
	/**
	 * Builds a profile holding a single entry, with proxies configured from the
	 * default proxy strategy configuration.
	 */
	public static LoadProfile prepareSingleEntryProfile(String default_profile_name, LoadProfileEntry tc_entry, ParameterSetProvider listener)
	{
		LoadProfile profile = new LoadProfile(default_profile_name);
		profile.add(tc_entry);
		// Entries are prepared before the proxy settings are applied to them.
		profile.prepareForTest();
		ProxyStrategyConfiguration proxyconfig = DefaultProxyStrategyConfiguration.getInstance();
		ProxySelectionStrategy strategy;
		
		boolean proxify;
		
		// Both values are read under the shared configuration's lock, so the strategy and the
		// proxify flag come from the same state even if another thread changes the configuration.
		synchronized (proxyconfig)
		{
			strategy = proxyconfig.getStrategy();
			proxify = proxyconfig.willProxifyTestcase();
		}
		
		profile.configureProxies(strategy, proxify, listener);
		return profile;
	}

	public void configureProxies(ProxySelectionStrategy strategy, boolean willProxifyTestcase,
			ParameterSetProvider listener)
	{
		// A single address factory from the strategy is shared by every entry.
		iProxyAddressFactory tc_strategy = strategy.getProxyCalculator();
		
		
		for (LoadProfileEntry t : _entries)
		{
			t.setProxyCalculator(tc_strategy);
			if (willProxifyTestcase)
			{
				// When proxifying, each entry's testcase is rewritten by a command that uses the
				// same factory and reports through the listener.
				new ProxifyTestcaseCommand(t.getTestcase(), tc_strategy, listener).execute();
			}
		}
	}

	private void initEntryList(int initial_capacity)
	{
		// Single calls are synchronized on the list, but a caller that walks the list with an
		// iterator has to hold the list's lock, as commandRemove does.
		_entries = Collections.synchronizedList(new ArrayList<LoadProfileEntry>(initial_capacity));
	}

	@Override
	public Object deepClone() throws CloneNotSupportedException
	{
		// Delegates to clone, so the copy depth is the one clone gives.
		return clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies only the field references, so the clone would share _entries with
		// this profile; initEntryList gives it its own list before it is filled.
		LoadProfile clone = (LoadProfile) super.clone();
		
		clone.initEntryList(_entries.size());
		Iterator<LoadProfileEntry> iter_entries = _entries.iterator();
		while (iter_entries.hasNext())
		{
			LoadProfileEntry e = iter_entries.next();
			// Each entry is cloned, so editing an entry of the copy leaves the original's entry
			// unchanged.
			clone._entries.add((LoadProfileEntry) e.clone());
		}
		
		// Only these two concrete types are cloned; a configuration or profile of any other type
		// stays shared with the original through super.clone.
		if (_testConfig != null && _testConfig instanceof FixedDurationConfiguration)
		{
			clone.setTestDurationConfiguration((TestDurationConfiguration) _testConfig.clone());
		}
		if (_vu_profile != null && _vu_profile instanceof VUProfileStep)
		{
			clone.setVUProfile((VUProfile) ((VUProfileStep) _vu_profile).clone());
		}
	
		if (_hash != null)
		{
			// Copied one level deep: a new outer table and a clone of each inner table. The
			// HTTPTestCase keys, and the values inside the inner tables, stay shared.
			clone._hash = new Hashtable<HTTPTestCase,Hashtable<String,Object>>(this._hash.size()); 
			Iterator<Map.Entry<HTTPTestCase,Hashtable<String,Object>>> iter = _hash.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<HTTPTestCase,Hashtable<String,Object>> e = iter.next();
				clone._hash.put(e.getKey(), (Hashtable<String, Object>) e.getValue().clone());
			}
		}
		// The selector and the goal stay shared between the original and the clone.
		clone._user_level_selector=this._user_level_selector;
		clone._failure_goal=this._failure_goal;
		if (_metric_collection!=null)
		{
			clone._metric_collection=_metric_collection.clone();
		}
		if (_report_settings!=null)
		{
			// Each map is copied too, since the results panel edits a stored map in place.
			clone._report_settings=new HashMap<String,PropertyMap>();
			for (Map.Entry<String,PropertyMap> e : _report_settings.entrySet())
				clone._report_settings.put(e.getKey(), e.getValue().clone());
		}
		
		return clone;
	}
		
	/**
	 * @return true if an entry runs a real-browser testcase.
	 */
	public boolean includesBrowserTestcases()
	{
		// An entry counts as a browser testcase when its testcase is not an HTTPTestCase. An empty
		// profile gives false here and in includesHTTPTestcases.
		for (LoadProfileEntry entry : getEntries())
			if (!(entry.getITestcase() instanceof HTTPTestCase))
				return true;
		return false;
	}

	/**
	 * @return true if an entry runs an HTTP testcase.
	 */
	public boolean includesHTTPTestcases()
	{
		for (LoadProfileEntry entry : getEntries())
			if (entry.getITestcase() instanceof HTTPTestCase)
				return true;
		return false;
	}

	public List<LoadProfileEntry> getEntries()
	{
		// A read-only view over the live list, so later adds and removals show through it.
		return Collections.unmodifiableList(_entries);
	}
	public LoadProfileEntry getEntry(int position)
	{
		return _entries.get(position);
	}
	
	public int findEntry(LoadProfileEntry find_me)
	{
		return _entries.indexOf(find_me);
	}
	
	public int getNumberEntries()
	{
		return _entries.size();
	}
	/**
	 * Returns a type-checked view of the underlying entry list. Changes made
	 * through it are not announced to observers of this LoadProfile.
	 * @return
	 */
	public List<LoadProfileEntry> getModifiableEntryList()
	{
		// Writes go straight to _entries, and an element that is not a LoadProfileEntry is
		// rejected at runtime.
		return Collections.checkedList(_entries, LoadProfileEntry.class);
	}
	
	public int getNumberStats()
	{
		// Starts at 1 and adds each testcase's own count. For example, testcases with 3 and 4
		// stats give 1+3+4=8.
		int number = 1;
	    
		for (LoadProfileEntry entry : _entries)
		{
			number+=entry.getITestcase().getNumberStats();		
		}
		
		return number;
	}

	public void prepareForTest()
	{
		for (LoadProfileEntry entry : _entries)
		{
			entry.prepareForTest();
		}
	}

	public int getTotalWeight()
	{
		int total=0;
		for (LoadProfileEntry entry : _entries)
		{
			// Weights are summed as they are, with no scaling. For example, weights 60 and 40 give
			// 100, and an empty profile gives 0.
			total+=entry.getWeight();
		}
		return total;
	}

	public int size()
	{
		return _entries.size();
	}

	public void add(LoadProfileEntry lpe)
	{
		// add and both remove methods leave observers unnotified; commandRemove and removeAll
		// notify them.
		_entries.add(lpe);
	}

	public boolean remove(LoadProfileEntry lpe)
	{
		return _entries.remove(lpe);
	}

	public LoadProfileEntry remove(int index)
	{
		return _entries.remove(index);
	}

	/**
	 * Removes every configuration of the given testcase, recording each removal
	 * in unconfigurations so it can be restored later.
	 */
	public void commandRemove(HTTPTestCase testcase, List<TestCaseConfiguration> unconfigurations)
	{
		boolean changed = false;
		// The list is locked for the whole walk, because removal goes through its iterator.
		synchronized (_entries)
		{
			ListIterator<LoadProfileEntry> iter = _entries.listIterator();
			while (iter.hasNext())
			{
				LoadProfileEntry entry = iter.next();
				HTTPTestCase entryTc = entry.getTestcase();
				// testcase must be non-null here. The record's constructor steps the iterator back
				// and removes the entry, so the loop carries on with the following element.
				if (testcase.equals(entryTc))
				{
					unconfigurations.add(new ListTestCaseConfiguration(iter));
					changed=true;
				}
									
		    }
		}
		
		// The legacy table is checked only after the list is done; LegacyTestCaseConfiguration's
		// constructor removes the table's row for the testcase.
		if (_hash!=null)
			if (_hash.containsKey(testcase))
			{
				unconfigurations.add(new LegacyTestCaseConfiguration(testcase));
				changed = true;
			}
		if (changed)
		{
			// Observers are told only when at least one record was created.
			this.setChanged();
			notifyObservers(LoadProfile.this);
		}
		return;
	}

	public synchronized void removeAll()
	{	
		// Observers are notified even if the list was already empty.
		_entries.clear();
		this.setChanged();
		notifyObservers(LoadProfile.this);
		return;
	}
		
	public long getMaxDuration()
	{
		long max_duration=0;
		
		for( ListIterator<LoadProfileEntry> profile_iter=this.getEntries().listIterator(); 
			 profile_iter.hasNext();)
		{
			
			LoadProfileEntry entry = profile_iter.next();
			
			// Each entry is estimated at its own download speed with a rate of 100 and its own
			// think time; the result is the largest estimate, or 0 for no entries.
			long duration=
				entry.getTestcase().estimateDuration(entry.getSpeed().getDownloadSpeedBitsPerSec(), 100d, entry.getThinkTimeGenerator());
			if (duration>max_duration)
				max_duration=duration;
		}
		
		return max_duration;
	}
	
	/**
	 * @return the estimated duration, in milliseconds, of one play of the longest testcase, at
	 * each entry's network speed and think times.
	 */
	public long getDurationOfLongestTestcase()
	{
		// Differs from getMaxDuration only in the rate given to estimateDuration, which here is
		// the default recording speed.
		final int recording_rate = NetworkSpeedSettingManager.getInstance().getDefaultRecordingSpeed();
		long longest = 0;
		for (LoadProfileEntry entry : getEntries())
			longest = Math.max(longest, entry.getITestcase().estimateDuration(
				entry.getSpeed().getDownloadSpeedBitsPerSec(), recording_rate, entry.getThinkTimeGenerator()));
		return longest;
	}

	public long getTotalDuration()
	{
		 // Only a fixed-duration configuration yields a total. A negative estimate becomes 0, and
		 // a null or run-to-completion configuration gives 0.
		 if (_testConfig!=null && _testConfig instanceof FixedDurationConfiguration)
		 {
			 long ms=((FixedDurationConfiguration) _testConfig).getEstimatedDuration(this).toMilliSeconds();
			 if (ms>0)
				 return ms;
			 else 
				 return 0;
		 }
		 else
		 {
			return 0;
		 }
    }
	
	/**
	 * Is it a complete, reasonable, legal loadprofile?
	 * 
	 * @return one of the VALID_* or INVALID/error codes of this class
	 */
	public int validate()
	{
		
		// The checks run in a fixed order and the first failure returns, so that order decides
		// which code is reported when several problems exist at once.
		if (_vu_profile==null || !(_vu_profile instanceof VUProfileStep))
		{
			return INVALID_DATA;
		}
		
		VUProfileStep sd=(VUProfileStep) _vu_profile;
		int starting=sd.getStartUsers();
		// Stays -1 unless a limit is active, and it is compared only under getLimitActive below.
		int final_limit=-1;
			
		if (sd.getLimitActive())
		{
			final_limit=sd.getLimitUsers();
		}
		
		long duration=this.getTotalDuration();
		
		// A zero or negative duration is rejected only for fixed-duration tests.
		if (duration<=0 && _testConfig instanceof FixedDurationConfiguration)
			return INVALID_DURATION;
		
		// The number of enabled engines feeds the run-to-completion minimum-user check.
		int anticipated_protocols=EngineConfigurationManager.INSTANCE.getNumberEnabledEngines();
		
		if (anticipated_protocols==0)
			anticipated_protocols=1; // defend against misconfiguration/unconfiguration
		
		ServerMonitorLimitResult monitor_limit_result=this.checkServerMonitorLimit();
		// Any non-zero monitor result stops validation here, before the user-count checks.
		if (monitor_limit_result.getResult()!=0)
			return SERVER_MONITOR_LIMIT;
		
		if (_testConfig instanceof RunToCompletionConfiguration)
		{
			RunToCompletionConfiguration runlimits=(RunToCompletionConfiguration) _testConfig;
			//
			// can this profile generate enough users?
			//
			if (sd.getStartUsers()>runlimits.getMaximumStartingUsersPermitted(this))
				return USERS_SURPASS_REPEATS;
			if (sd.getMaximumPotentialUsers()<runlimits.getMinimumUsersRequired(anticipated_protocols,this))
				return INSUFFICIENT_USERS;
		}
		else // i.e. we are in a fixed duration test
		{
			// A fixed-duration test needs at least one starting user per entry. For example, 3
			// entries with 2 start users give INVALID_START_PROFILE_LIMIT.
			if (starting<this.getEntries().size())		
			{
				return INVALID_START_PROFILE_LIMIT;
			}			
		}
		
		// For example, 50 start users under an active limit of 40 give INVALID_START_USER_LIMIT.
		if (sd.getLimitActive() && starting>final_limit)
		{
			return INVALID_START_USER_LIMIT;
		}
		int sample_period=getSamplePeriod();
		if (sample_period<=0)
			return INVALID_INCREMENT;
		
		// A fixed test must last at least one play of its slowest entry. For example, an estimate
		// of 120000 ms against a 60000 ms test gives INVALID_SPEED_SETTING.
		if (this.getMaxDuration()>duration && _testConfig instanceof FixedDurationConfiguration)
			return INVALID_SPEED_SETTING;
		
		List<LoadProfileEntry> prof_list=this.getEntries();
		
		// Only pairs with j>i are compared, so each pair is checked once: n(n-1)/2 comparisons, or
		// 3 for 3 entries.
		for (int i=0; i<prof_list.size(); i++)
		{
			for (int j=0; j<prof_list.size(); j++)
			{
				if (j>i)
				{
					LoadProfileEntry one=((LoadProfileEntry) prof_list.get(i));
					LoadProfileEntry two=((LoadProfileEntry) prof_list.get(j));
					
					if (one.contentsEqual(two))
						return DUPLICATED_ENTRY;					
				}
			}
		}
		
		// require a user to have a *real* license to use zero think time
		//
		if (PrivilegeManager.getInstance().checkPrivilege("nothink", SystemProperties.getVersion(),false) != null
			&& !this.getMetricCollectionConfig().isBandwidthMetricsOnly())
		{
			// Reached only when checkPrivilege returns a non-null result and metrics are not
			// bandwidth-only. Then any entry whose think time generator equals a NoTTG gives
			// NO_THINK.
			Iterator<LoadProfileEntry> it=prof_list.iterator();
			while (it.hasNext())
			{
				LoadProfileEntry lpe=it.next();
				if(lpe.getThinkTimeGenerator().equals(new NoTTG())) 
					return NO_THINK;
			}
		}

		// An empty profile is reported here only if no earlier check has already failed.
		if (prof_list.size()<=0)
			return NO_TESTCASES;

		// an empty testcase makes the profile invalid
		
		Iterator<LoadProfileEntry> it=_entries.iterator();
		while (it.hasNext()){
			LoadProfileEntry entry =  (LoadProfileEntry)it.next();
			HTTPTestCase tc = entry.getTestcase();
            int filesize=tc.getCompositeSize();
			
			// A testcase with a composite size below 1 gives EMPTY_TESTCASE.
			if (filesize < 1)
				return EMPTY_TESTCASE;
		}

		 
		
    	// Milliseconds are converted to seconds for the estimator. For example, a 3600000 ms test
    	// with a 10000 ms sample period passes 3600 and 10.
    	if (!MemoryEstimator.isMemoryAvailable(this, duration/1000L, (int) (sample_period/1000)))
			return INVALID_MEMORY;
    	
    	// The license tier comes from the potential user count. 20 users give VALID_FOR_DEMO. 100
    	// users against a permit of 50 give TOO_MANY_DYNAMIC_USERS. 100 users within the permit
    	// give VALID_FOR_PRO with dynamic content, and VALID_FOR_LITE without it. A permit of 25
    	// or less skips the too-many check.
    	boolean includes_dynamic_content=this.includesDynamicTestcases() || ClientCertificateManager.getInstance().playbackStyleIncludesDynamicContent(); 
    	long max_potential_users=this.getMaximumPotentialUsers();
    	boolean more_than_twentyfive=max_potential_users>25L;
    	
    	long max_users_permitted=PrivilegeManager.getInstance().getMaxLoadtestVUs(includes_dynamic_content);
    	boolean more_than_23=max_users_permitted>25L;
    	boolean over_max=max_potential_users>max_users_permitted;
    	if (!more_than_twentyfive)
    		return VALID_FOR_DEMO;
    	else if (over_max && more_than_23)
    		return TOO_MANY_DYNAMIC_USERS;
    	else if (includes_dynamic_content)
    		return VALID_FOR_PRO;
    	// else static
    	return VALID_FOR_LITE;    		
	}    
	
	public ServerMonitorLimitResult checkServerMonitorLimit()
	{
		// Weighs the estimated peak user count against the monitored servers that need a license.
		return PrivilegeManager.getInstance().checkServerMonitors(this.getEstimatedMaxUsers(),
			ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().serversRequiringLicense());	
	}

	public static final int SAMPLE_SECONDS=0;  // DO NOT CHANGE
	public static final int SAMPLE_MINUTES=1;  // DO NOT CHANGE
	
	/**
	 * Every valid result is 0 or negative, and every failure code is positive, so a result at or
	 * below MAX_VALID_SETTING means the profile passed.
	 */
	public static final int VALID_FOR_PRO=0;
	public static final int VALID_FOR_LITE=-1;
	public static final int VALID_FOR_DEMO=-2;
	public static final int INVALID_DATA=1;
	public static final int INVALID_DURATION=2;
	public static final int INVALID_FINAL_USER_LIMIT=5;
	public static final int INVALID_START_VIRT_LIMIT=6;
	public static final int INVALID_START_USER_LIMIT=7;
	public static final int INVALID_START_PROFILE_LIMIT=8;
	public static final int INVALID_INCREMENT=9;
	public static final int INVALID_SPEED_SETTING=10;
	public static final int INVALID_MEMORY=11;
	public static final int NO_TESTCASES=12;
	public static final int DUPLICATED_ENTRY=13;
	public static final int NO_LICENSE=14;
	public static final int NO_THINK=15;
	public static final int INSUFFICIENT_USERS=16;
	public static final int EMPTY_TESTCASE=17;
	public static final int USERS_SURPASS_REPEATS=18;
	public static final int SERVER_MONITOR_LIMIT=19;
	public static final int TOO_MANY_DYNAMIC_USERS=20;
	public static final int MAX_VALID_SETTING=0;

	private TestDurationConfiguration _testConfig;
	private VUProfile _vu_profile;
	
	private List<LoadProfileEntry> _entries;
	
	/**
	 * Keys of the legacy per-testcase property tables held in _hash.
	 */
	static final public String PACING="Pacing";
	static final public String BROWSER="Browser";
	static final public String HOST="Host";
	static final public String ITERATION_DELAY="Iteration Delay";
	static final public String MODEM_SPEED="Modem Speed";
	static final public String RANDOMNESS="Randomness";
	static final public String CONNECTIONS="Connections";
	static final public String PERCENTAGE="Percentage";	
	static final public String RANDOM_START="RandomStart";
	
	
	static final public String SAMPLE_PERIOD="SamplePeriod";
	/**
	 * Settings per report key, created lazily; clone gives the copy its own maps.
	 */
	private HashMap<String,PropertyMap> _report_settings;
	/**
	 * Set by the constructor and by readObject when it is absent, and setSamplePeriod(Duration)
	 * rejects null.
	 */
	private Duration _sampleperiod;
	/**
	 * Looked up once, when the class loads.
	 */
	private static final String DEFAULT_NAME=TextFactory.getText("LoadProfile.default_name");
	

	public void setTestDurationConfiguration(TestDurationConfiguration config)
	{
		this._testConfig=config;
	}
	
	public VUProfile getVUProfile()
	{
		return _vu_profile;
	}
	public void setVUProfile(VUProfile sd)
	{
		_vu_profile=sd;
	}

	public long getEstimatedMaxUsers()
	{
		// Run-to-completion tests ask their configuration. Step profiles run the user curve over
		// the total duration and take its last value, capped by a positive limit: a curve ending
		// at 200 with limit 150 gives 150, and with limit 0 it stays 200. Other profiles give 0.
		if (_testConfig instanceof RunToCompletionConfiguration)
		{
			return ((RunToCompletionConfiguration) _testConfig).estimateMaximumUsers(this);
		}
		else if (this.getVUProfile()!=null && this.getVUProfile() instanceof VUProfileStep)
		{
			VUProfileStep step=(VUProfileStep) this.getVUProfile();
			long increase_period=step.getIncreasePeriod().toMilliSeconds();
			UserCurveGenerator curve=new UserCurveGenerator(
					step.getStartUsers(),
					step.getIncreaseUsers(),
					(long) increase_period);
			curve.setPlannedDuration(this.getTotalDuration());			
			long max=((TimedNumber)curve.getTimeSeries().getLastValue()).getNumber().longValue();
			long limit=step.getLimitUsers();
			if (limit>0 && limit<max)
				max=limit;
			return max;
		}
		else
			return 0l;
		
	}

	public long getMaximumPotentialUsers()
	{
		VUProfile profile=this.getVUProfile();
		if (profile!=null && profile instanceof VUProfileStep)
		{
			VUProfileStep sd=(VUProfileStep) profile;
			
			// A positive limit is returned at once, whether or not the limit is active; otherwise
			// the run-to-completion permit or the curve's last value over the total duration is
			// used.
			long limit=sd.getLimitUsers();
			if (limit>0)
			{
				return limit;
			}
			else if (_testConfig instanceof RunToCompletionConfiguration)
			{
				RunToCompletionConfiguration rundef=(RunToCompletionConfiguration) _testConfig;
				return rundef.getMaximumUsersPermitted(this);
			}
			else
			{
				long increase_period=sd.getIncreasePeriod().toMilliSeconds();
				UserCurveGenerator curve=new UserCurveGenerator(
						sd.getStartUsers(),
						sd.getIncreaseUsers(),
						(long) increase_period);
				curve.setPlannedDuration(this.getTotalDuration());
				long max=((TimedNumber)curve.getTimeSeries().getLastValue()).getNumber().longValue();
				if (limit>0 && limit<max)
					max=limit;
				return max;
			}
		}
		else
			return 0l;
		
	}
	public PropertyMap getReportSettings(String key)
	{
		// The map is created on first use; an unknown key returns null.
		if (_report_settings==null)
			_report_settings=new HashMap<String,PropertyMap>();
		return _report_settings.get(key);
	}
	
	public void setReportSettings(String key,PropertyMap hash)
	{
		if (_report_settings==null)
			_report_settings=new HashMap<String,PropertyMap>();
		_report_settings.put(key, hash);
	}

	private void initDefaultSamplePeriod()
	{
		int sample_value=SystemProperties.getInstance().getDefaultSamplePeriod();
		int sample_units=SystemProperties.getInstance().getDefaultSampleUnits();
		// In autotranslate mode, whole minutes become minutes, so 120 becomes 2 minutes and 90
		// stays 90 seconds. 0 stays 0 seconds, because 0/60 is not above 0.
		if (sample_units==-1) // autotranslate
		{
			boolean seconds=true;
			if (sample_value/60*60==sample_value && sample_value/60>0)
			{
				seconds=false;
				sample_value/=60;
			}
			if (seconds)
				_sampleperiod=new Duration(sample_value,Duration.Unit.SECONDS);
			else
				_sampleperiod=new Duration(sample_value,Duration.Unit.MINUTES);
		}
		else
		{
			// Any units value other than SAMPLE_MINUTES is treated as seconds.
			if (sample_units==SAMPLE_MINUTES)
				_sampleperiod=new Duration(sample_value,Duration.Unit.MINUTES);
			else
				_sampleperiod=new Duration(sample_value,Duration.Unit.SECONDS);
		}
	}
	
	
	/**
	 * Get the sample period. In milliseconds.
	 * 
	 * @return Sample period - in milliseconds.
	 */
	public int getSamplePeriod()
	{
		// The millisecond count is cast to int, so periods have to stay under Integer.MAX_VALUE
		// milliseconds, about 24.8 days.
		return (int) _sampleperiod.toMilliSeconds();
	}
	
	public void setSamplePeriod(int period)
	{
		// A value of 0 or less is ignored. Otherwise the value keeps the current units: 5 while in
		// minutes gives 5 minutes.
		if (period<=0)
			return;
		_sampleperiod=new Duration(period,_sampleperiod.units);
	}	
	public Duration getSamplePeriodDuration()
	{
		return _sampleperiod;
	}
	public void setSamplePeriodUnits(int mode)
	{
		// Only the units change and the number is kept, so 30 seconds becomes 30 minutes; any
		// other mode is ignored.
		if (mode==SAMPLE_MINUTES)
			_sampleperiod=new Duration(_sampleperiod.value,Duration.Unit.MINUTES);
		else if (mode==SAMPLE_SECONDS)
			_sampleperiod=new Duration(_sampleperiod.value,Duration.Unit.SECONDS);			
	}
	
	public void setSamplePeriod(Duration d)
	{
		if (d==null)
			throw new NullPointerException("period");
		_sampleperiod=d;
	}
	/**
	 * @return the max_recorded_errors
	 */
	public int getMaxRecordedErrors()
	{
		return _max_recorded_errors;
	}
	/**
	 * @param max_recorded_errors the max_recorded_errors to set
	 */
	public void setMax_recorded_errors(int max_recorded_errors)
	{
		this._max_recorded_errors=max_recorded_errors;
	}
	/**
	 * @return the max_recorded_error_pages
	 */
	public int getMaxRecordedErrorPages()
	{
		return _max_recorded_error_pages;
	}
	/**
	 * @param max_recorded_error_pages the max_recorded_error_pages to set
	 */
	public void setMax_recorded_error_pages(int max_recorded_error_pages)
	{
		this._max_recorded_error_pages=max_recorded_error_pages;
	}

	/**
	 * @return the most warning descriptions a test of this profile records
	 */
	public int getMaxRecordedWarnings()
	{
		return _max_recorded_warnings;
	}

	public void setMaxRecordedWarnings(int max_recorded_warnings)
	{
		this._max_recorded_warnings=max_recorded_warnings;
	}
	/**
	 * @return the analysis settings, or the default settings if none are set
	 */
	public BaselineAnalysisSettings getAnalysisSettings()
	{
		// Setting null through setAnalysisSettings brings back the default settings.
		if (_analysis_settings==null)
			return BaselineAnalysisSettings.getDefaultSettings();
		return _analysis_settings;
	}
	/**
	 * @param settings the analysis settings to set
	 */
	public void setAnalysisSettings(BaselineAnalysisSettings settings)
	{
		this._analysis_settings=settings;
	}

	/**
	 * There is no failure goal for a load profile if, for example, the default
	 * page failure rate goal was switched off; see
	 * {@link SystemProperties#getDefaultPageFailureRateGoal()}.
	 * 
	 * @return null if no failure goal is present, a failure goal otherwise
	 */
	public com.dalvinia.datamodel.goals.FailureRateGoal getFailureRateGoal()
	{
		return this._failure_goal;
	}
	/**
	 * @param goal the failure goal to set
	 */
	public void setFailureRateGoal(com.dalvinia.datamodel.goals.FailureRateGoal goal)
	{
		this._failure_goal=goal;
	}
	
	public void setUserLevelSelector(UserLevelSelector current_step)
	{
		_user_level_selector=current_step;
	}

	public synchronized InheritableProxyStrategyConfiguration getProxyConfiguration()
	{
		// Synchronized, so concurrent first calls share one created configuration.
		if (_proxy_config==null)
		{
			_proxy_config=new BasicInheritableProxyStrategyConfiguration();
		}
		return _proxy_config;
	}

	/**
	 * @return the user level selector
	 */
	public UserLevelSelector getUserLevelSelector()
	{
		return _user_level_selector;
	}

	/**
	 * @return the metric collection configuration, or a default one if none is set
	 */
	public MetricCollectionConfiguration getMetricCollectionConfig()
	{
		if (_metric_collection==null)
			return MetricCollectionConfiguration.createDefaultCollectionConfiguration();
		
		return _metric_collection;
	}

	/**
	 * @param metric_collection the metric collection configuration to set
	 */
	public void setMetricCollectionConfig(MetricCollectionConfiguration metric_collection)
	{
		this._metric_collection=metric_collection;
	}
	
	/**
	 * @return the rules that choose the engines of a test of this profile. A profile holds no
	 * rules, so its tests run on the engines as they are configured.
	 */
	public com.aldelix.trainer.model.engines.EngineAssignmentConfiguration getEngineAssignmentConfiguration()
	{
		// A new configuration with an empty rule list is built on every call.
		return new com.aldelix.trainer.model.engines.EngineAssignmentConfiguration(
				new ArrayList<com.aldelix.trainer.model.engines.EngineAssignmentRule>());
	}

	/**
	 * @return a dry run of the profile's engine assignment, counting the engines it would use
	 */
	public com.aldelix.trainer.model.engines.EngineAssignmentSimulator getSimulatedEngineAssignmentResult()
	{
		com.aldelix.trainer.model.engines.EngineAssignmentSimulator simulator =
				new com.aldelix.trainer.model.engines.EngineAssignmentSimulator(this);
		// The simulator is run against that empty rule set.
		simulator.configure(getEngineAssignmentConfiguration());
		return simulator;
	}

	/**
	 * @return true when a test case of the profile sends Dynatrace headers
	 */
	public boolean includesDynatrace()
	{
		// Entries are checked in list order, and the first match returns.
		for (LoadProfileEntry entry : _entries)
			if (com.aldelix.trainer.command.DynatraceFilterCheck.hasDynatraceFilter(entry.getTestcase()))
				return true;
		return false;
	}

	/**
	 * @return the plan that steps the users of a test of this profile. Without a plan of its own
	 * the profile's VU profile gives it: the start users, then each increase added over the
	 * increase duration and held for the rest of the increase period, up to an active limit.
	 */
	public synchronized com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory getTestPlan()
	{
		// A plan set through setTestPlan wins. Otherwise a new plan is built on each call, and the
		// VU profile must be a VUProfileStep or the cast throws.
		if (_test_plan != null)
			return _test_plan;
		VUProfileStep step = (VUProfileStep) getVUProfile();
		com.aldelix.trainer.model.testplan.factories.LegacyTestPlan plan = new com.aldelix.trainer.model.testplan.factories.LegacyTestPlan();
		plan.setInitialVUs(step.getStartUsers());
		plan.setRampVUs(step.getIncreaseActive() ? step.getIncreaseUsers() : 0);
		long ramp = step.getIncreaseDuration().toMilliSeconds();
		plan.setRampMilliseconds(ramp);
		// The hold is the increase period minus the ramp, and never below 0. For example, a 60000
		// ms period with a 30000 ms ramp holds for 30000 ms, while a 90000 ms ramp holds for 0.
		plan.setHoldMilliseconds(Math.max(0L, step.getIncreasePeriod().toMilliSeconds() - ramp));
		// A run-to-completion test estimates its length by simulating this plan, so there the plan
		// sets no end of its own and the completed repeats end the test.
		plan.setLoadtestMilliseconds(_testConfig instanceof RunToCompletionConfiguration ? Long.MAX_VALUE
				: getTestDurationConfiguration().getEstimatedDuration(this).toMilliSeconds());
		// 0 stands for no maximum when the limit is inactive.
		plan.setMaximumVUs(step.getLimitActive() ? step.getLimitUsers() : 0);
		return plan;
	}

	public synchronized void setTestPlan(com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory plan)
	{
		// Passing null returns getTestPlan to building the plan from the VU profile.
		_test_plan = plan;
	}

	/**
	 * @return a new live run of the profile's test plan
	 */
	public com.aldelix.trainer.model.testplan.ILiveTestPlan createTestPlan()
	{
		// Each call wraps the current plan in a new harness.
		return new com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness(getTestPlan());
	}

	private com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory _test_plan;

	public boolean includesDynamicTestcases()
	{
		for (LoadProfileEntry entry : getEntries())
		{
			HTTPTestCase tc=entry.getTestcase();
			// Entries with a null testcase are skipped.
			if (tc != null && tc.scanForDynamicContent())
				return true;
		}
		return false;
	}
	
	public static String getDefaultName()
	{
		return DEFAULT_NAME;
	}
	
	/**
	 * An undo record made by commandRemove. holdsReferenceTo is true for the record itself, its
	 * enclosing profile or its testcase.
	 */
	public abstract class TestCaseConfiguration 
	{
		abstract public HTTPTestCase getTestCase();
		abstract public void restore();
		public boolean holdsReferenceTo(Object candidate)
		{
			return this.equals(candidate)
			|| LoadProfile.this.equals(candidate)
			|| LoadProfile.TestCaseConfiguration.this.getTestCase().equals(candidate);
		}
	}
	
	/**
	 * Needs _hash to be non-null. The constructor takes the testcase's property table out of
	 * _hash, and restore puts the same table back.
	 */
	private class LegacyTestCaseConfiguration extends TestCaseConfiguration
	{
		private final HTTPTestCase _testcase;
		private final Hashtable<String,Object> _properties;
		
		LegacyTestCaseConfiguration(HTTPTestCase httptc)
		{
			super();
			this._testcase=httptc;
			this._properties=_hash.remove(httptc);
		}
		
		public void restore()
		{
			_hash.put(this._testcase, this._properties);
		}
		
		public HTTPTestCase getTestCase()
		{
			return this._testcase;
		}
		
		public boolean holdsReferenceTo(Object candidate)
		{
			return super.holdsReferenceTo(candidate) || this._properties.equals(candidate);
		}
		
	}
	/**
	 * The constructor must run just after the iterator's next(): previousIndex is the removed
	 * element's index, and previous plus remove take it out. Records must be restored in reverse
	 * order. For example, [A,X,B,X] records X at 1, then X at 2 in the shortened list; restoring
	 * the second then the first rebuilds [A,X,B,X], while the other order gives [A,X,X,B].
	 */
	private class ListTestCaseConfiguration extends TestCaseConfiguration
	{
		private final LoadProfileEntry _entry;
		private final int _index;
	
		ListTestCaseConfiguration(ListIterator<LoadProfileEntry> anEntryIterator)
		{
			super();
			this._index=anEntryIterator.previousIndex();
			this._entry=anEntryIterator.previous();
			anEntryIterator.remove();
		}
		public HTTPTestCase getTestCase()
		{
			return this._entry.getTestcase();
		}
		public void restore()
		{
			LoadProfile.this._entries.add(_index, this._entry);
		}
		public boolean holdsReferenceTo(Object candidate)
		{
			return super.holdsReferenceTo(candidate) || this._entry.equals(candidate);
		}
		
	}
		
	/**
	 * Builds one entry per legacy table key, in the Hashtable's iteration order, which is
	 * unspecified. _hash must be non-null.
	 */
	private void upgradePropertiesTable()
	{
		Iterator<Map.Entry<HTTPTestCase,Hashtable<String,Object>>> map_iter;
		
		LoadProfileEntry.StartMode[] lookup=LoadProfileEntry.StartMode.values();
		initEntryList(_hash.size());
		
		for(map_iter=_hash.entrySet().iterator();map_iter.hasNext();)
		{
			try
			{
				Map.Entry<HTTPTestCase, Hashtable<String,Object>> map_entry=map_iter.next();
				HTTPTestCase key=map_entry.getKey();
				LoadProfileEntry entry=new LoadProfileEntry(key);
				// The entry is added before its properties are read. If a property fails, for
				// example an unknown pacing name in valueOf or a RANDOM_START index outside
				// StartMode, the entry stays with whatever was applied so far.
				_entries.add(entry);
				Map properties=map_entry.getValue();
			
				Object something=properties.get(PACING);
				LoadProfileEntry.Pacing mode=LoadProfileEntry.Pacing.CONSECUTIVE;
				if (something instanceof String)
					mode=LoadProfileEntry.Pacing.valueOf(((String) something).toUpperCase());
				
				// CONSECUTIVE pacing, which is also used when none is stored, means no think time;
				// any other pacing replays the recorded think times.
				if (mode==LoadProfileEntry.Pacing.CONSECUTIVE)
					entry.setThinkTimeGenerator(new NoTTG());
				else
					entry.setThinkTimeGenerator(new RecordedTTG());
				
			
				something=properties.get(BROWSER);
				// "Default" leaves the entry's own browser unchanged; any other value is cast to
				// String.
				if (!"Default".equals(something))
					entry.setBrowser((String) something);			
		
				something=properties.get(HOST);
				entry.setRedirectHost((String) something);
				
				something=properties.get(ITERATION_DELAY);
				if (something instanceof Number)
					entry.setDelayMs(((Number) something).intValue());
			
				something=properties.get(MODEM_SPEED);
				if (something instanceof Number)
					entry.setSpeedBitsPerSecond(((Number) something).intValue());
			
				something=properties.get(PERCENTAGE);
				if (something instanceof Number)
					entry.setWeight(((Number) something).intValue());
							
				something=properties.get(RANDOM_START);
				// The stored number is an index into StartMode.values().
				if (something instanceof Number)
					entry.setStartMode(lookup[((Number) something).intValue()]);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("Could not upgrade LoadProfile",re);
			}
								
		}  // end for each property map of testcase-with-properties

	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Fields must be read first; a null _entries marks a stored profile that only has the
		// legacy table.
		in.defaultReadObject();
		// upgrade legacy property tables to entries
		if (_entries==null)
		{
			upgradePropertiesTable();
		}
		
		// The legacy table is kept only while legacy attributes are preserved, and it is dropped
		// after any upgrade has used it.
		if (!SystemProperties.getInstance().willPreserveLegacyFileAttributes())
			_hash=null;
		
		
		// Stored profiles without a sample period get the system defaults.
		if (_sampleperiod==null)
			this.initDefaultSamplePeriod();		
	}
	public TestDurationConfiguration getTestDurationConfiguration()
	{
		return this._testConfig;
	}


}
