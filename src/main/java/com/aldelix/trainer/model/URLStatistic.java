package com.aldelix.trainer.model;

import com.aldelix.util.Timed;

import java.awt.Color;
import java.io.Serializable;

/**
 * Class URLStatistic is just for user statistics per URL.
 */
@Deprecated
public class URLStatistic implements Timed, iStatistic, Serializable
{
   /**
    * Creates a URLStatistic object with all values given.
    * 
    * @param lTime  Start time
    * @param lLastTime  Time of last URL played
    * @param lRepeats  number of repeats between time and next measurement
    * @param lTotalRepeats  number of total repeats since begin of test
    * @param iAvgTTFB  average Time To First Byte (msec)
    * @param iMinTTFB  minimum Time To First Byte (msec)
    * @param iMaxTTFB  maximum Time To First Byte (msec)
    * @param iAvgTTLB  average Time To Last Byte (msec)
    * @param iMinTTLB  minimum Time To Last Byte (msec)
    * @param iMaxTTLB  maximum Time To Last Byte (msec)
    * @param lBytes  total bytes
    * @param iUsers  number of users
    * @param iErrors  number of errors
    */
   public URLStatistic(long lTime, long lLastTime, long lRepeats, long lTotalRepeats, int iAvgTTFB, int iMinTTFB,
         int iMaxTTFB, int iAvgTTLB, int iMinTTLB, int iMaxTTLB, long lBytes, int iUsers, int iErrors)
   {
      // Values are stored unchanged and the error text starts null. Minimums and maximums count as
      // empty only when they hold Integer.MAX_VALUE and Integer.MIN_VALUE.
      _lTime = lTime;
      _lLastTime = lLastTime;
      _lRepeats = lRepeats;
      _lTotalRepeats = lTotalRepeats;
      _iAvgTTFB = iAvgTTFB;
      _iMinTTFB = iMinTTFB;
      _iMaxTTFB = iMaxTTFB;
      _iAvgTTLB = iAvgTTLB;
      _iMinTTLB = iMinTTLB;
      _iMaxTTLB = iMaxTTLB;
      _lBytes = lBytes;
      _iUsers = iUsers;
      _iErrors = iErrors;
   }

   /**
    * @return true if no data is present, false otherwise
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.trainer.model.iStatistic#isZero()
    */
   @Override
   public boolean isZero()
   {
      // Empty means zero repeats only. Bytes, errors, users or error text may still be set.
      if (_lRepeats == 0)
         return true;
      return false;
   }

   /**
    * Copy constructor.
    * 
    * @param s  URLStatistic to copy
    */
   public URLStatistic(URLStatistic s)
   {
      // Copies every numeric field. The error text is not copied and stays null.
      this._lTime = s._lTime;
      this._lLastTime = s._lLastTime;
      this._lRepeats = s._lRepeats;
      this._lTotalRepeats = s._lTotalRepeats;
      this._iAvgTTFB = s._iAvgTTFB;
      this._iAvgTTLB = s._iAvgTTLB;
      this._iMinTTFB = s._iMinTTFB;
      this._iMaxTTFB = s._iMaxTTFB;
      this._iMinTTLB = s._iMinTTLB;
      this._iMaxTTLB = s._iMaxTTLB;
      this._lBytes = s._lBytes;
      this._iUsers = s._iUsers;
      this._iErrors = s._iErrors;
   }

   /**
    * @return  String representation of object
    */
   /* (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // The field order differs from the constructor: min, avg and max for TTFB, then for TTLB.
      // The result ends with a space, e.g. "... 3u 10r 50t 0e 4096b 12 30 80 100 250 900 ".
      String result = _lTime + " ";
      result += _lLastTime + " ";
      result += _iUsers + "u ";
      result += _lRepeats + "r ";
      result += _lTotalRepeats + "t ";
      result += _iErrors + "e ";
      result += _lBytes + "b ";
      result += _iMinTTFB + " ";
      result += _iAvgTTFB + " ";
      result += _iMaxTTFB + " ";
      result += _iMinTTLB + " ";
      result += _iAvgTTLB + " ";
      result += _iMaxTTLB + " ";
      return result;
   }

   /**
    * Creates an empty URLStatistic object with start time lTime.
    * 
    * @param lTime  Start time
    * @param lLastTime  End time
    */
   public URLStatistic(long lTime, long lLastTime)
   {
      // Every other field keeps its Java default of 0 or null. Minimums and maximums therefore
      // start at 0 rather than at the Integer.MAX_VALUE/Integer.MIN_VALUE markers. While _lRepeats
      // is 0, merge replaces them wholesale.
      _lTime = lTime;
      _lLastTime = lLastTime;
   }

   /**
    * Add function to add time-on-round statistics
    * 
    * @param s  URLStatistic for one repetition
    */
   public void add(URLStatistic s)
   {
      // Rounds with no users are skipped entirely. Only TTLB values, bytes, errors, users and
      // error text change; TTFB fields and repeat counts are left alone.
      if (s._iUsers <= 0)
         return;
      // TTLB average, minimum and maximum are summed across rounds rather than averaged or
      // compared, e.g. minimums 100 and 40 give 140.
      _iAvgTTLB += s._iAvgTTLB;
      // A minimum of Integer.MAX_VALUE or a maximum of Integer.MIN_VALUE means no sample and is
      // left out of the sum.
      if (s._iMinTTLB != Integer.MAX_VALUE)
         _iMinTTLB += s._iMinTTLB;
      if (s._iMaxTTLB != Integer.MIN_VALUE)
         _iMaxTTLB += s._iMaxTTLB;
      _lBytes += s._lBytes;
      _iErrors += s._iErrors;
      // Users is replaced by the latest round's count, not summed.
      _iUsers = s._iUsers;
      
      // Error texts are joined with no separator. A null side takes the other side's text
      // unchanged.
      if (_strError != null || s._strError != null)
      {
         if (_strError == null)
            _strError = s._strError;
         else
         {
            if (s._strError != null)
            {
               StringBuffer sb = new StringBuffer(_strError);
               sb.append(s._strError);
               _strError = sb.toString();
            }   
         }
      }   
   }
   /**
    * Merge data in statistic data two iStatistic objects.
    * Used in processing statistic data.
    * 
    * @param is  iStatistic object to merge with
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.trainer.model.iStatistic#merge(com.aldelix.trainer.model.iStatistic)
    */
   public void merge(iStatistic is)
   {
      // Only URLStatistic is accepted; any other iStatistic throws ClassCastException here.
      URLStatistic s = (URLStatistic)is;
      // Total repeats and users are summed even when s has no repeats.
      this._lTotalRepeats += s._lTotalRepeats;
      this._iUsers += s._iUsers;
      // When s has no repeats, only totals, users and error text change.
      if (s._lRepeats > 0)
      {
         if (this._lRepeats > 0)
         {
            // An average is recombined only when both sides have a real minimum and maximum. If
            // only s lacks them, this average stays; if this side lacks them, s's average is
            // taken.
            if (this._iMinTTFB != Integer.MAX_VALUE && this._iMaxTTFB != Integer.MIN_VALUE)
            {
               if (s._iMinTTFB != Integer.MAX_VALUE && s._iMaxTTFB != Integer.MIN_VALUE)
               {   
                  // Multiplying by the long repeat counts makes the arithmetic long, so the
                  // products do not overflow int before the division.
                  this._iAvgTTFB = (int)(((s._iAvgTTFB * s._lRepeats) + (this._iAvgTTFB * this._lRepeats))/(s._lRepeats + this._lRepeats));
               }
            } 
            else
               this._iAvgTTFB = s._iAvgTTFB;
            if (this._iMinTTLB != Integer.MAX_VALUE && this._iMaxTTLB != Integer.MIN_VALUE)
            {
               if (s._iMinTTLB != Integer.MAX_VALUE && s._iMaxTTLB != Integer.MIN_VALUE)
               {   
                  this._iAvgTTLB = (int)(((s._iAvgTTLB * s._lRepeats) + (this._iAvgTTLB * this._lRepeats)) / (s._lRepeats + this._lRepeats));
               }
            }
            else
               this._iAvgTTLB = s._iAvgTTLB;
            // The repeat count is combined only after the averages above weighed each side by its
            // own repeats.
            this._lRepeats += s._lRepeats;
      
            // A missing minimum (Integer.MAX_VALUE) or maximum (Integer.MIN_VALUE) loses every
            // comparison, so any real value from s replaces it.
            if (s._iMinTTFB < this._iMinTTFB)
               this._iMinTTFB = s._iMinTTFB;
            if (s._iMaxTTFB > this._iMaxTTFB)
               this._iMaxTTFB = s._iMaxTTFB;
            if (s._iMinTTLB < this._iMinTTLB)
               this._iMinTTLB = s._iMinTTLB;
            if (s._iMaxTTLB > this._iMaxTTLB)
               this._iMaxTTLB = s._iMaxTTLB;
      
            this._lBytes += s._lBytes;
            this._iErrors += s._iErrors;
         }
         else
         {   
            // This side had no repeats, so its measured values, bytes and errors are discarded in
            // favour of s's.
            this._lRepeats = s._lRepeats;
            this._iAvgTTFB = s._iAvgTTFB;
            this._iAvgTTLB = s._iAvgTTLB;
            this._iMinTTFB = s._iMinTTFB;
            this._iMaxTTFB = s._iMaxTTFB;
            this._iMinTTLB = s._iMinTTLB;
            this._iMaxTTLB = s._iMaxTTLB;
            this._lBytes = s._lBytes;
            this._iErrors = s._iErrors;
         }
      }
      // Same joining as in add: no separator, and a null side takes the other text.
      if (_strError != null || s._strError != null)
      {
         if (_strError == null)
            _strError = s._strError;
         else
         {
            if (s._strError != null)
            {
               StringBuffer sb = new StringBuffer(_strError);
               sb.append(s._strError);
               _strError = sb.toString();
            }   
         }
      }   
   }

   /**
    * Copies the statistic values of another URLStatistic into this one.
    * 
    * @param s  URLStatistic object to copy.
    */
   public void copy(URLStatistic s)
   {
      // Time, last time and error text are left as they are; everything else is overwritten.
      this._lRepeats = s._lRepeats;
      this._lTotalRepeats = s._lTotalRepeats;
      this._iAvgTTFB = s._iAvgTTFB;
      this._iAvgTTLB = s._iAvgTTLB;
      this._iMinTTFB = s._iMinTTFB;
      this._iMaxTTFB = s._iMaxTTFB;
      this._iMinTTLB = s._iMinTTLB;
      this._iMaxTTLB = s._iMaxTTLB;
      this._lBytes = s._lBytes;
      this._iErrors = s._iErrors;
      this._iUsers = s._iUsers;
   }

   /**
    * @return start time
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.util.Timed#getTime()
    */
   public long getTime()
   {
      return _lTime;
   }
   
   /**
    * Set _lTime value
    * 
    * @param l  value
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.util.Timed#setTime(long)
    */
   public void setTime(long l)
   {
      _lTime = l;
   }
   
   /**
    * @return time of last URL played
    */
   public long getLastTime()
   {
      return _lLastTime;
   }
   
   /**
    * @param l  Time of last URL played
    */
   public void setLastTime(long l)
   {
      _lLastTime = l;
   }
   
   /**
    * @return number of repeats between time and next measurement
    */
   public long getRepeats()
   {
      return _lRepeats;
   }

   /**
    * @return number of total repeats since begin of test
    */
   public long getTotalRepeats()
   {
      return _lTotalRepeats;
   }

   /**
    * @param l  number of repeats between time and next measurement
    */
   public void setRepeats(long l)
   {
      _lRepeats = l;
   }

   /**
    * @param l  number of total repeats since begin of test
    */
   public void setTotalRepeats(long l)
   {
      _lTotalRepeats = l;
   }
   
   /**
    * @return bytes per sec
    */
   public long getBytesPerSec()
   {
      //  Calculate bytes/sec from the total duration in msec
      return Math.round((float)((float)_lBytes  * 1000.0 / (float)(_lRepeats * _iAvgTTLB)));
   }

   /**
    * @return average bytes per repeat = total bytes / repeats
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.trainer.model.iStatistic#getAverageBytes()
    */
   public long getAverageBytes()
   {
      // Integer division truncates, e.g. 1000 bytes over 3 repeats gives 333. Zero repeats gives 0
      // instead of dividing by zero.
      if (_lRepeats == 0)
         return 0;
      else
         return _lBytes / _lRepeats;
   }
   
   /**
    * @return total bytes per repeat 
    */
   public long getBytes()
   {
      return _lBytes;
   }

   /**
    * @param l  set total bytes per repeat
    */
   public void setBytes(long l)
   {
      _lBytes = l;
   }

   /**
    * @return average Time To First Byte (msec)
    */
   public int getAverageTTFB()
   {
      return _iAvgTTFB;
   }

   /**
    * @param i  average Time To First Byte (msec)
    */
   public void setAverageTTFB(int i)
   {
      _iAvgTTFB = i;
   }
   
   /**
    * Returns the minimum TTFB over the last local update time.
    *
    * @return minimum Latency, or 0 when no minimum was found.
    */
   public int getMinTTFB()
   {
      // Integer.MAX_VALUE marks that no minimum was recorded; it is reported as 0.
      if (_iMinTTFB == Integer.MAX_VALUE)
         return 0;
      else
         return _iMinTTFB;
   }
   
   /**
    * Sets the Minimum TTFB.
    * @param l  minimum TTFB (msec)
    */
   public void setMinTTFB(int l)
   {
      _iMinTTFB = l;
   }
   
   /**
    * Returns the maximum TTFB over the last local update time.
    *
    * @return maximum TTFB, or 0 when no maximum was found.
    */
   public int getMaxTTFB()
   {
      // Integer.MIN_VALUE marks that no maximum was recorded; it is reported as 0.
      if (_iMaxTTFB == Integer.MIN_VALUE)
         return 0;
      else
         return _iMaxTTFB;
   }
   
   /**
    * Sets the Maximum TTFB.
    * @param l  maximum TTFB (msec)
    */
   public void setMaxTTFB(int l)
   {
      _iMaxTTFB = l;
   }
   
   /**
    * Returns the average Time To Last Byte (TTLB) over the last local update time.
    *
    * @return average duration
    */
   public long getAverageDuration()
   {
      return _iAvgTTLB;
   }

   /**
    * Returns the minimum Time To Last Byte (TTLB) over the last local update time.
    *
    * @return minimum Duration, or 0 when no minimum was found.
    */
   public long getMinDuration()
   {
      // Integer.MAX_VALUE marks no recorded minimum and is reported as 0.
      if (_iMinTTLB == Integer.MAX_VALUE)
         return 0;
      else
         return _iMinTTLB;
   }
   
   /**
    * Returns the maximum TTLB over the last local update time.
    *
    * @return maximum Duration, or 0 when no maximum was found.
    */
   public long getMaxDuration()
   {
      // Integer.MIN_VALUE marks no recorded maximum and is reported as 0.
      if (_iMaxTTLB == Integer.MIN_VALUE)
         return 0;
      else
         return _iMaxTTLB;
   }
   
   /**
    * @return no. errors
    */
   public int getNumErrors()
   {
      return _iErrors;
   }

   /**
    * @param i  set number errors
    */
   public void setNumErrors(int i)
   {
      _iErrors = i;
   }

   /**
    * @return no. users
    */
   public int getUsers()
   {
      return _iUsers;
   }

   /**
    * @param l  set number of users
    */
   public void setUsers(int l)
   {
      _iUsers = l;
   }

   /**
    * Return the statistic names.
    * 
    * @return  String array of statistic names
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.trainer.model.iStatistic#getNames()
    */
   public String[] getNames()
   {
      return _arrStrNames;
   }
   
   /**
    * Returns the name at index iStat.
    *
    * @param iStat  index of name
    * @return name at position iStat
    */
   public String getName(int iStat)
   {
      // An index outside the name array throws ArrayIndexOutOfBoundsException.
      return _arrStrNames[iStat];
   }
  
   /**
    * Return the statistic long name.
    * 
    * @param iStat  statistic index
    * @return statistic long name
    */
   public static String getLongName(int iStat)
   {
      return _STAT_NAME_LONG[iStat];
   }

   /**
    * Return the statistic short name.
    * 
    * @param iStat  statistic index
    * @return statistic short name
    */
   public static String getShortName(int iStat)
   {
      return _STAT_NAME_SHORT[iStat];
   }

   /**
    * Return the units for each statistic: msec, bytes etc.
    * 
    * @param iStat  statistic index
    * @return String with units
    */
   public static String getUnits(int iStat)
   {
      return _STAT_UNITS[iStat];
   }
   
   /**
    * @param iStat  statistic index
    * @return default Color of graph line 
    */
   public static Color getDefaultColor(int iStat)
   {
      return _STAT_DEFAULT_COLOR[iStat];
   }

   /**
    * Return the number of statistics.
    * 
    * @return number of statistic names
    */
   public static int getNumberStats()
   {
      // The count comes from _arrStrNames, so the other parallel arrays must have at least as many
      // entries.
      return _arrStrNames.length;
   }

   /**
    * Return the statistic names.
    * @return String array
    */
   public static String[] getNameList()
   {
      // The public static array itself is returned. A caller changing an element changes the names
      // seen by every instance.
      return _arrStrNames;
   }

   /**
    * @param strName  name we're looking for
    * 
    * @return index for name
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.trainer.model.iStatistic#getNameIndex(java.lang.String)
    */
   public int getNameIndex(String strName)
   {
      return getIndexForName(strName);
   }
   
   /**
    * Static function to return index for name
    * 
    * @param strName  name we're looking for
    * 
    * @return index for name, or -1 when not found
    */
   public static int getIndexForName(String strName)
   {
      // The match is exact and case-sensitive, and the first match wins. A null strName throws
      // NullPointerException.
      for (int i = 0; i < _arrStrNames.length; i++)
      {
         if (strName.compareTo(_arrStrNames[i]) == 0)
            return i;
      }
      return -1;      
   }
   
   /**
    * @return error strings concatenated
    */
   synchronized public String getErrors()
   {
      return _strError;
   }

   /**
    * Set error, overwrites old error(s).
    * 
    * @param str  String representing an error
    */
   synchronized public void setError(String str)
   {
      _strError = str;
   }
   
   /**
    * Returns the statistic iStat from the object.
    *
    * @param iStat  stat identifier
    * @return Number value
    * @see #STAT_TTFB_AVG
    * @see #STAT_TTFB_MIN
    * @see #STAT_TTFB_MAX
    * @see #STAT_USERS
    * @see #STAT_DUR_AVG
    * @see #STAT_DUR_MIN
    * @see #STAT_DUR_MAX
    * @see #STAT_SIZE_TOTAL
    * @see #STAT_ERRORS
    * @see #STAT_REPEATS
    * @see #STAT_TIME
    * @see #STAT_SPEED
    * @exception ArrayIndexOutOfBoundsException when statistic index too large
    */
   synchronized public Number getStatistic(int iStat) throws ArrayIndexOutOfBoundsException
   {
      // int fields are boxed to Integer and long ones to Long; STAT_DUR_* come back as Long
      // through the long getters. Callers should read results through Number methods rather than
      // cast.
      switch (iStat)
      {
         // Average TTFB is returned raw. Minimum and maximum pass through getters that map the
         // no-sample markers to 0.
         case STAT_TTFB_AVG:
            return _iAvgTTFB;
         case STAT_TTFB_MIN:
            return getMinTTFB();
         case STAT_TTFB_MAX:
            return getMaxTTFB();
         case STAT_DUR_AVG:
            return getAverageDuration();
         case STAT_DUR_MIN:
            return getMinDuration();
         case STAT_DUR_MAX:
            return getMaxDuration();
         case STAT_SIZE_AVG:
            return getAverageBytes();
         case STAT_SIZE_TOTAL:
            return _lBytes;
         case STAT_SPEED:
            // Same formula as getBytesPerSec: bytes * 1000 / (repeats * average TTLB in msec).
            // Example: 50000 bytes, 5 repeats and 200 msec give 50000 bytes/s. A zero denominator
            // gives float Infinity or NaN, which Math.round turns into Integer.MAX_VALUE or 0.
            return (long)Math.round((float)((float)_lBytes  * 1000.0 / (float)(_lRepeats * _iAvgTTLB)));
         case STAT_USERS:
            return _iUsers;
         case STAT_ERRORS:
            return _iErrors;
         case STAT_REPEATS:
            return _lRepeats;
         case STAT_TIME:
            return _lTime;
         case STAT_TOTAL_REPEATS:
            return _lTotalRepeats;
         case STAT_TIME_LAST:
            return _lLastTime;
         default:
            // Unknown indexes throw ArrayIndexOutOfBoundsException, matching the declared throws
            // clause and the array lookups of the name methods.
            throw new ArrayIndexOutOfBoundsException("URLStatisic stat " + iStat + " not found.");
      }
   }


   /**
    * @param index  index of watched value
    * @return default scaling factor
    */
   /* (non-Javadoc)
    * 
    * @see com.aldelix.trainer.model.iStatistic#getDefaultScale(int)
    */
   public float getDefaultScale(int index)
   {
      return getDefScale(index);
   }

   /**
    * Static function
    * 
    * @param index  index of watched value
    * @return default scaling factor
    */
   public static float getDefScale(int index)
   {
      // The 0.001 factors turn msec into seconds and bytes into kBytes, matching _STAT_UNITS. For
      // example, a 2500 msec duration plots as 2.5.
      switch (index)
      {
         case STAT_TTFB_AVG:
            return 1.0f;
         case STAT_TTFB_MIN:
            return 1.0f;
         case STAT_TTFB_MAX:
            return 1.0f;
         case STAT_DUR_AVG:
            return 0.001f;
         case STAT_DUR_MIN:
            return 0.001f;
         case STAT_DUR_MAX:
            return 0.001f;
         case STAT_SIZE_AVG:
            return 0.001f;
         case STAT_SIZE_TOTAL:
            return 0.001f;
         case STAT_SPEED:
            return 0.001f;
         case STAT_USERS:
            return 1.0f;
         case STAT_ERRORS:
            return 1.0f;
         case STAT_REPEATS:
            return 1.0f;
         case STAT_TIME:
            return 1.0f;
         case STAT_TIME_LAST:
            return 1.0f;
         case STAT_TOTAL_REPEATS:
            return 1.0f;
         default:
            throw new ArrayIndexOutOfBoundsException("URLStatisic stat " + index + " not found.");
      }
   }
   
   private       long    _lLastTime;
   private       long    _lRepeats;
   private       long    _lTotalRepeats;
   // TTFB and TTLB measured in msec
   private       int     _iAvgTTFB;
   /**
    * Integer.MAX_VALUE in a minimum and Integer.MIN_VALUE in a maximum mean no sample. The
    * getters, add and merge all test for these markers.
    */
   private       int     _iMinTTFB;
   private       int     _iMaxTTFB;
   private       int     _iAvgTTLB;
   private       int     _iMinTTLB;
   private       int     _iMaxTTLB;

   private       long    _lBytes;
   private       int     _iBytesPerSec;
   private       int     _iUsers;
   private       int     _iErrors;
   
   private long _lTime;

   
   private       String _strError;
   /**
    * This array and the four below are parallel tables indexed by the STAT_ constants. An entry
    * added or moved in one must be mirrored in all five and in the constants.
    */
   public static String[] _arrStrNames =
   {
      "Repeats", "TotalRepeats", "Average TTFB (ms)", "Min TTFB (ms)", "Max TTFB (ms)", 
      "Average Duration (ms)", "Min Duration (ms)", "Max Duration (ms)",
      "Total Bytes",
      "Average Bytes/s", "Users",
      "Errors", "Time", "Average Bytes", "Sample start time"
   };

   private static String _STAT_NAME_LONG[] =
   {
      "Repeats", "Total Repeats", "Average TTFB", "Minimum TTFB", "Maximum TTFB",
      "Average Duration", "Minimum Duration", "Maximum Duration",
      "Total Size", "Average Speed", "Users",
      "Errors", "Time", "Average Size", "Sample start time"
   };
   
   private static String _STAT_NAME_SHORT[] =
   {
      "Repeats", "Tot Rep.", "Avg TTFB", "Min TTFB", "Max TTFB", 
      "Ave Dur", "Min Dur", "Max Dur",
      "Tot Size", "Avg Speed", "Users",
      "Errors", "Time", "Avg Size", "Samp st"
   };
   
   /**
    * Plain counts have a null unit, so getUnits may return null.
    */
   private static String _STAT_UNITS[] =
   {
      null, null, "msec", "msec", "msec", 
      "seconds", "seconds", "seconds",
      "kBytes", "kBytes/sec", null,
      null, "HH:MM:SS", "kBytes", "HH:MM:SS"
   };

   private static Color _STAT_DEFAULT_COLOR[] =
   {
      Color.black,
      Color.black,
      Color.black,
      Color.black,
      Color.black,
      Color.orange.darker(),
      Color.magenta,
      Color.red,
      Color.black,
      Color.green.darker(),
      Color.blue,
      Color.yellow.darker(),
      Color.black,
      Color.cyan.darker(),
      Color.black
   };
   
   /**
    * Statistic identifier for repeats between time and next measurement.
    */
   public static final int STAT_REPEATS = 0;
   
   /**
    * Statistic identifier for total repeats since begin of test.
    */
   public static final int STAT_TOTAL_REPEATS = 1;
   
   /**
    * Statistic identifier for TTFB latency in milliseconds.
    */
   public static final int STAT_TTFB_AVG = 2;
   
   /**
    * Statistic identifier for Min TTFB latency in milliseconds.
    */
   public static final int STAT_TTFB_MIN = 3;

   /**
    * Statistic identifier for Max TTFB latency in milliseconds.
    */
   public static final int STAT_TTFB_MAX = 4;
   
   /**
    * Statistic identifier for total transaction duration in milliseconds.
    */
   public static final int STAT_DUR_AVG = 5;
   
   /**
    * Statistic identifier for minimum duration in milliseconds.
    */
   public static final int STAT_DUR_MIN = 6;

   /**
    * Statistic identifier for maximum duration in milliseconds.
    */
   public static final int STAT_DUR_MAX = 7;

   /**
    * Statistic identifier for number bytes.
    */
   public static final int STAT_SIZE_TOTAL = 8;

   /**
    * Statistic identifier for bytes / sec.
    */
   public static final int STAT_SPEED = 9;

   /**
    * Statistic identifier for active / average number of users.
    */
   public static final int STAT_USERS = 10;

   /**
    * Statistic identifier for failed / average number of errors.
    */
   public static final int STAT_ERRORS = 11;

   /**
    * Statistic identifier for begin time of collecting the measurement data.
    */
   public static final int STAT_TIME = 12;

   /**
    * Statistic identifier for average bytes downloaded.
    */
   public static final int STAT_SIZE_AVG = 13;

   /**
    * Statistic identifier for time of last URL played.
    */
   public static final int STAT_TIME_LAST = 14;

   /**
    * serialVersionUID
    */
   static final long serialVersionUID = 3811749599275288006L;
}
