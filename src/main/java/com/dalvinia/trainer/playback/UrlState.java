/*
 * Records the progress and timing of one HTTP transaction during playback. It keeps
 * System.nanoTime stamps for start, request sent, first byte and completion, plus the time of the
 * last CAN restart, the bytes received and the attempt count. Each stamp stays BCState.UNRECORDED
 * until set, and the is* checks test exactly that. The duration getters measure from the last CAN
 * restart when there was one, otherwise from the start. resetForNextAttempt clears per-attempt
 * data; reset also drops the transaction and the attempt count.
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

public final class UrlState implements Cloneable {
   ServerConnectionHandler _handler;
   HttpTransaction _txn;
   boolean _completed;
   long _start_time;
   long _req_completion_time;
   long _first_byte_time;
   long _completion_time;
   /**
    * Stays UNRECORDED unless transactionRestartedForCAN ran during this attempt.
    */
   long _can_last_update_time;
   long _bytes;
   int _attempts;

   public UrlState() {
      reset();
   }

   @Override
   public UrlState clone() {
      try {
         return (UrlState) super.clone();
      }
      catch (CloneNotSupportedException cnse) {
         throw new RuntimeException(cnse);
      }
   }

   public long getDurationMs() {
      // Example: start at 1,000,000,000 ns, CAN restart at 1,500,000,000 ns and completion at
      // 1,800,000,000 ns give 300 ms, not 800 ms.
      if (_can_last_update_time == BCState.UNRECORDED) {
         return TimeUnit.NANOSECONDS.toMillis(_completion_time - _start_time);
      }
      return TimeUnit.NANOSECONDS.toMillis(_completion_time - _can_last_update_time);
   }
   
   public long getTTFBMs() {
      if (_can_last_update_time == BCState.UNRECORDED) {
         return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _start_time);
      }
      return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _can_last_update_time);
   }
   
   public long getRequestDurationMs() {
      if (_can_last_update_time == BCState.UNRECORDED) {
         return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _start_time);
      }
      return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _can_last_update_time);
   }
   
   /**
    * Returns UNRECORDED unconverted when there was no restart, so callers must compare the result
    * against BCState.UNRECORDED.
    */
   public long getCANDuration() {
      if (_can_last_update_time == BCState.UNRECORDED) {
         return BCState.UNRECORDED;
      }
      return TimeUnit.NANOSECONDS.toMillis(_can_last_update_time - _start_time);
   }
   
   public boolean isCANTransactionExecuted() {
      if (_can_last_update_time != BCState.UNRECORDED) {
         return true;
      }
      return false;
   }
   
   public long getResponseDurationMs() {
      return TimeUnit.NANOSECONDS.toMillis(_completion_time - _first_byte_time);
   }
   
   public boolean isCompleteHit() {
      return _completed;
   }

   /**
    * True once started but not yet marked complete by markComplete.
    */
   boolean isIncomplete() {
      if (isStarted() && !isCompleteHit()) {
         return true;
      }
      return false;
   }

   public long getNanoTimeAtStart() {
      return _start_time;
   }

   public long getNanoTimeAtStop() {
      return _completion_time;
   }

   public boolean isStarted() {
      if (_start_time != BCState.UNRECORDED) {
         return true;
      }
      return false;
   }

   public boolean isRequestCompleted() {
      if (_req_completion_time != BCState.UNRECORDED) {
         return true;
      }
      return false;
   }

   public boolean isResponseStarted() {
      if (_first_byte_time != BCState.UNRECORDED) {
         return true;
      }
      return false;
   }

   public boolean isResponseCompleted() {
      if (_completion_time != BCState.UNRECORDED) {
         return true;
      }
      return false;
   }

   public long getBytesTransfered() {
      return _bytes;
   }

   public void dumpState(PrintWriter out, int tabs) {
      if (_txn == null) {
         return;
      }
      BaseLogger.tabOut(tabs, out);
      out.println(_txn.getRequest().getFullURL(_txn.isSecure()));
      ++tabs;
      BaseLogger.tabOut(tabs, out);
      long measured, waiting;
      // Phases are checked from latest to earliest, so the furthest one reached is printed;
      // measured is the time taken to reach it and waiting is the time spent in it so far.
      if (isResponseCompleted()) {
         out.print("DONE");
         measured = _completion_time - _start_time;
         waiting = 0;
      }
      else if (isResponseStarted()) {
         out.print("DWNL");
         measured = _first_byte_time - _start_time;
         waiting = System.nanoTime() - _first_byte_time;
      }
      else if (isRequestCompleted()) {
         out.print("WAIT");
         measured = _req_completion_time - _start_time;
         waiting = System.nanoTime() - _req_completion_time;
      }
      else if (isStarted()) {
         out.print("SEND");
         measured = 0;
         waiting = System.nanoTime() - _start_time;
      }
      else {
         out.print("----");
         measured = 0;
         waiting = 0;
      }
      out.print(' ');
      DateUtil.writeMeasuredNanoTime(measured, out);
      out.print(" + ");
      DateUtil.writeMeasuredNanoTime(waiting, out);
      out.print(" [");
      // Upper-case C marks a completed hit, lower-case c an unfinished one.
      out.print(_completed ? 'C' : 'c');
      out.print("] attempts=");
      out.print(_attempts);
      out.print(", size=");
      out.print(NumberUtil.formatBytes(_bytes));
      out.print(", handler=");
      out.println(_handler);
      if (_handler != null) {
         _handler.dumpState(out, tabs + 1);
      }
   }

   /**
    * Stamps the completion time too, so isResponseCompleted also becomes true.
    */
   public void markComplete() {
      _completion_time = System.nanoTime();
      _completed = true;
   }
   
   /**
    * Byte count restarts at zero for the restarted transaction, and later duration getters measure
    * from this moment.
    */
   public void transactionRestartedForCAN() {
      _can_last_update_time = System.nanoTime();
      _bytes = 0;
   }

   /**
    * Keeps _txn and _attempts so the same transaction can be tried again and its attempts counted.
    */
   void resetForNextAttempt() {
      _handler = null;
      _completed = false;
      _start_time = BCState.UNRECORDED;
      _req_completion_time = BCState.UNRECORDED;
      _first_byte_time = BCState.UNRECORDED;
      _completion_time = BCState.UNRECORDED;
      _can_last_update_time = BCState.UNRECORDED;
      _bytes = 0;
   }

   public void reset() {
      resetForNextAttempt();
      _txn = null;
      _attempts = 0;
   }

   /**
    * Returns the StringWriter's underlying buffer; it is empty when no transaction is set.
    */
   public StringBuffer dumpState(int tabs) {
      StringWriter buf = new StringWriter(1024);
      PrintWriter out = new PrintWriter(buf);

      dumpState(out, tabs);
      out.close();
      return buf.getBuffer();
   }
}
