/*
 * Holds one time slice of load-test summary counters (hits, rates, cases, errors, users) with
 * optional per-server and per-engine statistic arrays. All of these are reachable through a single
 * numeric code in getStatistic. Codes below 1000 select the slice's own counters. Codes from 1000
 * to 4999 decode into a server slot and statistic, and codes from 5000 upward into an engine slot
 * and statistic; the static id helpers build those codes. The merge methods fold other slices into
 * this one, either by summing or by averaging the rate fields. Custom readObject and writeObject
 * map the fields by name through serialPersistentFields and translate between the server array and
 * the two plain cpu and memory fields of earlier files.
 */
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

/**
 * ProfileTestStatistic represents a set of summary statistics from a profile test.
 *
 * @deprecated
 * @see EngineStatistic
 */
@SuppressWarnings("dep")
@Deprecated
public class ProfileTestStatistic implements Timed, Serializable, iStatistic
{
  /**
   * Server statistic codes start here, and each server owns a block of 10 codes, so a statistic id
   * inside a block must stay below 10.
   */
  private static final int SERVER_STAT_START_INDEX = 1000;
  private static final int SERVER_STAT_OFFSET = 10;

  /**
   * Engine codes start above the whole server range, which leaves codes 1000 to 4999 for servers,
   * room for 400 blocks; each engine owns a block of 15 codes.
   */
  private static final int ENGINE_STAT_START_INDEX = 5000;
  private static final int ENGINE_STAT_OFFSET = 15;


  /**
   * The server and engine arrays start null until their setters run.
   */
  public ProfileTestStatistic(long lTime, long lTotalHits, long lHitsPerSec, long lBytesPerSec, int iCasesPerMin, int iErrors, int iUsers)
  {
    _lTime = lTime;
    _lTotalHits = lTotalHits;
    _lHitsPerSec = lHitsPerSec;
    _lBytesPerSec = lBytesPerSec;
    _iCasesPerMin = iCasesPerMin;
    _iErrors = iErrors;
    _iUsers = iUsers;
  }


/**
 * Merges another ProfileTestStatistic.
 */
  public void merge(iStatistic other)
  {
    // Throws ClassCastException unless other is a ProfileTestStatistic; every counter except the
    // time is summed, so rates add up across the merged sources.
    ProfileTestStatistic pts = (ProfileTestStatistic) other;
    _lTotalHits += pts._lTotalHits;
    _lHitsPerSec += pts._lHitsPerSec;
    _lBytesPerSec += pts._lBytesPerSec;
    _iCasesPerMin += pts._iCasesPerMin;
    _iErrors += pts._iErrors;
    _iUsers += pts._iUsers;
  }


/**
 * Calculates data for the summary statistic by merging a set of detailed ProfileTestStatistic samples.
 */
  public void merge(Vector stats)
  {
    // Only the three rate fields take part; total hits, errors, users and time keep their values,
    // and every element must be a ProfileTestStatistic or the cast throws.
    int num_stats = stats.size();
    for(int i=0; i < num_stats; i++)
    {
      ProfileTestStatistic stat = (ProfileTestStatistic) stats.elementAt(i);
      _lHitsPerSec += stat._lHitsPerSec;
      _lBytesPerSec += stat._lBytesPerSec;
      _iCasesPerMin += stat._iCasesPerMin;
    }

    // Average over the samples and this statistic:
    _lHitsPerSec    = Math.round(((float)_lHitsPerSec)/(num_stats+1));
    // This slice counts as one sample beside the num_stats entries: hits/sec of 10 here with
    // samples of 20 and 30 gives (10+20+30)/3 = 20, and an empty vector divides by 1 and leaves
    // each value as it was.
    _lBytesPerSec   = Math.round(((float)_lBytesPerSec)/(num_stats+1));
    _iCasesPerMin   = Math.round(((float)_iCasesPerMin)/(num_stats+1));

    // The flag is read once when the class loads, and logging happens only when it is set.
    if(_debug_calc_stats)
    {
      Debug.log.out("PTS.merge(): hits="+_lTotalHits);
      Debug.log.out("PTS.merge(): hits/sec="+_lHitsPerSec);
      Debug.log.out("PTS.merge(): bytes/sec="+_lBytesPerSec);
      Debug.log.out("PTS.merge(): cases/min="+_iCasesPerMin);
    }
  }


  /**
   * Reports non-zero for every slice, unlike ServerStatistic, which checks its readings.
   */
  public boolean isZero() {return false;}


  public long getTime()                         {return _lTime;}

  public void setTime(long time) {_lTime = time;}


  public long getTotalHits() {return _lTotalHits;}


  public long getHitsPerSec()                   {return _lHitsPerSec;}

  void setHitsPerSec(long hits)                 { _lHitsPerSec = hits;}


  public long getBytesPerSec()                  {return _lBytesPerSec;}

  void setBytesPerSec(long bytes)               { _lBytesPerSec = bytes;}


  public int getCasesPerMin()                   {return _iCasesPerMin;}

  void setCasesPerMin(int cases)                {_iCasesPerMin = cases;}

  public int getNumErrors()                     {return _iErrors;}


  public int getUsers()                         {return _iUsers;}


  /**
   * Returns the first non-null entry, skipping empty slots; with no array or only null slots it
   * returns a fresh ServerStatistic whose cpu and memory hold NO_DATA (-1) and whose time is the
   * current clock.
   */
  private ServerStatistic getFirstServerStatistic()
  {
    if(_server_stats != null)
    {
      for(ServerStatistic ss : _server_stats)
        if(ss != null)
          return ss;
    }
    return new ServerStatistic();
  }


  /**
   * Narrows the int percentage to short; the -1 of a missing server passes through unchanged.
   */
  public short getCpuUsage()                    {return (short) getFirstServerStatistic().getPercentCpuUtilization();}

  public String getCpuUsageString()             { return getUsageString(getCpuUsage());}

  /**
   * Any negative usage, such as the NO_DATA value -1, is shown as n/a; 0 and above print as the
   * number.
   */
  private static String getUsageString(short usage)
  {
    if(usage < 0)
      return "n/a";
    else
      return String.valueOf(usage);
  }

  public short getMemUsage()                    {return (short) getFirstServerStatistic().getPercentMemoryUtilization();}

  public String getMemUsageString()             {return getUsageString(getMemUsage());}


  /**
   * Returns the shared static array itself, so a change made by a caller is seen by every
   * instance.
   */
  @Override
  public synchronized String[] getNames()
  {
    return _arrStrNames;
  }


  @Override
  public String getErrors()
  {
    return null;
  }


  /**
   * Exact, case-sensitive match against the seven names, giving -1 when absent; a null name throws
   * NullPointerException from compareTo.
   */
  public synchronized int getNameIndex(String strName)
  {
    for(int i=0; i < _arrStrNames.length; ++i)
    {
      if(strName.compareTo(_arrStrNames[i]) == 0)
        return i;
    }

    return -1;
  }


  /**
   * The engine check must come first because every engine code is also at least 1000. Codes 0 to 5
   * map to the STAT constants, 6 to the time, and 7 and 8 to cpu and memory of the first server.
   * Any other code below 1000 throws.
   */
  public synchronized Number getStatistic(int iIndex)
      throws ArrayIndexOutOfBoundsException
  {
    if(iIndex >= ENGINE_STAT_START_INDEX)
      return getEngineStatistic(iIndex);
    if(iIndex >= SERVER_STAT_START_INDEX)
      return getServerStatistic(iIndex);

    switch(iIndex)
    {
      case STAT_HITS:        return _lTotalHits;
      case STAT_HITS_SEC:    return _lHitsPerSec;
      case STAT_BYTES_SEC:   return _lBytesPerSec;
      case STAT_CASES_MIN:   return _iCasesPerMin;
      case STAT_ERRORS:      return _iErrors;
      case STAT_USERS:       return _iUsers;
      case 6:                return _lTime;
      case STAT_SERVER_CPU: return getCpuUsage();
      case STAT_SERVER_MEM: return getMemUsage();

      default:
        throw new ArrayIndexOutOfBoundsException("Parameter "+iIndex+" not found.");
    }
  }


  /**
   * Returns 1 for every index, including codes that getStatistic rejects.
   */
  public synchronized float getDefaultScale(int iIndex)
      throws ArrayIndexOutOfBoundsException
  {
    return 1.0f;
  }


  /**
   * The array is stored as given and not copied, so later changes by the caller show through.
   */
  public void setServerStatistics(ServerStatistic[] stats) {_server_stats = stats;}

  public ServerStatistic[] getServerStatistics() {return _server_stats;}


  /**
   * Example: for server 2, memory (statistic 1), code 1021 gives index 21, slot 21/10 = 2 and
   * statistic 21%10 = 1. A slot past the array end throws ArrayIndexOutOfBoundsException. A null
   * array or null slot falls back to ServerStatistic.getOmittedStatistic, which reports -1 for cpu
   * and memory and this slice's time for statistic 2.
   */
  private Number getServerStatistic(int iIndex)
  {
    int index = iIndex - SERVER_STAT_START_INDEX;
    ServerStatistic ss = null;

    if(_server_stats != null)
      ss = _server_stats[index / SERVER_STAT_OFFSET];

    index %= SERVER_STAT_OFFSET;

    Number number;

    if(ss == null)
      number = ServerStatistic.getOmittedStatistic(this, index);
    else
      number = ss.getStatistic(index);

    return number;
  }


  /**
   * Inverse of the decoding in getServerStatistic: server 2 and statistic 1 give 1000 + 20 + 1 =
   * 1021.
   */
  static int getServerStatisticId(int server_index, int statistic_id)
  {
    return SERVER_STAT_START_INDEX + SERVER_STAT_OFFSET*server_index + statistic_id;
  }


  public EngineStatistic[] getEngineStatistics() {return _engine_stats;}


  /**
   * Being varargs, a call with no arguments stores an empty array rather than null.
   */
  public void setEngineStatistics(EngineStatistic...stats) {_engine_stats = stats;}


  /**
   * Same decoding as the server case but with blocks of 15: code 5018 becomes slot 18/15 = 1 and
   * statistic 18%15 = 3. A missing array or null slot is answered by
   * EngineStatistic.getOmittedStatistic.
   */
  private Number getEngineStatistic(int index)
  {
    index -= ENGINE_STAT_START_INDEX;

    EngineStatistic es = null;
    if(_engine_stats != null)
      es = _engine_stats[index / ENGINE_STAT_OFFSET];

    index %= ENGINE_STAT_OFFSET;

    Number number;

    if(es == null)
      number = EngineStatistic.getOmittedStatistic(this, index);
    else
      number = es.getStatistic(index);

    return number;
  }


  /**
   * Builds the code that getEngineStatistic decodes; engine 1, statistic 3 gives 5000 + 15 + 3 =
   * 5018.
   */
  public static int getEngineStatisticId(int engine_index, int statistic_id)
  {
    return ENGINE_STAT_START_INDEX + ENGINE_STAT_OFFSET*engine_index + statistic_id;
  }


  /**
   * Prints name=value pairs for the first five names only, since the loop stops two short of
   * seven. It then adds one line per server and engine entry, or the word null when an array is
   * unset.
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder(1024);

    for(int i=0; i<_arrStrNames.length-2; ++i)
    {
      builder.append(_arrStrNames[i]).append('=');
      builder.append(getStatistic(i));
      if(i < _arrStrNames.length-3)
        builder.append(", ");
    }

    builder.append("\nServer statistics:");
    if(_server_stats == null)
      builder.append(_server_stats);
    else
    {
      for(ServerStatistic ss : _server_stats)
        builder.append("\n\t").append(ss);
    }

    builder.append("\nEngine statistics:");
    if(_engine_stats == null)
      builder.append(_engine_stats);
    else
    {
      for(EngineStatistic es : _engine_stats)
        builder.append("\n\t").append(es);
    }

    return builder.toString();
  }


  /**
   * Fields absent from the stream come back as 0 or null through the defaults passed to
   * fields.get.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField fields = stream.readFields();

    // Read simple fields
    _lTime = fields.get(TIME_FIELD, 0L);
    _lTotalHits = fields.get(TOTAL_HITS_FIELD, 0L);
    _lHitsPerSec = fields.get(HITS_PER_SEC_FIELD, 0L);
    _lBytesPerSec = fields.get(BYTES_PER_SEC_FIELD, 0L);
    _iCasesPerMin = fields.get(CASES_PER_MIN_FIELD, 0);
    _iErrors = fields.get(ERRORS_FIELD, 0);
    _iUsers = fields.get(USERS_FIELD, 0);

        // unversioned fields
    _engine_stats = (EngineStatistic[]) fields.get(ENGINE_STATS_FIELD, (EngineStatistic[]) null);
    _server_stats = (ServerStatistic[]) fields.get(SERVER_STATS_FIELD, (ServerStatistic[]) null);

    // defaulted is true only when the stream's class description lacks the server array field;
    // only then are the two plain legacy fields consulted.
    if(fields.defaulted(SERVER_STATS_FIELD))
    {
      ObjectStreamClass osc = fields.getObjectStreamClass();

          // Check for old-style server statistics:
          // older files saved the cpu/memory usages for a slice as plain fields.
          // This data is loaded into an instance of ServerStatistic.
      if(osc.getField(LEGACY_CPU_USAGE_FIELD) != null &&
         osc.getField(LEGACY_MEM_USAGE_FIELD) != null)
      {
        // The -1 default applies only to an absent field, which the check above has already ruled
        // out.
        short cpu = fields.get(LEGACY_CPU_USAGE_FIELD, (short) -1);
        short mem = fields.get(LEGACY_MEM_USAGE_FIELD, (short) -1);

        // A bitwise AND of two shorts is negative only when both are negative, so the entry is
        // built when at least one value is non-negative. For example, cpu 40 with mem -1 gives 40
        // and is kept, while -1 with -1 gives -1 and is skipped.
        if((cpu & mem) >= 0) // check for actual valid data, dispensing with legacy -1 sentinel value
        {
          // Narrowed to byte, the type ServerStatistic stores; the time is then copied from this
          // slice because the constructor stamps the current clock.
          ServerStatistic stat = new ServerStatistic((byte) cpu, (byte) mem);
          stat.setTime(_lTime);
          _server_stats = new ServerStatistic[] {stat};
        }
      }
    }
  }


  /**
   * Every persistent field is put by the name declared in serialPersistentFields.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException
  {
    ObjectOutputStream.PutField fields = stream.putFields();

    fields.put(TIME_FIELD, _lTime);
    fields.put(TOTAL_HITS_FIELD, _lTotalHits);
    fields.put(HITS_PER_SEC_FIELD, _lHitsPerSec);
    fields.put(BYTES_PER_SEC_FIELD, _lBytesPerSec);
    fields.put(CASES_PER_MIN_FIELD, _iCasesPerMin);
    fields.put(ERRORS_FIELD, _iErrors);
    fields.put(USERS_FIELD, _iUsers);
    fields.put(ENGINE_STATS_FIELD, _engine_stats);
    fields.put(SERVER_STATS_FIELD, _server_stats);

    // The two plain fields get values only when there is at least one server entry and the system
    // property asks to keep the older layout. They take cpu and memory of the first non-null
    // entry, or -1 when every entry is null.
    if(_server_stats != null &&
       _server_stats.length >= 1 &&
       SystemProperties.getInstance().willPreserveLegacyFileAttributes()
      )
    {
      ServerStatistic stat = getFirstServerStatistic();
      fields.put(LEGACY_CPU_USAGE_FIELD, (short) stat.getPercentCpuUtilization());
      fields.put(LEGACY_MEM_USAGE_FIELD, (short) stat.getPercentMemoryUtilization());
    }

    stream.writeFields();
  }

  /**
   * Entries may be null, which the lookups treat as omitted data.
   */
  private ServerStatistic[] _server_stats = null;
  private EngineStatistic[] _engine_stats = null;

  private long _lTime;
  private long _lTotalHits;
  private long _lHitsPerSec;
  private long _lBytesPerSec;
  private int _iCasesPerMin;
  private int _iErrors;
  private int _iUsers;

  @SuppressWarnings("hiding")
  static final long serialVersionUID = -8997789724164351767L;

  /**
   * Positions match the STAT constants and case 6 of getStatistic for the time, although the
   * trailing numbers count from 1. This is the same array that getNames returns.
   */
  public static String[] _arrStrNames = {
      "Hits",      // 1
      "Hits/Sec",  // 2
      "Bytes/s",   // 3
      "Cases/Min", // 4
      "Errors",    // 5
      "Users",     // 6
      "Time"       // 7
  };

  /**
   * Parallel to _arrStrNames: one color per local statistic, in the same order.
   */
  @SuppressWarnings("hiding")
  public static Color[]   PREFERRED_COLOR =
  {
    Color.BLACK, // hits
    Color.RED, // hits per second
    Color.GREEN, // bytes per second
    Color.MAGENTA, // cases per minute
    Color.YELLOW.darker(), // errors
    Color.BLUE, // users
    Color.GRAY // time
  };

  public static final int STAT_HITS = 0;
  public static final int STAT_HITS_SEC = 1;
  public static final int STAT_BYTES_SEC = 2;
  public static final int STAT_CASES_MIN = 3;
  public static final int STAT_ERRORS = 4;
  public static final int STAT_USERS = 5;

  /**
   * These two codes have no entry in _arrStrNames; getStatistic answers them from the first server
   * entry.
   */
  public static final int         STAT_SERVER_CPU = 7;
  public static final int         STAT_SERVER_MEM = 8;

  /**
   * These strings form the stream format, so renaming one stops data saved under the old name from
   * being read.
   */
  private static final String SERVER_STATS_FIELD      = "_server_stats";
  private static final String ENGINE_STATS_FIELD      = "_engine_stats";
  private static final String LEGACY_MEM_USAGE_FIELD  = "_sMemUsage";
  private static final String LEGACY_CPU_USAGE_FIELD  = "_sCpuUsage";
  private static final String USERS_FIELD             = "_iUsers";
  private static final String ERRORS_FIELD            = "_iErrors";
  private static final String CASES_PER_MIN_FIELD     = "_iCasesPerMin";
  private static final String BYTES_PER_SEC_FIELD     = "_lBytesPerSec";
  private static final String HITS_PER_SEC_FIELD      = "_lHitsPerSec";
  private static final String TOTAL_HITS_FIELD        = "_lTotalHits";
  private static final String TIME_FIELD              = "_lTime";


  /**
   * Declares the stream layout used by readFields and putFields, including the two legacy short
   * fields, which have no instance field of their own.
   */
  private static final ObjectStreamField[] serialPersistentFields =
  {
    new ObjectStreamField(TIME_FIELD, Long.TYPE),
    new ObjectStreamField(TOTAL_HITS_FIELD, Long.TYPE),
    new ObjectStreamField(HITS_PER_SEC_FIELD, Long.TYPE),
    new ObjectStreamField(BYTES_PER_SEC_FIELD, Long.TYPE),
    new ObjectStreamField(CASES_PER_MIN_FIELD, Integer.TYPE),
    new ObjectStreamField(ERRORS_FIELD, Integer.TYPE),
    new ObjectStreamField(USERS_FIELD, Integer.TYPE),

    // legacy server fields:
    new ObjectStreamField(LEGACY_CPU_USAGE_FIELD, Short.TYPE),
    new ObjectStreamField(LEGACY_MEM_USAGE_FIELD, Short.TYPE),
    new ObjectStreamField(SERVER_STATS_FIELD, ServerStatistic[].class),

    new ObjectStreamField(ENGINE_STATS_FIELD, EngineStatistic[].class)
  };


  /**
   * Read once when the class loads; merge checks it before logging.
   */
  public static boolean _debug_calc_stats = DebugProperties.getDebugState("ProfileTestStatistic.calc_stats");
}
