/*
 * Holds the state of one test run of an HTTPTestCase against a host: the case, host string and
 * index from the constructor, plus counters, timing extremes, error-recording limits and per-URL,
 * per-page and per-case stat arrays. getBusinessCase and isErrorPageSavingEnabled are synchronized
 * on this object, and getErrors locks the same monitor only while it first creates its series, so
 * these share one lock. Static debug switches are read once from DebugProperties when the class
 * loads.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.DebugProperties;
import com.aldelix.util.TimeSeries;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.io.Serializable;

@Deprecated
public class BusinessCaseTest extends TimedDataSource implements Serializable, Cloneable
{
    /* array slots for URL statistics */
    public static final int NUM_STATS = 11;
    public static final int REPEATS = 0;
    public static final int REPEATS_TOTAL = 1;
    public static final int TTFB_TOTAL = 2;
    public static final int TTFB_MIN = 3;
    public static final int TTFB_MAX = 4;
    public static final int TTLB_TOTAL = 5;
    public static final int TTLB_MIN = 6;
    public static final int TTLB_MAX = 7;
    public static final int BYTES = 8;
    public static final int ERRORS = 9;
    public static final int USERS = 10;

    private long [][][] _arrUrlStats;
    private long [][][] _arrUrlStatsLast;
    private StringBuffer [][] _arrErrors;

    public BusinessCaseTest(HTTPTestCase businessCase, int bandwidth, String strHost, int index)
    {
        super("BusinessCaseTest");
        _testId = index;
        _bc = businessCase;
        _strHost = strHost;
    }

    public synchronized HTTPTestCase getBusinessCase()
    {
        return _bc;
    }

    public synchronized boolean isErrorPageSavingEnabled()
    {
        // True while fewer pages have been recorded than the limit; with the default limit of 10,
        // a count of 9 gives true and a count of 10 gives false.
        if (_error_pages_recorded < _error_page_limit)
        { return true; }
        return false;
    }

    public TimeSeries getErrors()
    { 
        // The first check runs without locking, so calls after initialization skip the monitor;
        // the volatile field makes a published series visible to other threads.
        if (_seriesErrors == null)
        {    synchronized (this)
            {   
                // The second check under the lock stops two racing callers from each creating a
                // series.
                if (_seriesErrors == null)
                { 
                    TimeSeries series = new TimeSeries();
                    // The series gets its start time before it is assigned to the shared field, so
                    // no thread can read a series that lacks one.
                    series.setStartTime(this.getStartTime());
                    _seriesErrors = series;
                }
            }
        }        
        return _seriesErrors; 
    }

    private long[][] _arrWebpageStats=null;
    private long[][] _arrWebpageStatsLast=null;
    private long[] _arrBCStats =null;
    private long[] _arrBCStatsLast =null;
    private long _lFirstTimeSaved = 0;
    private volatile long _lNextSaveTime = 0;
    private long _lLastTimeSaved = 0;

    private long _lLastBpsRequest = 0;
    private long _lLastHpsRequest = 0;
    private long _lHitsTotal = 0;
    private long _lHits =0;
    private long _lTotalBytes = 0;
    private long _lLastInterval =0;

    static final long serialVersionUID = 1184120485511809000L;

    private HTTPTestCase _bc;
    public long _lCasesPerMin = 0;
    public long _lBcRepeats = 0;
    public long _lBcRepeatsTotal = 0;
    public int _iNumConnections = 2;
    public int _iNumUsers = 0;

    private long _lTotalTime = 0;
    /**
     * Maximum starts at the smallest long and minimum at the largest, so any real time compares
     * above the first and below the second.
     */
    private long lMaximumTime = Long.MIN_VALUE;
    private long lMinimumTime = Long.MAX_VALUE;
    private int _iBandwidth = -1;
    private long[] _lURLCount;
    private String _strHost;
    private long _lRepeatDelay = 0;
    private int _error_page_limit = 10;
    private int _error_pages_recorded = 0;
    private int _error_recording_limit = 100;
    private int _errors_recorded = 0;

    private int _iPacing = 0;

    public static final int CONSECUTIVE = 0;
    public static final int RECORDED = 1;

    /* flag set to true if a final save of data was performed */
    private boolean _bFinalSavePerformed = false;

    private String _strBrowser;
    private boolean _bRandomStart = false;
    private volatile TimeSeries _seriesErrors = null;

    /**
     * Transient, so default serialization leaves it out.
     */
    private transient volatile boolean _accepts_stats;

    private int _testId = 0;

    private iProxyAddressFactory _proxy_config;

    private int _parallel_mode = 1;

    /**
     * Each debug switch is read once, at class load, from DebugProperties under
     * "BusinessCaseTest." plus the switch name; being non-final, they can be reassigned later.
     */
    public static boolean _debug_fillSkipData = DebugProperties.getDebugState("BusinessCaseTest.fillSkipData");
    public static boolean _debug_saveData = DebugProperties.getDebugState("BusinessCaseTest.saveData");
    public static boolean _debug_saveNode = DebugProperties.getDebugState("BusinessCaseTest.saveNode");
    public static boolean _debug_recordURL = DebugProperties.getDebugState("BusinessCaseTest.recordURL");
    public static boolean _debug_recordWP = DebugProperties.getDebugState("BusinessCaseTest.recordWP");
    public static boolean _debug_recordBC = DebugProperties.getDebugState("BusinessCaseTest.recordBC");
    public static boolean _debug_errors = DebugProperties.getDebugState("BusinessCaseTest.errors");
    public static boolean _debug_stats = DebugProperties.getDebugState("BusinessCaseTest.stats");
    public static boolean _debug_users = DebugProperties.getDebugState("BusinessCaseTest.users");
}
