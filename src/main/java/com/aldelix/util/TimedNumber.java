package com.aldelix.util;

import java.io.Serializable;

/**
 * Allows double or numeric values to be stored inside of time-based containers.
 *
 */
public class TimedNumber implements Timed, Serializable
{
  public TimedNumber ( long lTime, Number n )
  { _lTime = lTime;
    // Holds a number together with its time stamp so it can be stored in a TimeSeries.
    _number = n;
  }

  // "clone" constructor
  public TimedNumber ( TimedNumber target )
  { _lTime = target._lTime;
    // The copy shares the same Number object.
    _number = target._number;
  }

  public long getTime ( )
  { return _lTime;
  }

  public void setTime ( long time )
  { _lTime = time;
  }

  public Number getNumber ( )
  { return _number;
  }

  private Number _number;
  private long _lTime;

  static final long serialVersionUID = 2014158226787374152L;
}
