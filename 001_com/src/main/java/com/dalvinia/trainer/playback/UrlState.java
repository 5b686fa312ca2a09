/*
 * Keeps the nanoTime timestamps, byte count, attempt count, handler and transaction for one
 * request/response during page playback. The timestamps start as the UNRECORDED sentinel and are
 * filled in as the exchange moves forward. The isXxx checks and dumpState work out progress from
 * which timestamps are set. After a CAN restart, the duration getters measure from the restart
 * instead of from the start.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ServerConnectionHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

/**
 * When an entire webpage is being played back, the playback of an individual HTTP request/response
 * is abstracted as an UrlState object. 
 */
public final class UrlState implements Cloneable
{

	@Override
	public UrlState clone() 
	{ 
	  try
	  {
	    // Object.clone copies fields, so the clone shares the same transaction and handler
	    // objects.
	    return (UrlState)super.clone();  
	    
	  }catch(CloneNotSupportedException cnse) { throw new RuntimeException(cnse); }
	}

	public long getDurationMs()
	{
	  // For example, with start = 1.0 s, a CAN restart at 3.0 s and completion at 5.5 s, this
	  // returns 2500 ms, and getCANDuration returns 2000 ms.
	  if(_can_last_update_time == BCState.UNRECORDED)
	    return TimeUnit.NANOSECONDS.toMillis(_completion_time - _start_time);
	  
	  return TimeUnit.NANOSECONDS.toMillis(_completion_time - _can_last_update_time);
	}

	public long getTTFBMs()
	{
  	  if(_can_last_update_time == BCState.UNRECORDED)
  	    return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _start_time);
  
  	  return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _can_last_update_time);
	}

	public long getRequestDurationMs()
	{
	  if(_can_last_update_time == BCState.UNRECORDED)
	    return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _start_time);
  
    return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _can_last_update_time);
	}

	public long getCANDuration()
	{
	  if(_can_last_update_time == BCState.UNRECORDED) return BCState.UNRECORDED;
	  
	  return TimeUnit.NANOSECONDS.toMillis(_can_last_update_time - _start_time);
	}
	
	public boolean isCANTransactionExecuted()
	{
	  return _can_last_update_time != BCState.UNRECORDED;
	}

	public long getResponseDurationMs() 
	{ 
	  return TimeUnit.NANOSECONDS.toMillis(_completion_time - _first_byte_time);
	}


	public boolean isCompleteHit() { return _completed; }
	/**
	 * True once a start is recorded and markComplete has not been called since then.
	 */
	boolean isIncomplete() { return isStarted() && !isCompleteHit(); }

	public long getNanoTimeAtStart() { return _start_time; }
	public long getNanoTimeAtStop() { return _completion_time; }

	public boolean isStarted() { return _start_time != BCState.UNRECORDED; }
	public boolean isRequestCompleted() { return _req_completion_time != BCState.UNRECORDED; }
	public boolean isResponseStarted() { return _first_byte_time != BCState.UNRECORDED; }
	public boolean isResponseCompleted() { return _completion_time != BCState.UNRECORDED; }

	public long getBytesTransfered() { return _bytes; }

	public void dumpState(PrintWriter out,int tabs)
	{
	  if(_txn == null) return;
	  
	  BaseLogger.tabOut(tabs, out);
	  out.println(_txn.getRequest().getFullURL(_txn.isSecure()));
	  tabs++;
	  
	  BaseLogger.tabOut(tabs,out);
	
	  long measured,waiting;
	  
	  // The label is chosen from the most advanced recorded stage. "measured" is the time already
	  // spent up to that stage, and "waiting" is the time spent in the current stage so far.
	  if(isResponseCompleted())
	  {
	    out.print("DONE");
	    measured = _completion_time - _start_time;
	    waiting = 0;
	     
	  }else if(isResponseStarted())
	  {
	    out.print("DWNL");
	    measured = _first_byte_time - _start_time;
	    waiting = System.nanoTime() - _first_byte_time;
	    
	  }else if(isRequestCompleted())
	  {
	    out.print("WAIT");
	    measured = _req_completion_time - _start_time;
	    waiting = System.nanoTime() - _req_completion_time;
	    
	  }else if(isStarted())
	  {
	    out.print("SEND");
	    // No stage has finished yet, so all the time elapsed since the start is shown as waiting.
	    measured = 0;
	    waiting = System.nanoTime() - _start_time;
	    
	  }else {
	    
	    out.print("----");
	    measured = 0;
	    waiting = 0;
	  }
	  
	  out.print(' ');
	  
	  DateUtil.writeMeasuredNanoTime(measured,out);
	  out.print(" + ");
	  DateUtil.writeMeasuredNanoTime(waiting,out);
	    
	  out.print(" [");
	  out.print(_completed?'C':'c');
	  out.print("] attempts=");
	  out.print(_attempts);
	  out.print(", size=");
	  out.print(NumberUtil.formatBytes(_bytes));
	  out.print(", handler=");
	  out.println(_handler);
	  
	  if(_handler != null)
	    _handler.dumpState(out,tabs + 1); 
	}

	public void markComplete()
	{
	  _completion_time = System.nanoTime();
	  _completed = true;
	}

	public void transactionRestartedForCAN()
	{
	  // Later duration getters measure from this moment, and the byte count starts again for the
	  // restarted transaction.
	  _can_last_update_time = System.nanoTime();
	  _bytes = 0;
	}

	/**
	 * Clears everything about one attempt but keeps the transaction and the attempt count, so
	 * retries can still be counted.
	 */
	void resetForNextAttempt()
	{
	  _handler = null;
	  _completed = false;
	  _start_time = BCState.UNRECORDED;
	  _req_completion_time = BCState.UNRECORDED;
	  _first_byte_time = BCState.UNRECORDED;
	  _completion_time = BCState.UNRECORDED;
	  _can_last_update_time = BCState.UNRECORDED;
	  _bytes = 0;
	}
	
	public void reset()
	{
	  resetForNextAttempt();
	  
	  _txn = null;
	  _attempts = 0;
	}

	public StringBuffer dumpState(int tabs)
	{
	  StringWriter buf = new StringWriter(1024);
	  PrintWriter out = new PrintWriter(buf);
	  
	  dumpState(out,tabs);
	  
	  out.close();
	  
	  return buf.getBuffer();
	}
	
	public UrlState()
	{
	  // Sets every timestamp to UNRECORDED, so a new object reports not started rather than a zero
	  // time.
	  reset();
	}

	HttpTransaction _txn;
	ServerConnectionHandler _handler;
	boolean _completed;
	long _start_time;
	long _req_completion_time;
	long _first_byte_time;
	long _completion_time;
	long _can_last_update_time;
	long _bytes;
	int _attempts;
}
