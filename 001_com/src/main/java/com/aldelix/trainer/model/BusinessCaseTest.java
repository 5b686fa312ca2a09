package com.aldelix.trainer.model;

import com.aldelix.util.DebugProperties;
import com.aldelix.util.TimeSeries;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.io.Serializable;

/**
 * A data source gathering statistics for a business case.
 */
@Deprecated
public class BusinessCaseTest extends TimedDataSource implements Serializable, Cloneable {

    /**
     * Size of the last dimension of the statistic arrays; it must stay one more than the highest
     * statistic code (USERS = 10).
     */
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

    /**
     * The codes REPEATS through USERS index the third dimension here and the second dimension of
     * the webpage arrays.
     */
    private long[][][] _arrUrlStats; // First dimension=url id, second=load agent, third=statistic
                                     // code.

    private long[][][] _arrUrlStatsLast; // First dimension=url id, second=load agent, third=statistic
                                         // code. See above.

    private StringBuffer[][] _arrErrors; // Error text.

    private long[][] _arrWebpageStats = (long[][]) null; // First dimension=url id, second=statistic
                                                         // code.

    private long[][] _arrWebpageStatsLast = (long[][]) null; // First dimension=url id, second=statistic
                                                             // code.

    private long[] _arrBCStats = null; // Array of information for this tabulator. StatisticCode
                                       // enumeration.

    private long[] _arrBCStatsLast = null; // Array of last stats information for this tabulator.
                                           // StatisticCode enumeration.

    private long _lFirstTimeSaved = 0;

    /**
     * Volatile so a read made without holding the lock still sees the latest value written.
     */
    private volatile long _lNextSaveTime = 0;

    private long _lLastTimeSaved = 0;

    private long _lLastBpsRequest = 0;

    private long _lLastHpsRequest = 0;

    private long _lHitsTotal = 0;

    private long _lHits = 0;

    private long _lTotalBytes = 0;

    private long _lLastInterval = 0;

    static final long serialVersionUID = 1184120485511809000L;

    private HTTPTestCase _bc;

    public long _lCasesPerMin = 0;

    public long _lBcRepeats = 0;

    public long _lBcRepeatsTotal = 0;

    public int _iNumConnections = 2;

    public int _iNumUsers = 0;

    private long _lTotalTime = 0;

    /**
     * These start at the opposite extremes of long. Until a time is recorded, the maximum is
     * Long.MIN_VALUE and the minimum is Long.MAX_VALUE.
     */
    private long lMaximumTime = Long.MIN_VALUE;

    private long lMinimumTime = Long.MAX_VALUE;

    private int _iBandwidth = -1;

    private long[] _lURLCount;

    private String _strHost;

    private long _lRepeatDelay = 0;

    // Don't report more than this many error pages
    private int _error_page_limit = 10;

    private int _error_pages_recorded = 0;

    // Errors to report per next test round
    private int _error_recording_limit = 100;

    private int _errors_recorded = 0;

    private int _iPacing = 0;

    public static final int CONSECUTIVE = 0;

    public static final int RECORDED = 1;

    private boolean _bFinalSavePerformed = false;

    private String _strBrowser;

    private boolean _bRandomStart = false;

    private volatile TimeSeries _seriesErrors = null;
    /**
     * Transient, so it is not serialized and reads false after deserialization.
     */
    private transient volatile boolean _accepts_stats;

    /** Index of this data source. */
    private int _testId = 0;

    private iProxyAddressFactory _proxy_config;

    public synchronized HTTPTestCase getBusinessCase() {
        return _bc;
    }

    /**
     * True while fewer than _error_page_limit pages (10 by default) have been recorded.
     */
    public synchronized boolean isErrorPageSavingEnabled() {
        return (_error_pages_recorded < _error_page_limit);
    }

    /**
     * The series is created on the first call and takes the data source's start time at that
     * moment. Later calls return the same series.
     */
    public TimeSeries getErrors() {
        if (_seriesErrors == null) {
            // The second null check under the lock keeps two racing first calls from creating two
            // series.
            synchronized (this) {
                if (_seriesErrors == null) {
                    TimeSeries series = new TimeSeries();
                    series.setStartTime(getStartTime());
                    _seriesErrors = series;
                }
            }

        }

        return _seriesErrors;
    }

    /**
     * Creates a new data source gathering statistics for a business case.
     * 
     * @param businessCase <code>HTTPTestCase</code> for this data source.
     * @param bandwidth Bandwidth for this data source; not used.
     * @param strHost Host from which to obtain URLs to load test.
     * @param index Index of this data source.
     */
    public BusinessCaseTest(HTTPTestCase businessCase, int bandwidth, String strHost, int index) {

        // The name passed to the superclass identifies this kind of data source.
        super("BusinessCaseTest");

        _testId = index;
        _bc = businessCase;

        _strHost = strHost;

    }

    private int _parallel_mode = 1;

    /**
     * Each debug flag is read once, when the class loads; changing the property later has no
     * effect.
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
