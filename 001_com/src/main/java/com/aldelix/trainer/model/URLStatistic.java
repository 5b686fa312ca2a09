package com.aldelix.trainer.model;

import com.aldelix.util.Timed;

import java.awt.Color;
import java.io.Serializable;

/**
 * This object is tied closely to the runtime model -- possibly not the best design
 * but we'll have to experiment a little to find the best.
 * 
 * This class contains a means of naming and accessing the various statistics that are 
 * tracked.  This means that you can refer to the list of statistics generically
 * at runtime -- in other words, you can add a statistic to this list and not have
 * to change any other part of the application.
 * 
 * The names for the statistics were created to be displayed in the GUI and are short.
 * This is done so that only one name is required for each of the three possible locations
 * in the GUI menu bar, table column header and legend.  This is the reason for the short names.
 */
@Deprecated
public class URLStatistic implements Timed, iStatistic, Serializable
{
	/**
	 * Constructor for URLStatistic.
	 * @param lTime The time at which this URL statistic was sampled, in milliseconds since the epoch (January 1, 1970, 00:00:00 GMT).
	 * @param lLastTime The last time we sampled this stat
	 * @param lRepeats The number of complete transactions for this URL since lLastTime
	 * @param lTotalRepeats The cumulative number of complete transactions for this URL since the start of this run
	 * @param iAvgTTFB The average Time-to-First-Byte for these responses
	 * @param iMinTTFB the minimum TTFB
	 * @param iMaxTTFB the maximum TTFB
	 * @param iAvgTTLB The average Time-to-Last-Byte for these responses.
	 * @param iMinTTLB the minimum TTLB
	 * @param iMaxTTLB the maximum TTLB
	 * @param BytesheldLong the actual number of bytes read
	 * @param iUsers The number of users.
	 * @param iErrors The number of errors that have occurred
	 */
	public URLStatistic(	long lTime,
							long lLastTime,
							long lRepeats,
							long lTotalRepeats,
							int iAvgTTFB,
							int iMinTTFB,
							int iMaxTTFB,
							int iAvgTTLB,
							int iMinTTLB,
							int iMaxTTLB,
							long BytesheldLong,
							int iUsers,
							int iErrors
							)
	{
		// Integer.MAX_VALUE in a min field and Integer.MIN_VALUE in a max field mean "unset".
		// merge skips them, and getMinTTFB, getMaxTTFB and getMaxDuration report them as 0.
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
		_lBytes = BytesheldLong;
		_iUsers = iUsers;
		_iErrors = iErrors;
	}

	/**
	 * Return true if the total of repeats is zero, false otherwise.
	 */
	public boolean isZero()
	{
		// Only the repeats of this interval are tested, so _lTotalRepeats may still be positive.
		return (_lRepeats == 0);
	}


	/**
	 * Copy Constructor
	 */
	public URLStatistic( URLStatistic s )
	{
		// Every counter and both times are copied, but not the error text, which starts out null.
		_lTime = s._lTime;
		_lLastTime = s._lLastTime;
		_lRepeats = s._lRepeats;
		_lTotalRepeats = s._lTotalRepeats;
		_iAvgTTFB = s._iAvgTTFB;
		_iAvgTTLB = s._iAvgTTLB;
		_iMinTTFB = s._iMinTTFB;
		_iMaxTTFB = s._iMaxTTFB;
		_iMinTTLB = s._iMinTTLB;
		_iMaxTTLB = s._iMaxTTLB;
		_lBytes = s._lBytes;
		_iUsers = s._iUsers;
		_iErrors = s._iErrors;
	}


	/**
	 * Stringify.
	 * @return String the printed version of the data in this stats element.
	 */
	public String toString()
	{
		// Format: time, last time, users, repeats, total repeats, errors, bytes, then min/avg/max
		// TTFB and min/avg/max TTLB, space separated with a trailing space.
		String str = "";
		str += _lTime + " ";
		str += _lLastTime + " ";
		str += _iUsers + "u ";
		str += _lRepeats + "r ";
		str += _lTotalRepeats + "t ";
		str += _iErrors + "e ";
		str += _lBytes + "b ";
		str += _iMinTTFB + " ";
		str += _iAvgTTFB + " ";
		str += _iMaxTTFB + " ";
		str += _iMinTTLB + " ";
		str += _iAvgTTLB + " ";
		str += _iMaxTTLB + " ";
		return str;
	}
	
	/**
	 * Another constructor.
	 */
	public URLStatistic(long timeMillis, long lLastTime)
	{
		// Only the two times are set; every counter stays 0 and the error text stays null.
		_lTime = timeMillis;
		_lLastTime = lLastTime;
	}



	/**
	 * Adds the durations, bytes and errors of another sample to this one and
	 * takes its number of users.  Samples without users are ignored.
	 */
	public void add(URLStatistic s) {
		// A sample with no users is dropped entirely, including its errors and error text.
		if (s._iUsers <= 0) { return; }
		_iAvgTTLB += s._iAvgTTLB;
		if (s._iMinTTLB != Integer.MAX_VALUE){ _iMinTTLB += s._iMinTTLB; }
		if (s._iMaxTTLB != Integer.MIN_VALUE){ _iMaxTTLB += s._iMaxTTLB; }
		_lBytes += s._lBytes;
		_iErrors += s._iErrors;
		// The user count is replaced here, not summed as in merge; repeats and the TTFB fields are
		// never touched.
		_iUsers = s._iUsers;
		// Error texts are joined with no separator; when either side is null the other one is
		// kept.
		if (_strError != null || s._strError != null) {
		    if (_strError == null) {
		    	_strError = s._strError;
		    }
		    else if (s._strError != null) {
		    	StringBuffer sb = new StringBuffer(_strError);
		    	sb.append(s._strError);
		    	_strError = sb.toString();
		    }
		}
	}


	/**
	 * Merge this statistic with another statistic for the same URL.  In setting the primary attributes of this object,
	 * the following rules will be applied:
	 *
	 * <ul>
	 * <li><tt>_lTotalRepeats</tt> and <tt>_iUsers</tt>: sum of both objects
	 * <li>If parameter <var>other</var> has no repeats, the remaining counters are left unchanged.
	 * <li>If this object has no repeats, the remaining counters are taken from parameter <var>other</var>.
	 * <li>Otherwise the following will be set in this object:<ul>
	 * <li><tt>_lRepeats</tt>: sum of both objects
	 * <li><tt>_iErrors</tt>: sum of both objects
	 * <li><tt>_lBytes</tt>: sum of both objects
	 * <li><tt>_iAvgTTFB</tt>: weighted average of both objects.
	 * <li><tt>_iMinTTFB</tt>: minimum of all
	 * <li><tt>_iMaxTTFB</tt>: maximum of all
	 * <li><tt>_iAvgTTLB</tt>: weighted average of both objects.
	 * <li><tt>_iMinTTLB</tt>: minimum of all
	 * <li><tt>_iMaxTTLB</tt>: maximum of all
	 * </ul>
	 * <li><tt>_strError</tt>: handled in the following way:<ul>
	 *     <li>If both objects have no error, none will be set in this object
	 *     <li>If only this object has an error, it will be the error set
	 *     <li>If only parameter <var>other</var> has an error, it will be the error
	 *     <li>If both have an error, the combination will be set in this object
	 * </ul>
	 * </ul>
	 *
	 * @param other An object of this type that specifies the statistics from the URL to merge in to this object.
	 */
	public void merge(iStatistic other)
	{
		// Any other iStatistic implementation throws ClassCastException here.
		URLStatistic s = (URLStatistic)other;
		// Total repeats and users are summed even when other has no repeats in this interval.
		_lTotalRepeats += s._lTotalRepeats;
		// The numbers of users are summed
		_iUsers += s._iUsers;
		// For all the other fields ... only if new repeats is positive do
		// we merge all the other fields.
		if( s._lRepeats > 0 )
		{
			// new repeats is positive, we can merge all of the fields
			if( _lRepeats > 0 )
			{
				// old repeats is also positive, add repeats
				long lPrevRepeats = _lRepeats;
				// lPrevRepeats holds the count from before this sum, which the weighted averages
				// below need. Example: 100 ms over 3 repeats merged with 200 ms over 1 gives
				// (200*1 + 100*3) / 4 = 125. The products are long and the quotient is truncated.
				_lRepeats += s._lRepeats;
				// if old specific stats are unset, just use the new values.
				if( _iMinTTFB == Integer.MAX_VALUE || _iMaxTTFB == Integer.MIN_VALUE )
				{
					_iAvgTTFB = s._iAvgTTFB;
				}
				else if( s._iMinTTFB == Integer.MAX_VALUE || s._iMaxTTFB == Integer.MIN_VALUE )
				{
					// new TTFB stats are unset -- the old average is kept.
				}
				else
				{
					// old stats are set, merge in avg ttfb.
					_iAvgTTFB =
					(int)( ( s._iAvgTTFB * s._lRepeats + _iAvgTTFB * lPrevRepeats )
									/ ( s._lRepeats + lPrevRepeats )
							);
				}
				// Let's do the same thing for duration
				if( _iMinTTLB == Integer.MAX_VALUE || _iMaxTTLB == Integer.MIN_VALUE )
				{
					_iAvgTTLB = s._iAvgTTLB;
				}
				else if( s._iMinTTLB == Integer.MAX_VALUE || s._iMaxTTLB == Integer.MIN_VALUE )
				{
					// new TTLB stats are unset -- the old average is kept.
				}
				else
				{
					// old stats are set, merge in avg ttlb.
					_iAvgTTLB =
					(int)( ( s._iAvgTTLB * s._lRepeats + _iAvgTTLB * lPrevRepeats )
									/ ( s._lRepeats + lPrevRepeats )
							);
				}
				// now compare new min and max and set if necessary
				if( s._iMinTTFB < _iMinTTFB )
				{
					// An unset incoming min (Integer.MAX_VALUE) never wins this test, and an unset
					// own min loses to any real value. The max tests behave the same way with
					// Integer.MIN_VALUE.
					_iMinTTFB = s._iMinTTFB;
				}
				if( s._iMaxTTFB > _iMaxTTFB )
				{
					_iMaxTTFB = s._iMaxTTFB;
				}
				if( s._iMinTTLB < _iMinTTLB )
				{
					_iMinTTLB = s._iMinTTLB;
				}
				if( s._iMaxTTLB > _iMaxTTLB )
				{
					_iMaxTTLB = s._iMaxTTLB;
				}
				// now add up bytes and errors
				_lBytes += s._lBytes;
				_iErrors += s._iErrors;
			}
			else
			{
				// repeats were zero before, set all values.
				_lRepeats = s._lRepeats;
				// Nothing from this side is kept, not even bytes or errors counted while it had
				// zero repeats; sentinels on other pass straight through.
				_iAvgTTFB = s._iAvgTTFB;
				_iAvgTTLB = s._iAvgTTLB;
				_iMinTTFB = s._iMinTTFB;
				_iMaxTTFB = s._iMaxTTFB;
				_iMinTTLB = s._iMinTTLB;
				_iMaxTTLB = s._iMaxTTLB;
				_lBytes = s._lBytes;
				_iErrors = s._iErrors;
			}
		}
		// This runs even when other has no repeats.
		if (_strError != null || s._strError != null) {
		    if (_strError == null) {
		    	_strError = s._strError;
		    }
		    else if (s._strError != null) {
		    	StringBuffer sb = new StringBuffer(_strError);
		    	sb.append(s._strError);
		    	_strError = sb.toString();
		    }
		}
	}

	/**
	 * Copies the counters of another statistic into this one; the sample times are kept.
	 */
	public void copy(URLStatistic s) {
		// The sample times and the error text are left as they are.
		_lRepeats = s._lRepeats;
		_lTotalRepeats = s._lTotalRepeats;
		_iAvgTTFB = s._iAvgTTFB;
		_iAvgTTLB = s._iAvgTTLB;
		_iMinTTFB = s._iMinTTFB;
		_iMaxTTFB = s._iMaxTTFB;
		_iMinTTLB = s._iMinTTLB;
		_iMaxTTLB = s._iMaxTTLB;
		_lBytes = s._lBytes;
		_iErrors = s._iErrors;
		_iUsers = s._iUsers;
	}


	
	/**
	 * Get the time at which this URL statistic was sampled.
	 * @return long, in milliseconds since the epoch (January 1, 1970, 00:00:00 GMT).
	 */
	public long getTime()	{ return _lTime; }


	/**
	 * Set the sampling time for this statistic.
	 * @param l long, in milliseconds since the epoch (January 1, 1970, 00:00:00 GMT).
	 */
	public void setTime( long l ){ _lTime = l; }


	/**
	 * Get the last time at which this URL statistic was sampled.
	 * @return long, in milliseconds since the epoch (January 1, 1970, 00:00:00 GMT).
	 */
	public long getLastTime()	{ return _lLastTime; }


	/**
	 * Set the last sampling time for this statistic.
	 * @param l long, in milliseconds since the epoch (January 1, 1970, 00:00:00 GMT).
	 */
	public void setLastTime( long l ){ _lLastTime = l; }


	/**
	 * Get the number of times this URL was sampled.
	 * @return long, the total.
	 */
	public long getRepeats()	{ return _lRepeats; }

	/**
	 * Get the total number of times this URL was sampled since the beginning of the run.
	 * @return long, the total.
	 */
	public long getTotalRepeats()	{ return _lTotalRepeats; }

	/**
	 * Set the number of times this URL was sampled.
	 */
	public void setRepeats( long l ){ _lRepeats = l; }

	/**
	 * Set the total number of times this URL was sampled.
	 */
	public void setTotalRepeats( long l ){ _lTotalRepeats = l; }


	/**
	 * Get the transfer speed, based on the repeats and the average duration.
	 * @return bytes per second
	 */
	public long getBytesPerSec()
	{
		// Example: 50,000 bytes over 10 repeats averaging 250 ms gives 50000 * 1000 / 2500 =
		// 20,000 bytes/s. The divisor is multiplied as long before the float conversion, and the
		// result is rounded to an int.
		return Math.round( (float)((float)_lBytes * 1000.0 / (float)(_lRepeats * _iAvgTTLB)) );
	}


	/**
	 * Get the average number of bytes per repeat.
	 * @return the average bytes, or 0 if there are no repeats
	 */
	public long getAverageBytes()
	{
		if( _lRepeats == 0 )
		{
			return 0;
		}
		// Integer division: 1,000 bytes over 3 repeats gives 333.
		return (long)( _lBytes / _lRepeats );
	}

	/**
	 * Get the number of bytes returned for this URL
	 * @return long Total number of bytes returned.
	 */
	public long getBytes() { return _lBytes; }


	/**
	 * Set the number of bytes received by a request to this URL.
	 * @param l long The total number of bytes returned.
	 */
	public void setBytes( long l ){ _lBytes = l; }

	/**
	 * Get the average time to first byte for this URL
	 * @return int Average TTFB
	 */
	public int getAverageTTFB() { return _iAvgTTFB; }

	/**
	 * Set the average time to first byte
	 * @param i the new value for avgTTFB
	 */
	public void setAverageTTFB( int i ){ _iAvgTTFB = i; }


	/**
	 * Get the minimum time to first byte for this URL
	 * @return int The minimum TTFB
	 */
	public int getMinTTFB()
	{
		// The unset sentinel is reported as 0.
		if( _iMinTTFB == Integer.MAX_VALUE ) return 0;
		return _iMinTTFB;
	}


	public void setMinTTFB( int l ){ _iMinTTFB = l; }

	/**
	 * Get the maximum time to first byte for this URL
	 * @return int The maximum TTFB
	 */
	public int getMaxTTFB()
	{
		if( _iMaxTTFB == Integer.MIN_VALUE ) return 0;
		return _iMaxTTFB;
	}


	/**
	 * Set the maximum time to first byte, in ms
	 * @param l the maximum TTFB
	 */
	public void setMaxTTFB( int l ){ _iMaxTTFB = l; }


	/**
	 * Get the average duration (time to last byte) for this URL.
	 * @return long The average duration.
	 */
	public long getAverageDuration() { return _iAvgTTLB; }

	/**
	 * Get the minimum duration (time to last byte) for this URL.
	 * @return long The mimimum duration.
	 */
	public long getMinDuration()
	{
		if( _iMinTTLB == Integer.MAX_VALUE ) return 0;
		return _iMinTTLB;
	}


	/**
	 * Get the maximum duration (time to last byte) for this URL.
	 * @return long The maximum duration.
	 */
	public long getMaxDuration()
	{
		if( _iMaxTTLB == Integer.MIN_VALUE ) return 0;
		return _iMaxTTLB;
	}


	/**
	 * Get the number of errors that occurred for this response
	 * @return int
	 */
	public int getNumErrors() { return _iErrors; }

	/**
	 * Set the number of errors that occurred for this response.
	 * @param i The number of errors that occurred.
	 */
	public void setNumErrors( int i ){ _iErrors = i; }

	/**
	 * Get the number of users executing this URL.
	 * @return int The number of users.
	 */
	public int getUsers(){ return _iUsers; }

	/**
	 * Set the number of users.
	 * @param l
	 */
	public void setUsers( int l ){ _iUsers = l; }


	/**
	 * Get the names of all of the statistics represented in this object.
	 * Some statistics might not be specified -- for example average TTFB
	 * might not be calculated in a one minute window.
	 * @return String[] the statistic names
	 */
	public String[] getNames() { return _arrStrNames; }


	/**
	 * Get the statistic name for the specified index.  So, if
	 * i is the value of STAT_TTFB_AVG, the method will return the
	 * string "Average TTFB (ms)".
	 */
	public String getName( int stat )
	{
		// This indexes the shared name table; an index outside 0..14 throws
		// ArrayIndexOutOfBoundsException.
		return _arrStrNames[stat];
	}
	
	static public String getLongName(int stat)
	{
		return _STAT_NAME_LONG[stat];
	}

	static public String getShortName(int stat)
	{
		return _STAT_NAME_SHORT[stat];
	}
	

	static public String getUnits(int stat)
	{
		return _STAT_UNITS[stat];
	}
	
	static public Color getDefaultColor(int stat)
	{
		return _STAT_DEFAULT_COLOR[stat];
	}

	static public int getNumberStats()
	{
		// Every static table and both switches must have this many entries.
		return _arrStrNames.length;
	}
	
	static public String[] getNameList()
	{
		return _arrStrNames;
	}

	/**
	 * Convenience method for getting the index of an individual statistic by name.
	 */
	static public int getIndexForName( String strName )
	{
		// The match is exact and case-sensitive, and a null name throws NullPointerException. A
		// name that isn't found gives -1.
		for( int i = 0; i < _arrStrNames.length; i++ )
		{
			if( strName.compareTo(_arrStrNames[i]) == 0 )
			{
				return i;
			}
		}
		return -1;
	}

	

	static public float getDefScale(int index)
	{
		// 1e-3 turns milliseconds into seconds and bytes into kBytes, matching _STAT_UNITS; for
		// example, 2,500 ms shows as 2.5 seconds.
		switch (index)
		{
			case STAT_REPEATS:
				return 1.0f;
			case STAT_TOTAL_REPEATS:
				return 1.0f;
			case STAT_TTFB_AVG:
				return 1.0f;
			case STAT_TTFB_MIN:
				return 1.0f;
			case STAT_TTFB_MAX:
				return 1.0f;
			case STAT_DUR_AVG:
				return 1e-3f;
			case STAT_DUR_MIN:
				return 1e-3f;
			case STAT_DUR_MAX:
				return 1e-3f;
			case STAT_SIZE_TOTAL:
				return 1e-3f;
			case STAT_SPEED:
				return 1e-3f;
			case STAT_USERS:
				return 1f;
			case STAT_ERRORS:
				return 1f;
			case STAT_TIME:
				return 1f;
			case STAT_SIZE_AVG:
				return 1e-3f;
			case STAT_TIME_LAST:
				return 1f;
			default:
				throw new ArrayIndexOutOfBoundsException( "URLStatisic stat " + index + " not found." );
		}
	}
	
	/**
	 * This list should be updated any time a new statistic is added.
	 */
	static public String[] _arrStrNames =
	{
		"Repeats",
		"TotalRepeats",
		"Average TTFB (ms)",
		"Min TTFB (ms)",
		"Max TTFB (ms)",
		"Average Duration (ms)",
		"Min Duration (ms)",
		"Max Duration (ms)",
		"Total Bytes",
		"Average Bytes/s",
		"Users",
		"Errors",
		"Time",
		"Average Bytes",
		"Sample start time"
	};

	static private String[] _STAT_NAME_LONG =
	{
		"Repeats",
		"Total Repeats",
		"Average TTFB",
		"Minimum TTFB",
		"Maximum TTFB",
		"Average Duration",
		"Minimum Duration",
		"Maximum Duration",
		"Total Size",
		"Average Speed",
		"Users",
		"Errors",
		"Time",
		"Average Size",
		"Sample start time"
	};
	
	static private String[] _STAT_NAME_SHORT =
	{
		"Repeats",
		"Tot Rep.",
		"Avg TTFB",
		"Min TTFB",
		"Max TTFB",
		"Ave Dur",
		"Min Dur",
		"Max Dur",
		"Tot Size",
		"Avg Speed",
		"Users",
		"Errors",
		"Time",
		"Avg Size",
		"Samp st"
	};
	
	/**
	 * null means the statistic has no unit.
	 */
	static private String[] _STAT_UNITS =
	{
		null,
		null,
		"msec",
		"msec",
		"msec",
		"seconds",
		"seconds",
		"seconds",
		"kBytes",
		"kBytes/sec",
		null,
		null,
		"HH:MM:SS",
		"kBytes",
		"HH:MM:SS"		
	};

	static private Color[] _STAT_DEFAULT_COLOR =
	{
		java.awt.Color.black,
		java.awt.Color.black,
		java.awt.Color.black,
		java.awt.Color.black,
		java.awt.Color.black,
		java.awt.Color.orange.darker(),
		java.awt.Color.magenta,
		java.awt.Color.red,
		java.awt.Color.black,
		java.awt.Color.green.darker(),
		java.awt.Color.blue,
		java.awt.Color.yellow.darker(),
		java.awt.Color.black,
		java.awt.Color.cyan.darker(),
		java.awt.Color.black
	};
	
	
	
		

	/**
	 * These indexes address every table above and the switches in getDefScale and getStatistic. A
	 * new statistic needs an entry in each of them, in the same position.
	 */
	public final static int STAT_REPEATS = 0;
	public final static int STAT_TOTAL_REPEATS = 1;
	public final static int STAT_TTFB_AVG = 2;
	public final static int STAT_TTFB_MIN = 3;
	public final static int STAT_TTFB_MAX = 4;
	public final static int STAT_DUR_AVG = 5;
	public final static int STAT_DUR_MIN = 6;
	public final static int STAT_DUR_MAX = 7;
	public final static int STAT_SIZE_TOTAL = 8;
	public final static int STAT_SPEED = 9;
	public final static int STAT_USERS = 10;
	public final static int STAT_ERRORS = 11;
	public final static int STAT_TIME = 12;
	public final static int STAT_SIZE_AVG = 13;
	public final static int STAT_TIME_LAST = 14;


	private long _lTime;
	private long _lLastTime;
	private long _lRepeats;
	private long _lTotalRepeats;
	private int _iAvgTTFB;
	private int _iMinTTFB;
	private int _iMaxTTFB;
	private int _iAvgTTLB;
	private int _iMinTTLB;
	private int _iMaxTTLB;
	private long _lBytes;
	private int _iBytesPerSec;
	private int _iUsers;
	private int _iErrors;
	private String _strError;

	/**
	 * Changing this stops previously serialized instances from being read back.
	 */
	static final long serialVersionUID = 3811749599275288006L;

	@Override
	public int getNameIndex(String strName)
	{
		return getIndexForName(strName);
	}

	@Override
	public synchronized String getErrors()
	{
		return _strError;
	}

	/**
	 * Synchronized together with getErrors.
	 */
	synchronized public void setError( String str )
	{
		_strError = str;
	}

	/**
	 * @param index the index of the statistic.
	 * @return A Number object, representing the statistic.
	 * @throws ArrayIndexOutOfBoundsException if the index is out of bounds for the list of available statistics.
	 */
	public synchronized Number getStatistic( int index ) throws ArrayIndexOutOfBoundsException
	{
		// Min and max values go through the getters, so unset extremes come out as 0.
		switch (index)
		{
			case STAT_REPEATS:
				return Long.valueOf(_lRepeats);
			case STAT_TOTAL_REPEATS:
				return Long.valueOf(_lTotalRepeats);
			case STAT_TTFB_AVG:
				return Integer.valueOf(_iAvgTTFB);
			case STAT_TTFB_MIN:
				return Integer.valueOf(getMinTTFB());
			case STAT_TTFB_MAX:
				return Integer.valueOf(getMaxTTFB());
			case STAT_DUR_AVG:
				return Long.valueOf(getAverageDuration());
			case STAT_DUR_MIN:
				return Long.valueOf(getMinDuration());
			case STAT_DUR_MAX:
				return Long.valueOf(getMaxDuration());
			case STAT_SIZE_TOTAL:
				return Long.valueOf(_lBytes);
			case STAT_SPEED:
				// This is the same computation as getBytesPerSec and must stay in step with it.
				return Long.valueOf(Math.round( (float)((float)_lBytes * 1000.0 / (float)(_lRepeats * _iAvgTTLB)) ));
			case STAT_USERS:
				return Integer.valueOf(_iUsers);
			case STAT_ERRORS:
				return Integer.valueOf(_iErrors);
			case STAT_TIME:
				return Long.valueOf(_lTime);
			case STAT_SIZE_AVG:
				return Long.valueOf( getAverageBytes() );
			case STAT_TIME_LAST:
				return Long.valueOf( _lLastTime );
			default:
				throw new ArrayIndexOutOfBoundsException( "URLStatisic stat " + index + " not found." );
		}
	}

	@Override
	public float getDefaultScale(int index)
	{
		return URLStatistic.getDefScale(index);
	}
}
