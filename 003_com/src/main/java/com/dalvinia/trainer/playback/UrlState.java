package com.dalvinia.trainer.playback;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ServerConnectionHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

public final class UrlState
{
	public UrlState()
	{
		reset();
	}

	/**
	 * 
	 * @return
	 * the number of milliseconds it took for the server to deliver all response content 
	 * from when it received the request.
	 */
	public long getDurationMs()
	{
		if (_can_last_update_time == BCState.UNRECORDED)
			return TimeUnit.NANOSECONDS.toMillis(_completion_time - _start_time);
		return TimeUnit.NANOSECONDS.toMillis(_completion_time - _can_last_update_time);
	}

	/**
	 *
	 * @return
	 * the number of milliseconds it took for the server to deliver the first bytes
	 * of a response from when it received the request.
	 */
	public long getTTFBMs()
	{
		if (_can_last_update_time == BCState.UNRECORDED)
			return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _start_time);
		return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _can_last_update_time);
	}

	/**
	 *
	 * @return
	 * the number of milliseconds it took for the virtual user to send the full request.
	 */
	public long getRequestDurationMs()
	{
		if (_can_last_update_time == BCState.UNRECORDED)
			return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _start_time);
		return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _can_last_update_time);
	}

	/**
	 * @return
	 * the number of milliseconds it took to complete a CAN transaction, 
	 * <code>UNRECORDED</code> if no CAN transaction was executed.
	 */
	public long getCANDuration()
	{
		if (_can_last_update_time == BCState.UNRECORDED)
			return BCState.UNRECORDED;
		return TimeUnit.NANOSECONDS.toMillis(_can_last_update_time - _start_time);
	}

	/**
	 * @return
	 * true if a CAN transaction has been executed 
	 */
	public boolean isCANTransactionExecuted()
	{
		return _can_last_update_time != BCState.UNRECORDED;
	}
	
	/**
	 *
	 * @return
	 * the number of milliseconds it took for the virtual user to receive the full response from 
	 * when it received the first response bytes.
	 */
	public long getResponseDurationMs()
	{
		return TimeUnit.NANOSECONDS.toMillis(_completion_time - _first_byte_time);
	}

	public boolean isCompleteHit()
	{
		return _completed;
	}

	boolean isIncomplete()
	{
		return isStarted() && !isCompleteHit();
	}

	public long getNanoTimeAtStart()
	{
		return _start_time;
	}

	public long getNanoTimeAtStop()
	{
		return _completion_time;
	}

	public boolean isStarted()
	{
		return _start_time != BCState.UNRECORDED;
	}

	public boolean isRequestCompleted()
	{
		return _req_completion_time != BCState.UNRECORDED;
	}

	public boolean isResponseStarted()
	{
		return _first_byte_time != BCState.UNRECORDED;
	}

	public boolean isResponseCompleted()
	{
		return _completion_time != BCState.UNRECORDED;
	}

	public long getBytesTransfered()
	{
		return _bytes;
	}

	public void dumpState(PrintWriter pw, int tab)
	{
		if (_txn == null)
			return;

		BaseLogger.tabOut(tab, pw);
		pw.println(_txn.getRequest().getFullURL(_txn.isSecure()));
		++tab;
		BaseLogger.tabOut(tab, pw);
		long duration = 0;
		long waittime = 0;
		if (isResponseCompleted())
		{
			pw.print("DONE");
			duration = _completion_time - _start_time;
		}
		else if (isResponseStarted())
		{
			pw.print("DWNL");
			duration = _first_byte_time - _start_time;
			waittime = System.nanoTime() - _first_byte_time;
		}
		else if (isRequestCompleted())
		{
			pw.print("WAIT");
			duration = _req_completion_time - _start_time;
			waittime = System.nanoTime() - _req_completion_time;
		}
		else if (isStarted())
		{
			pw.print("SEND");
			waittime = System.nanoTime() - _start_time;
		}
		else
			pw.print("----");

		pw.print(' ');
		DateUtil.writeMeasuredNanoTime(duration, pw);
		pw.print(" + ");
		DateUtil.writeMeasuredNanoTime(waittime, pw);
		pw.print(" [");
		pw.print(_completed ? 'C' : 'c');
		pw.print("] ");

		pw.print("attempts=");
		pw.print(_attempts);
		pw.print(", size=");
		pw.print(NumberUtil.formatBytes(_bytes));
		pw.print(", handler=");
		pw.println(_handler);
		if (_handler != null)
			_handler.dumpState(pw, tab + 1);
	}

	public void transactionRestartedForCAN()
	{
		_can_last_update_time = System.nanoTime();
		_bytes = 0;
	}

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

	public StringBuffer dumpState(int tab)
	{
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw);

		dumpState(pw, tab);
		pw.close();
		return sw.getBuffer();
	}
	ServerConnectionHandler _handler;
	HttpTransaction _txn;
	boolean _completed;
	int _attempts;
	long _start_time;
	long _req_completion_time;
	long _first_byte_time;
	long _completion_time;
	long _can_last_update_time;
	long _bytes;
}
