package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timed;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Vector;

/** Represents statistics data of ProfileTest at one point in time.
 *
 * Server statistics are kept as an array of ServerStatistic, engine
 * statistics as an array of EngineStatistic.  Their values are addressed
 * by ids starting at separate offsets, see getServerStatisticId() and
 * getEngineStatisticId().
 *
 * The class is deprecated and is kept to read and write older save files. */

@Deprecated
public class ProfileTestStatistic implements Timed, Serializable, iStatistic {

    /** Constructor.
     *
     * @param lTime [i] - measure time of given statistic
     * @param lTotalHits [i] - total number of hits
     * @param lHitsPerSec [i] - average hits/sec.
     * @param lBytesPerSec [i] - average bytes/sec
     * @param iCasesPerMin [i] - average cases/min
     * @param iErrors [i] - number of errors
     * @param iUsers [i] - number of Virtual Users in operation */

    public ProfileTestStatistic(long lTime, long lTotalHits,
                                long lHitsPerSec, long lBytesPerSec,
                                int iCasesPerMin, int iErrors, int iUsers) {
        // Server and engine statistics start out null, so cpu and memory read as "n/a" until
        // setServerStatistics is called.
        _lTime = lTime;
        _lTotalHits = lTotalHits;
        _lHitsPerSec = lHitsPerSec;
        _lBytesPerSec = lBytesPerSec;
        _iCasesPerMin = iCasesPerMin;
        _iErrors = iErrors;
        _iUsers = iUsers;
    }

    /** Adds up the values of the given ProfileTestStatistic:
     * number of hits, hits/sec, bytes/sec, cases/min, errors and users.
     *
     * Overrides method from interface iStatistic. */

    @Override
    public void merge(iStatistic stat_other) {
        // Only another ProfileTestStatistic can be merged; any other iStatistic raises
        // ClassCastException. This statistic's time is kept, and server and engine statistics are
        // not merged.
        ProfileTestStatistic pts = (ProfileTestStatistic) stat_other;
        _lTotalHits += pts._lTotalHits;
        _lHitsPerSec += pts._lHitsPerSec;
        _lBytesPerSec += pts._lBytesPerSec;
        _iCasesPerMin += pts._iCasesPerMin;
        _iErrors += pts._iErrors;
        _iUsers += pts._iUsers;
    }

    /** Averages hits/sec, bytes/sec and cases/min of this statistic with
     * those of the statistics in the given Vector.  Total hits are left
     * unchanged. */

    public void merge(Vector vecStatistics) {
        // Rates are summed with this statistic's own and divided by the count plus one. E.g.
        // hits/sec of 10 here and 20 and 31 in the Vector give round(61/3.0) = 20. An empty Vector
        // divides by 1 and leaves the values unchanged. Errors and users are never touched.
        int iNumStatistics = vecStatistics.size();
        for (int i = 0; i < iNumStatistics; i++) {
            ProfileTestStatistic pts =
                    (ProfileTestStatistic) vecStatistics.elementAt(i);
            _lHitsPerSec  += pts._lHitsPerSec;
            _lBytesPerSec += pts._lBytesPerSec;
            _iCasesPerMin += pts._iCasesPerMin;
        }

        // Dividing as float before Math.round rounds to the nearest value, where long division
        // would truncate.
        _lHitsPerSec  = (long) Math.round(_lHitsPerSec/(float) (iNumStatistics+1));
        _lBytesPerSec = (long) Math.round(_lBytesPerSec/(float) (iNumStatistics+1));
        _iCasesPerMin = Math.round(_iCasesPerMin/(float) (iNumStatistics+1));

        if(ProfileTestStatistic._debug_calc_stats) {
            Debug.log.out("PTS.merge(): hits=" + _lTotalHits);
            Debug.log.out("PTS.merge(): hits/sec=" + _lHitsPerSec);
            Debug.log.out("PTS.merge(): bytes/sec=" + _lBytesPerSec);
            Debug.log.out("PTS.merge(): cases/min=" + _iCasesPerMin);
        }
    }

    /** Implements iStatistic's method.  This statistic is never "zero". */

    @Override
    public boolean isZero() {
        return false;
    }

    /** Time of measurement - overrides method from interface Timed */

    @Override
    public long getTime() {
        return _lTime;
    }

    /** Sets value of the time of measurement */

    @Override
    public void setTime(long lTime) {
       _lTime = lTime;
    }

    /** Returns total number of hits
     * Typical usage of this function is rendering statistics
     *
     * @return total hits */

    public long getTotalHits() {
        return _lTotalHits;
    }

    /** Returns hits/sec
     * Typical usage of this function is rendering statistics.
     *
     * @return hits/sec */

    public long getHitsPerSec() {
        return _lHitsPerSec;
    }

    void setHitsPerSec(long hits) {
        _lHitsPerSec = hits;
    }

    /** Returns number of bytes downloaded per second
     * Typical usage of this function is rendering statistics.
     *
     * @return Bytes downloaded per second */

    public long getBytesPerSec() {
        return _lBytesPerSec;
    }

    void setBytesPerSec(long bytesPerSec) {
        _lBytesPerSec = bytesPerSec;
    }

    /** Returns average cases/min
     * Typical usage of this function is rendering statistics.
     *
     * @return number of cases/min */

    public int getCasesPerMin() {
        return _iCasesPerMin;
    }

    void setCasesPerMin(int casesPerMin) {
        _iCasesPerMin = casesPerMin;
    }

    /** Returns number of errors
     * Typical usage of this function is rendering statistics.
     *
     * @return number of encountered errors */

    public int getNumErrors() {
        return _iErrors;
    }

    /** Returns number of current Virtual Users
     * Typical usage of this function is rendering statistics.
     *
     * @return number of current Virtual Users */

    public int getUsers() {
        return _iUsers;
    }

    /**
     * Returns the first non-null entry, so null gaps in the array are skipped. With no array, or
     * only null entries, a fresh ServerStatistic is returned whose cpu and memory are NO_DATA
     * (-1).
     */
    private ServerStatistic getFirstServerStatistic() {
        if (_server_stats != null) {
            for (ServerStatistic ss : _server_stats) {
                if (ss != null) {
                    return ss;
                }
            }
        }
        // no server data: an empty statistic reports no values
        return new ServerStatistic();
    }

    /* CPU stats are positive, from 0 to 100 percent.  Use negative number
       to indicate no value. */

    public short getCpuUsage() {
        // The int is narrowed to short; NO_DATA comes through as -1, which getUsageString shows as
        // "n/a".
        return (short) getFirstServerStatistic().getPercentCpuUtilization();
    }

    public String getCpuUsageString() {
        return getUsageString(getCpuUsage());
    }

    private static String getUsageString(short usage) {
        if (usage < 0) {
            return "n/a";
        }
        return String.valueOf(usage);
    }

    /*  memory stats are positive, from 0 to 100 percent.  Use negative number
        to indicate no value. */

    public short getMemUsage() {
        return (short)getFirstServerStatistic().getPercentMemoryUtilization();
    }

    public String getMemUsageString() {
        return getUsageString(getMemUsage());
    }

    /** Returns name list of parameters of statistics */

    @Override
    public synchronized String[] getNames() {
        // Returns the shared static array itself, so changing an element changes the names seen by
        // every caller and by toString.
        return _arrStrNames;
    }

    /** This statistic keeps no errors.
     *
     * @return always null */

    @Override
    public String getErrors() {
        return null;
    }

    /** Return the index in the given statistics array associated
     * with the given name.  "Name" here refers to the list of
     * labels in iStatistic.getNames()
     *
     * @return the index associated with the given name.  If not
     * found, return -1 */

    @Override
    public synchronized int getNameIndex(String strName) {
        // strName must not be null, since compareTo is called on it. Matching is exact and
        // case-sensitive.
        for(int i=0;i<_arrStrNames.length;i++) {
            if(strName.compareTo(_arrStrNames[i]) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the statistics associated with the specified parameter.
     * Each value is a Number.  It can be typed at runtime with
     * instanceof if necessary.
     *
     * Ids from the server and engine offsets on are passed to the
     * corresponding server or engine statistic.
     *
     * @return number value of the statistic */

    @Override
    public synchronized Number getStatistic(int iIndex)
    throws ArrayIndexOutOfBoundsException {
        // Ranges are checked from the highest offset down: ids 5000 and up go to the engines, 1000
        // to 4999 to the servers, and anything below to the fixed ids 0 to 8.
        if (iIndex >= STAT_ENGINE_OFFSET) {
            return getEngineStatistic(iIndex);
        } else if (iIndex >= STAT_SERVER_OFFSET) {
            return getServerStatistic(iIndex);
        } else {
        switch(iIndex) {
            case STAT_HITS: return _lTotalHits;
            case STAT_HITS_SEC: return _lHitsPerSec;
            case STAT_BYTES_SEC: return _lBytesPerSec;
            case STAT_CASES_MIN: return _iCasesPerMin;
            case STAT_ERRORS: return _iErrors;
            case STAT_USERS: return _iUsers;
            // Time has no STAT_ constant; 6 is its position in _arrStrNames. Ids 7 and 8 have no
            // entry in _arrStrNames.
            case 6: return _lTime;
            case STAT_SERVER_CPU: return getCpuUsage();
            case STAT_SERVER_MEM: return getMemUsage();
            default:
                throw new ArrayIndexOutOfBoundsException("Parameter " + iIndex +
                                                         " not found.");
            }
        }
    }

    /** Returns the default scale for the statistic, always 1. */

    @Override
    public synchronized float getDefaultScale(int iIndex)
    throws ArrayIndexOutOfBoundsException {
        return 1.0f;
    }

    /* server statistics ================================================ */

    public void setServerStatistics(ServerStatistic[] values) {
        _server_stats = values;
    }

    public ServerStatistic[] getServerStatistics() {
        return _server_stats;
    }

    private Number getServerStatistic(int iIndex) {
        // Ids are laid out as 1000 + 10 * server index + statistic id. E.g. id 1021 gives index
        // 21, server 21/10 = 2, statistic 21%10 = 1. A server index past the array's end raises
        // ArrayIndexOutOfBoundsException. A null entry or a missing array yields ServerStatistic's
        // omitted value.
        int index = iIndex - STAT_SERVER_OFFSET;
        ServerStatistic ss = null;
        if (_server_stats != null) {
            ss = _server_stats[index/STAT_SERVERC];
        }
        index %= STAT_SERVERC;
        Number n;
        if (ss == null) {
            n = ServerStatistic.getOmittedStatistic(this,index);
        }
        else {
            n = ss.getStatistic(index);
        }
        return n;
    }

    /**
     * With 10 ids per server between offsets 1000 and 5000, only server indices 0 to 399 give ids
     * below the engine range. statistic_id must stay below 10, or it lands in the next server's
     * ids.
     */
    static int getServerStatisticId(int server_index, int statistic_id) {
        return ProfileTestStatistic.STAT_SERVER_OFFSET + (STAT_SERVERC * server_index) + statistic_id;
    }

    /* engine statistics ================================================ */

    public EngineStatistic[] getEngineStatistics() {
        return _engine_stats;
    }

    public void setEngineStatistics(EngineStatistic... values) {
        _engine_stats = values;
    }

    /* if no info for specified engine, ask EngineStatistic for an
       omitted statistic */

    private Number getEngineStatistic(int index) {
        // This uses the same layout as server ids, with offset 5000 and 15 ids per engine. Engine
        // 1, statistic 3 gives 5000 + 15 + 3 = 5018, and back again 18/15 = 1, 18%15 = 3.
        index -= STAT_ENGINE_OFFSET;
        EngineStatistic es = null;
        if (_engine_stats != null) {
            es = _engine_stats[index/STAT_ENGINEC];
        }
        index %= STAT_ENGINEC;
        Number n;
        if (es == null) {
            n = EngineStatistic.getOmittedStatistic(this,index);
        }
        else {
            n = es.getStatistic(index);
        }
        return n;
    }

    /**
     * statistic_id must stay below 15, or it lands in the next engine's ids.
     */
    public static int getEngineStatisticId(int engine_index, int statistic_id) {
        return STAT_ENGINE_OFFSET + (STAT_ENGINEC * engine_index) + statistic_id;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(1024);
        // the last two names, Users and Time, are left out
        for (int i=0;i<_arrStrNames.length-2;i++) {
            builder.append(_arrStrNames[i]).append('=');
            builder.append(getStatistic(i));
            // no separator after the last entry
            if (i < _arrStrNames.length-3) {
                builder.append(", ");
            }
        }
        builder.append("\nServer statistics:");
        if (_server_stats != null) {
            for (ServerStatistic ss: _server_stats) {
                builder.append("\n\t").append(ss);
            }
        }
        else {
            // Appends "null" when there is no array.
            builder.append(_server_stats);
        }
        builder.append("\nEngine statistics:");
        if (_engine_stats != null) {
            for (EngineStatistic es: _engine_stats) {
                builder.append("\n\t").append(es);
            }
        }
        else {
            builder.append(_engine_stats);
        }
        return builder.toString();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The long and short casts on the defaults select the get overload that matches each
        // field's type in serialPersistentFields. An overload of another type makes GetField throw
        // IllegalArgumentException.
        ObjectInputStream.GetField fields = stream.readFields();
        _lTime = fields.get(TIME_FIELD, 0L);
        _lTotalHits = fields.get(TOTAL_HITS_FIELD,0L);
        _lHitsPerSec = fields.get(HITS_PER_SEC_FIELD,0L);
        _lBytesPerSec = fields.get(BYTES_PER_SEC_FIELD,0L);
        _iCasesPerMin = fields.get(CASES_PER_MIN_FIELD,0);
        _iErrors = fields.get(ERRORS_FIELD,0);
        _iUsers = fields.get(USERS_FIELD,0);
        _engine_stats = (EngineStatistic[]) fields.get(ENGINE_STATS_FIELD,null);
        _server_stats = (ServerStatistic[]) fields.get(SERVER_STATS_FIELD,null);
        // Legacy conversion runs only when the stream holds no _server_stats field at all. A
        // stream that holds _server_stats, even as null, ignores the legacy fields.
        if (fields.defaulted(SERVER_STATS_FIELD)) {
            ObjectStreamClass osc = fields.getObjectStreamClass();
            // older files keep cpu and memory usage in separate fields
            if (osc.getField(LEGACY_CPU_USAGE_FIELD) != null && osc.getField(LEGACY_MEM_USAGE_FIELD) != null) {
                short cpu = fields.get(LEGACY_CPU_USAGE_FIELD, (short)-1);
                short mem = fields.get(LEGACY_MEM_USAGE_FIELD, (short)-1);
                // The AND of the two values is negative only when both are. A statistic is built
                // if either cpu or memory has a value, and the other may be -1 (NO_DATA). The byte
                // cast keeps 0 to 100 and -1 unchanged.
                if ((cpu & mem) >= 0) {
                    ServerStatistic stat = new ServerStatistic((byte)cpu,(byte)mem);
                    // Without this the timestamp would be the time of loading, set by
                    // ServerStatistic's initializer.
                    stat.setTime(_lTime);
                    _server_stats = new ServerStatistic[] { stat };
                }
            }
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        java.io.ObjectOutputStream.PutField fields = stream.putFields();
        fields.put(TIME_FIELD,_lTime);
        fields.put(TOTAL_HITS_FIELD,_lTotalHits);
        fields.put(HITS_PER_SEC_FIELD,_lHitsPerSec);
        fields.put(BYTES_PER_SEC_FIELD,_lBytesPerSec);
        fields.put(CASES_PER_MIN_FIELD,_iCasesPerMin);
        fields.put(ERRORS_FIELD,_iErrors);
        fields.put(USERS_FIELD,_iUsers);
        fields.put(ENGINE_STATS_FIELD,_engine_stats);
        fields.put(SERVER_STATS_FIELD,_server_stats);
        // Legacy fields are written only when at least one server statistic exists and
        // willPreserveLegacyFileAttributes is on. Otherwise PutField writes them with the default
        // value 0. If every entry is null, -1 is written for both.
        if (_server_stats != null && _server_stats.length >= 1 &&
            SystemProperties.getInstance().willPreserveLegacyFileAttributes()) {
            // also write the legacy cpu and memory fields
            ServerStatistic stat = getFirstServerStatistic();
            fields.put(LEGACY_CPU_USAGE_FIELD,
                       (short)stat.getPercentCpuUtilization());
            fields.put(LEGACY_MEM_USAGE_FIELD,
                       (short)stat.getPercentMemoryUtilization());
        }
        stream.writeFields();
    }

    /* Statistic attributes - the numerical representation here is reflected in
       the colors below and MUST MATCH */

    /** Time of measurement */

    private long _lTime;

    /* Total number of hits */

    private long _lTotalHits;

    /* Hits per second  */

    private long _lHitsPerSec;

    /* Bytes per second  */

    private long _lBytesPerSec;

    /* Cases per minute */

    private int _iCasesPerMin;

    /* Number of errors  */

    private int _iErrors;

    /* Number of simulated Virtual Users */

    private int _iUsers;

    private ServerStatistic[] _server_stats = null;
    private EngineStatistic[] _engine_stats = null;

    /**
     * Older save files carry this value; changing it stops them from deserializing.
     */
    static final long serialVersionUID = -8997789724164351767L;

    /**
     * Order matches getStatistic's ids 0 to 6 and PREFERRED_COLOR. toString prints all but the
     * last two names.
     */
    public static String _arrStrNames[] = {
			// CHANGES - if you add one, please add a color below
			// update STAT definitions too
			"Hits",         // 0
            "Hits/Sec",     // 1
            "Bytes/s",      // 2
            "Cases/Min",    // 3
			"Errors",       // 4
            "Users",        // 5
            "Time"          // 6
    };

    /** Colors assigned for drawing the curves of the corresponding
     * parameters of statistics.  black is "hits"
     * Make sure that these colors are (roughly) in the same order
     * as the statistic names above */

    public static Color[] PREFERRED_COLOR = {
            Color.BLACK,    // Hits
            Color.RED,      // Hits/Sec,
            Color.GREEN,    // Bytes/s,
            Color.MAGENTA,  // Cases/Min
			Color.YELLOW.darker(), // Error
            Color.BLUE,      // Users
            Color.GRAY       // Time
    };

 	 /** Statistics that are stored in objects of this class */

    public static final int STAT_HITS = 0;
    public static final int STAT_HITS_SEC = 1;
    public static final int STAT_BYTES_SEC = 2;
    public static final int STAT_CASES_MIN = 3;
    public static final int STAT_ERRORS = 4;
    public static final int STAT_USERS = 5;
    // 6 is time
    public static final int STAT_SERVER_CPU = 7;
    public static final int STAT_SERVER_MEM = 8;

    /**
     * These strings are the field names in the serialized stream; renaming one stops existing save
     * files from being read.
     */
    private static final String SERVER_STATS_FIELD = "_server_stats";
    private static final String ENGINE_STATS_FIELD = "_engine_stats";
    private static final String LEGACY_MEM_USAGE_FIELD = "_sMemUsage";
    private static final String LEGACY_CPU_USAGE_FIELD = "_sCpuUsage";
    private static final String USERS_FIELD = "_iUsers";
    private static final String ERRORS_FIELD = "_iErrors";
    private static final String CASES_PER_MIN_FIELD = "_iCasesPerMin";
    private static final String BYTES_PER_SEC_FIELD = "_lBytesPerSec";
    private static final String HITS_PER_SEC_FIELD = "_lHitsPerSec";
    private static final String TOTAL_HITS_FIELD = "_lTotalHits";
    private static final String TIME_FIELD = "_lTime";

/**
 * Declares the stream layout explicitly, so the two legacy short fields can be read and written
 * although the class has no such members.
 */
private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField(TIME_FIELD,                  long.class),
        new ObjectStreamField(TOTAL_HITS_FIELD,         long.class),
        new ObjectStreamField(HITS_PER_SEC_FIELD,       long.class),
        new ObjectStreamField(BYTES_PER_SEC_FIELD,      long.class),
        new ObjectStreamField(CASES_PER_MIN_FIELD,      int.class),
        new ObjectStreamField(ERRORS_FIELD,                int.class),
        new ObjectStreamField(USERS_FIELD,              int.class),
        // legacy fields of older files
        new ObjectStreamField(LEGACY_CPU_USAGE_FIELD,   short.class),
        new ObjectStreamField(LEGACY_MEM_USAGE_FIELD,   short.class),
        new ObjectStreamField(SERVER_STATS_FIELD,       ServerStatistic[].class),
        new ObjectStreamField(ENGINE_STATS_FIELD,       EngineStatistic[].class)
    };

    /**
     * The engine offset must stay above every server id, and the server offset above 8, the
     * largest fixed id.
     */
    private static final int STAT_SERVER_OFFSET = 1000;
    private static final int STAT_SERVERC = 10;
    private static final int STAT_ENGINE_OFFSET = 5000;

    private static final int STAT_ENGINEC = 15;

    /** Run with this on to see more information, such as debug log, when calculating
     * statistics for display.
     *
     * Does not change calculation. */

    public static boolean _debug_calc_stats =
        DebugProperties.getDebugState("ProfileTestStatistic.calc_stats");
}
