package com.aldelix.util;

import com.aldelix.trainer.model.URLStatistic;

import java.util.ArrayList;

/**
 * <p>Container for data which is stored at regular intervals.
 *
 * The data stored in a TimeSeries consists entirely of objects which inherit from the 'Timed' interface.
 *
 */
public class TimeSeries extends Timeable
{
  public TimeSeries ( )
  { _vec = new ArrayList();
  }

  public TimeSeries ( ArrayList vec )
  { _vec = vec;
  }

  /**
   *
   * @param lTime A time value
   * @return The stored object at the step containing the time queried, or the last object if the time
   *         lies beyond the stored values.
   */
  public Timed getValue ( long lTime )  // in: milliseconds from beginning of series
  {
  	if ( _vec.size() == 0 )
  		return null;

    // The step index is the time divided by the interval, so the interval must be nonzero. For
    // example, an interval of 1000 and a time of 2500 give step 2.
    int iNumSteps = (int)(lTime / getInterval());

    // A time past the last step returns the last item instead of failing.
    if ( iNumSteps >= _vec.size() )  // test against upper bounds first
      return (Timed)_vec.get(_vec.size()-1);

    return (Timed)_vec.get(iNumSteps);
  }

  protected ArrayList extractSamples ( ArrayList replacement )
  {
	  // The caller receives the previous list. The replacement is cleared before use, so anything
	  // already in it is lost.
	  ArrayList previous = _vec;

    synchronized ( _vec )
    {
    	if ( replacement == null )
    		replacement = new ArrayList ( );
    	_vec = replacement;
    	_vec.clear();
    }

    return previous;
  }

  public void sortAndMerge ( TimeSeries ts )
  {
    if ( ts == null )
    { return;
    }
    synchronized ( _vec )
    {
      // Source items are appended one at a time in the source's order, and each append notifies
      // listeners.
      int iNumSource = ts.length();

      if ( iNumSource == 0 )
      { return;
      }
      for ( int i = 0; i < iNumSource; i++ )
      { add ( ts.elementAt(i));
      }
      return;
    }
  }

  /**
   * Add a new timed item to the TimeSeries and notify listeners.
   * @param t
   */
  public synchronized void add ( Timed t )
  { synchronized ( _vec ) // for better or for worse
    { _vec.add ( t );
      // Listeners receive the index of the item just appended, which is always the last position.
      notifyListeners ( t, _vec.size() - 1 );
    }
  }

  /**
   * insert a timed item into the Time Series, shifting all items from the indexed position later, and notify listeners
   * @param t
   * @param index
   */
  public synchronized void insert ( Timed t, int index )
  { synchronized ( _vec ) // for better or for worse
    { _vec.add(index,t);
      // Listeners receive the insertion index, not the new size.
      notifyListeners ( t, index );
    }
  }

  /**
   *
   * @return the first object's value
   */
  public Timed getFirstValue ( )
  {
  	if ( _vec.size() == 0 )
  		return null;
  	return (Timed)_vec.get(0);
  }

  /**
   *
   * @return the last object in the collection
   */
  public Timed getLastValue ( )
  {
  	if ( _vec.size() == 0 )
  		return null;
  	return (Timed)_vec.get(_vec.size()-1);
  }

  /**
   *
   * @return The number of objects in the collection
   */
  public int length ( )
  { return _vec.size(); }

  /**
   *
   * @param iIndex The index of the object sought
   * @return the object located at the index specified
   */
  public Timed elementAt ( int iIndex )
  { return (Timed)_vec.get(iIndex);
  }
  public Timed removeElementAt ( int iIndex )
  { return (Timed)_vec.remove(iIndex);
  }

  /**
   *
   * @return true if the TimeSeries collection is empty
   */
  public boolean isEmpty ( )
  { return _vec.isEmpty();
  }

  /**
   * @param strDataName
   * @return a new, empty Time Series
   */
  public TimeSeries getDataVector ( String strDataName )
  { return new TimeSeries();
  }


  public TimeSeriesEnumeration getDataVector()
  { return new TimeSeriesEnumeration(this);
  }

  /**
   * Enumerate the stored items, beginning at the step containing the given time.
   * @param lTimeBegin The beginning time of the returned data
   * @param iNumValues The number of values to return
   * @return A Time Series Enumeration
   */
  public TimeSeriesEnumeration getDataVector ( long lTimeBegin, int iNumValues )
  {
    if ( _vec.isEmpty() || lTimeBegin > getLastValue().getTime() )
    { return new TimeSeriesEnumeration();
    }
    // The start index comes from time divided by interval. For example, a begin time of 1200 with
    // an interval of 500 gives index 2. iNumValues does not limit the result.
    int iNumSteps = (int)(lTimeBegin / getInterval());

    // An index equal to the size gives an enumeration with no elements.
    if ( iNumSteps > _vec.size() )
      return new TimeSeriesEnumeration();

    return new TimeSeriesEnumeration(this,iNumSteps);
  }

  /**
   *
   * @return Creates a copy of the Time Series, copying URLStatistic and TimedNumber items
   * @throws CloneNotSupportedException
   */
  public Object clone ( ) throws CloneNotSupportedException
  { TimeSeries t;

    // The clone gets its own copy of the listener list.
    t = (TimeSeries)super.clone();
    if ( _vecListeners != null )
      t._vecListeners = new ArrayList( _vecListeners );
    int max = _vec.size();
    t._vec = new ArrayList( max );
    Object timed;

    for ( int i = 0; i < max; i++ )
    { timed = _vec.get(i);
      // Only URLStatistic and TimedNumber items are copied. Items of any other type are not
      // carried into the clone.
      if ( timed instanceof URLStatistic )  // must clone it because will change
        t._vec.add ( new URLStatistic ( (URLStatistic)timed ));
      else if ( timed instanceof TimedNumber )
        t._vec.add ( new TimedNumber ( (TimedNumber)timed ));
    }
    return t;
  }

  public synchronized void clearData ( )
  { _vec.clear();
  }

  /**
   * Register a listener with the TimeSeries.
   * @param listener
   */
  public void addTimeSeriesListener ( iTimeSeriesListener listener )
  {
    // The list is created lazily. Being transient, it is also null after deserialization.
    if ( _vecListeners == null )
      _vecListeners = new ArrayList();
    _vecListeners.add ( listener );
  }

  /**
   * Remove a listener from the TimeSeries.
   * @param listener
   */
  public void removeTimeSeriesListener ( iTimeSeriesListener listener )
  {
    if ( _vecListeners == null )
      _vecListeners = new ArrayList();
    _vecListeners.remove ( listener );
  }

  /**
   * Tell all registered listeners that a timed item was added at the given index.
   * @param t
   * @param index
   */
  public void notifyListeners ( Timed t, int index )
  {
    if ( _vecListeners == null )
      return;
    // Listeners are called in reverse order of registration.
    for ( int i = _vecListeners.size()-1; i >=0; i-- )
    { iTimeSeriesListener listener = (iTimeSeriesListener)_vecListeners.get(i);
      listener.iTimedAdded ( t, index );
    }
  }

  protected ArrayList _vec;
  /**
   * Listeners are not serialized.
   */
  transient protected ArrayList _vecListeners = null;

  static final long serialVersionUID = 8362209731394156562L;
}
