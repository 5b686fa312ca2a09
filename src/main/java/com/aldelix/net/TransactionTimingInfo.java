package com.aldelix.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * This class stores timing information for a particular transaction; the current timing is done
 * through calls to the methods below in the following sequence: <br/>
 * <br/>
 * <br/>1) a call to requestInitiated <br/>
 * <br/>2) a call to requestStarted as the client sends the request. <br/>
 * <br/>3) a call to requestCompleted when the client finished after sending last byte of the request. <br/>
 * <br/>4) a call is made to responseStarted when the client gets the first byte of the response. <br/>
 * <br/>5) a call is made to responseCompleted when the complete response is available. <br/>
 * <br/> <br/>
 * The metrics can be in nanoseconds or milliseconds. Milliseconds format is used when using in a
 * correlation with a wall clock time, such as java.lang.System.currentTimeMillis().
 */
public final class TransactionTimingInfo
{
  /**
   * @param txn The transaction we are collecting timing metrics for.
   */
  public TransactionTimingInfo(HttpTransaction txn)
  {
    // Every timestamp starts at 0 until its callback runs, so each derived value assumes the
    // earlier steps in the sequence have been called.
    _txn = txn;
  }

  /**
   * @return The start time of the transaction request in milliseconds since Jan 1, 1970 UTC
   */
  public long getRequestStartTime()
  {
    return _request_start_time_ms;
  }

  /**
   * @return The request start time plus the request duration, in milliseconds.
   */
  public long getRequestFinishedTime()
  {
    return _request_start_time_ms + getRequestDuration();
  }

  public long getRequestDuration()
  {
    return _txn.getMetrics().getRequestDuration();
  }

  public long getRequestInitiatedNanos()
  {
    // Without a new connection, initiation counts as the send time, so the connection duration
    // comes out as 0.
    return _new_connection_created_for_request ? _request_initiated_time_ns : _request_start_time_ns;
  }

  /**
   * @return The time when we first knew we wanted to send a request for txn.
   */
  public long getRequestInitiatedTime()
  {
    return _request_initiated_time_ms;
  }

  public long getResponseStartTime()
  {
    // Maps the nanosecond offset onto the wall clock. A start of 5000 ms plus a 2400000 ns gap
    // gives 5002 ms.
    return _request_start_time_ms + nsToMs(_response_start_time_ns - _request_start_time_ns);
  }

  /**
   * @return The initiated time plus the total transaction duration, in milliseconds.
   */
  public long getResponseCompletedTime()
  {
    // This measures from initiation, not from sending, so it also covers any connection time.
    return getRequestInitiatedTime() + _txn.getMetrics().getDuration();
  }

  public long getResponseDuration()
  {
    return _txn.getMetrics().getResponseDuration();
  }

  public long getTransactionDuration()
  {
    return _txn.getMetrics().getDuration();
  }

  public long getConnectionDuration()
  {
    return nsToMs(_request_start_time_ns - getRequestInitiatedNanos());
  }

  public HttpTransaction getTransaction()
  {
    return _txn;
  }

  public String getFullURL()
  {
    return _txn.getRequest().getFullURL(_txn.isSecure());
  }

  /**
   * Returns the dump of all timing information, one line per getter in the following format:
   * getterName = value
   *
   * @return
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder(400);
    boolean first = true;

    /*
     * The algorithm is as follows:
     * - loop through all the method in this class.
     * - find the names of the public methods:
     *  * with a name starting with 'get'
     *  * are not static
     *  * have a primitive or String return type
     *  * have no parameters
     */
    for(Method meth : TransactionTimingInfo.class.getMethods())
    {
      int mod = meth.getModifiers();
      Class<?> rettype = meth.getReturnType();
      if(meth.getName().startsWith("get") && Modifier.isPublic(mod) && !Modifier.isStatic(mod) && meth.getParameterTypes().length == 0 &&
         (rettype.isPrimitive() || rettype == String.class))
      {
        try
        {
          // if we need to append the line separator
          if(!first)
          {
            builder.append('\n');
          }
          else
          {
            first = false;
          }

          // the getter name
          builder.append(meth.getName());
          builder.append(" = ");

          // get the current value of this method and print it out.
          builder.append(meth.invoke(this, null));
        }
        catch(Exception e)
        {
          Debug.log.out("TransactionTimingInfo.toString() : ", e);
        }
      }
    }

    return builder.toString();
  }

  public static long nsToMs(long ns)
  {
    // Rounds half up. 1499999 ns gives 1 ms and 1500000 ns gives 2 ms. Negative gaps stay
    // negative.
    return Math.round(ns / 1000000.0);
  }

  /**
   * This method is to be used only in unit and integration testing.
   *
   * @param txn the transaction whose metrics we will spoof
   * @return The TransactionTimingInfo instance that will contain everything set in a valid way
   */
  public static TransactionTimingInfo createTestInfo(HttpTransaction txn)
  {
    TransactionTimingInfo info = new TransactionTimingInfo(txn);
    HttpTransactionMetrics metrics = txn.getMetrics();

    // Start is back-dated by the whole duration, so the transaction appears to end now.
    info._request_initiated_time_ms = info._request_start_time_ms = System.currentTimeMillis() - metrics.getDuration();
    // Nanosecond stamps are offsets from 0. A 3 ms request puts the stop at 3000000 ns.
    info._request_start_time_ns = 0;
    info._request_stop_time_ns = info._request_start_time_ns + (metrics.getRequestDuration() * 1000000L);
    info._response_start_time_ns = info._request_stop_time_ns + (metrics.getTimeToFirstByte() * 1000000L);

    return info;
  }

  /**
   * This method is to be used only in unit and integration testing.
   *
   * @param txn                 the transaction whose metrics we will spoof
   * @param requestStartTimeMs  ms since unix epoch
   * @return The TransactionTimingInfo instance that will contain everything set in a valid way
   */
  public static TransactionTimingInfo createTestInfo(HttpTransaction txn, long requestStartTimeMs)
  {
    TransactionTimingInfo info = new TransactionTimingInfo(txn);
    HttpTransactionMetrics metrics = txn.getMetrics();

    // Initiated and start times are equal, so no connection time shows in milliseconds.
    info._request_initiated_time_ms = info._request_start_time_ms = requestStartTimeMs;
    info._request_start_time_ns = 0;
    info._request_stop_time_ns = info._request_start_time_ns + (metrics.getRequestDuration() * 1000000L);
    info._response_start_time_ns = info._request_stop_time_ns + (metrics.getTimeToFirstByte() * 1000000L);

    return info;
  }

  /* general timestamps for requests and responses*/

  /**
   * Time since epoch when the request was initiated.
   */
  public volatile long _request_initiated_time_ms = 0;

  /**
   * System.nanoTime() value when the request was initiated.
   */
  public volatile long _request_initiated_time_ns = 0;

  /**
   * Time since epoch when the request was sent.
   */
  public volatile long _request_start_time_ms = 0;

  /**
   * System.nanoTime() value when the request was sent.
   */
  public volatile long _request_start_time_ns = 0;

  /**
   * System.nanoTime() value when the request was completed sending.
   */
  public volatile long _request_stop_time_ns = 0;

  /**
   * System.nanoTime() value when the first byte of the response was received.
   */
  public volatile long _response_start_time_ns = 0;

  /**
   * (Conditionally) set when we create a new connection when encountering this transaction
   * such that we can calculate the time spent making the connection as well as when the transaction was made
   */
  public volatile boolean _new_connection_created_for_request = false;

  /**
   * The transaction this entry relates to
   */
  public final HttpTransaction _txn;

  /**
   * Indicate whether a new connection has been created for the current request.
   * The connection duration is recomputed from the matching initiating timestamp.
   *
   * @param connection_created true if a new connection made for this request
   */
  public void setNewConnectionCreatedForRequest(boolean connection_created)
  {
    _new_connection_created_for_request = connection_created;

    /* recompute the connection duration once the request start time is known */
    if(_request_start_time_ns != 0)
    {
      // With the flag false this returns the start nanos, which are non-zero here, so the duration
      // becomes 0. With the flag true, it skips when requestInitiated never ran.
      if(getRequestInitiatedNanos() != 0) /* make sure the init request time was set beforehand */
      {
        _txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
      }
    }
  }

  /**
   * @return true if a new connection was created for this request
   */
  public boolean getNewConnectionCreatedForRequest()
  {
    return _new_connection_created_for_request;
  }

  /**
   * Indicate time when the request is initiated.
   */
  public void requestInitiated()
  {
    // Milliseconds tie to the wall clock. nanoTime is only meaningful as a difference, so both
    // clocks are sampled.
    _request_initiated_time_ms = System.currentTimeMillis();
    _request_initiated_time_ns = System.nanoTime();
  }

  /**
   * Indicate time when the request is sent.
   */
  public void requestStarted()
  {
    _request_start_time_ms = System.currentTimeMillis();
    _request_start_time_ns = System.nanoTime();

    // Uses the connection flag as set at this moment. A later setNewConnectionCreatedForRequest
    // call recomputes the value.
    _txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
  }

  /**
   * Indicate the time when the client was done sending the request
   */
  public void requestCompleted()
  {
    _request_stop_time_ns = System.nanoTime();

    // Needs requestStarted first; otherwise the start is 0 and the duration is the raw nanoTime.
    _txn.getMetrics().setRequestDuration(nsToMs(_request_stop_time_ns - _request_start_time_ns));
  }

  /**
   * Indicate the time when the response started from the server.
   */
  public void responseStarted()
  {
    _response_start_time_ns = System.nanoTime();

    // Time to first byte counts from the last request byte sent, not from the request start.
    _txn.getMetrics().setTimeToFirstByte(nsToMs(_response_start_time_ns - _request_stop_time_ns));
  }

  public void responseCompleted()
  {
    // Needs responseStarted first; the duration runs from the first response byte to now.
    _txn.getMetrics().setResponseDuration(nsToMs(System.nanoTime() - _response_start_time_ns));
  }
}
