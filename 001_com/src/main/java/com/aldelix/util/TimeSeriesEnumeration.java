/*
 * Enumerates a time series' items in order, keeping a time that grows by one series interval per
 * item returned. It shares the series' own list, so items added meanwhile are still seen.
 */
package com.aldelix.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TimeSeriesEnumeration implements Enumeration
{
  public TimeSeriesEnumeration() { }
  
  public TimeSeriesEnumeration ( TimeSeries ts )
  {
    _ts = ts;
    _iCount = 0;
    _vec = _ts._vec;
    _lCurrentTime = ts.getStartTime();
    _lIncrement = ts.getInterval();
  }

  /**
   * Time and increment stay zero, so getTime always returns 0.
   */
  public TimeSeriesEnumeration ( ArrayList vec )
  { _vec = vec;
  }

  public TimeSeriesEnumeration ( TimeSeries ts, int iStartIndex )
  {
    _ts = ts;
    _iCount = 0;
    _vec = _ts._vec;
    // Example: start 1000, interval 50, index 2 gives 1100; the long cast keeps large products
    // from overflowing.
    _lCurrentTime = ts.getStartTime() + (long) iStartIndex * ts.getInterval();
    _lIncrement = ts.getInterval();
    // The time starts at the series start, advanced by one interval per skipped item.
    _iCount = iStartIndex;
  }

  public boolean hasMoreElements()
  {
    if ( _vec == null )
      return false;
    return _iCount < _vec.size();
  }

  public Object nextElement()
  { if ( _vec != null && _iCount < _vec.size() )
    { _lCurrentTime += _lIncrement;
      return _vec.get(_iCount++);
    }
    throw new NoSuchElementException("TimeSeriesEnumerator");
  }

  public long getTime()
  { return _lCurrentTime;
  }

	private TimeSeries _ts;
	private int _iCount;
	private long _lCurrentTime, _lIncrement;
	private ArrayList _vec;
}
