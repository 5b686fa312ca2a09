/*
 * Ties a timed data source to a load profile, with BusinessCaseTest children reached by index.
 * getName prefixes the start date and time the first time the name still equals the profile name.
 * Monitored server and engine name arrays turn a name into its array position, which
 * ProfileTestStatistic combines with a statistic id. The report settings map is created on first
 * use.
 */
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

@Deprecated
public class ProfileTest extends TimedDataSource implements Serializable
{
    public ProfileTest(LoadProfile profile, Repository repository)
    {
        super("ProfileTestStatistic");
        _profile = profile;
        // Parent starts as the same profile; getParentProfile still falls back to _profile if the
        // parent is null.
        _parentProfile = profile;
    }

    /**
     * Prefixes the name with the start date/time while it still equals the profile name.
     */
    @Override
    public String getName()
    {
        // If the stored name equals the profile name, it is replaced by the start date/time plus
        // the name. For profile "Login" this gives "<date-time> Login". The result is saved with
        // setName, so later calls no longer match and return it as is.
        String strName = super.getName();
        
        if(_profile != null && strName.equals(_profile.getName()))
        {
            strName = DateUtil.toDateTimeString(new Date(getStartTime())) + " " + strName;
            setName(strName);
            return getName();
        }
        
        return strName;
    }

    public LoadProfile getLoadProfile()
    {
        return _profile;
    }

    public LoadProfile getParentProfile()
    {
        return _parentProfile == null ? _profile : _parentProfile;
    }

    public BusinessCaseTest getBusinessCaseTest(int i)
    {
        // Indices at or past the child count give null; negative indices go to childAt unchanged.
        if (i >= getCompositeSize())
            return null;
        // The cast throws ClassCastException if the child at i is not a BusinessCaseTest.
        return (BusinessCaseTest) childAt(i);
    }

    @Override
    public void merge(TimedDataSource o)
    {
    }
    
    public TimeSeries getErrors()
    {
        return _seriesErrors;
    }

    public List<String> getMonitoredServers()
    {
        
        // A null array gives an empty list.
        return toList(_monitored_servers);
    }
    
    
    /**
     * Returns an unmodifiable <code>List</code> for <code>array</code> such that operations that change the list
     * will result in an <code>UnsupportedOperationException</code>.
     * 
     * @return The unmodifiable <code>List</code> equivalent to the parameter array.
     */
    private static List<String> toList(String[] array)
    {
        if (array == null)
        {
            return Collections.emptyList();
        }
        
        // Arrays.asList is backed by the array, so later changes to its elements show through the
        // returned list.
        return Collections.unmodifiableList(Arrays.asList(array));
    }

    public List<String> getMonitoredEngines()
    {
        return toList(_monitored_engines);
    }

    public void setMonitoredEngines(String[] names)
    {
        // Keeps the caller's array without copying it.
        _monitored_engines = names;
    }

    public int getServerStatisticId(String server_name, int statistic_id)
    {
        int index = ArrayUtils.findInStringArray(_monitored_servers, server_name);
        // A negative index is treated as not found and rejected.
        if (index < 0)
            throw new IllegalArgumentException("Illegal server name: " + server_name + " not found in list.");
        // The server's position in the monitored list feeds the id, so the order of the names
        // matters.
        return ProfileTestStatistic.getServerStatisticId(index, statistic_id);
    }
    
    public int getEngineStatisticId(String engine_name, int statistic_id)
    {
        int index = ArrayUtils.findInStringArray(_monitored_engines, engine_name);
        if (index < 0)
            throw new IllegalArgumentException("Illegal engine name: " + engine_name + " not found in list.");
        return ProfileTestStatistic.getEngineStatisticId(index, statistic_id);
    }
    
    public Set<String> getReportSettingsList()
    {
        // Creating the map on first use keeps the result non-null; the returned set is the map's
        // live key view.
        if (_report_settings == null)
            _report_settings = new HashMap<String, PropertyMap>();
        return _report_settings.keySet();
    }
    
    static long DEFAULT_INTERVAL = 10000;
    
    private TimeSeries _tsUsers;
    
    private LoadProfile _profile;

    private LoadProfile _parentProfile;
    
    private HashMap<String, PropertyMap> _report_settings;
    
    /**
     * Created with the object, so getErrors never returns null unless the field is later cleared.
     */
    private TimeSeries _seriesErrors = new TimeSeries();

    private String[] _monitored_servers = null;

    private String[] _monitored_engines = null;

    /** Needed for Serializable compatibility. */
    private static final long serialVersionUID = 1670392049355381509L;
}
