/*
 * Turns each listener callback into a call to one of the two logMessage overloads: the
 * one-argument form prefixes the elapsed time, while the indented form pads detail lines that
 * follow a header line. Both overloads build the text in one shared StringBuffer while holding its
 * lock, so messages from concurrent callbacks don't interleave, and each goes to the MessageLogger
 * as a single newline-ended string. close closes the underlying logger.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.DateUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.util.MessageLogger;

import java.util.Date;

/**
 * Writes each VU event to the MessageLogger as one line. The line is prefixed by the time elapsed
 * since started() (a later repeat's log: since it was opened), except for indented detail lines.
 */
public class VUEventLogger implements VUEventListener
{
   public VUEventLogger(VirtualUser user,MessageLogger logger) {
      _user = user;
      _logger = logger;
   }

   public void close() {
      _logger.close();
   }

   public void started(){
      // Restarts the clock for the elapsed-time prefix; messages logged before this count from
      // construction.
      _start_time = System.nanoTime();
      logMessage("VU started at " + DateUtil.toDateTimeString(new Date(System.currentTimeMillis())));
   }

   public void paused() {
      logMessage("VU paused");
   }

   public void stop() {
      logMessage("VU stopped");
   }
   
   public void thinking(boolean thinking) {
      if (thinking) {
         logMessage("Start think time");
      }
      else {
         logMessage("End think time");
      }
   }
   
   public void bcStarted()        { logMessage("started testcase " + _user.getTestCase().getName()); }
   public void loopStarted()      { logMessage("started loop"); }
   public void loopEnded(boolean complete) { logMessage("completed loop"); }
   public void bcEnded(boolean complete) { logMessage("completed testcase " + _user.getTestCase().getName()); }
   /**
    * The page URL is read from the user's current step when the message is logged, not derived
    * from id.
    */
   public void pageStarted(Object id) { logMessage("started page #" + id + ", PAGE=" + _user.getCurrentTestcaseStep().getURL()); }
   public void pageEnded(Object id, boolean complete) { logMessage("completed page #" + id + ", PAGE=" + _user.getCurrentTestcaseStep().getURL()); }

   public void errorRecorded(com.aldelix.util.Error error) { logMessage("Error: " + error.getDescription()); }

   public void connectionInitiated(ChannelConnectionHandler handler) { logMessage("initiated connection to: " + handler.getConnection());
                                                                            // Indented detail line under the header line just
                                                                            // above it.
                                                                            logMessage("connection handler# " + handler.handlerID(),true); }
   public void connectionOpened(ChannelConnectionHandler handler) { logMessage("connection opened to: " + handler.getConnection());
                                                                            logMessage("connection handler# " + handler.handlerID(),true); }
   public void connectionClosed(ChannelConnectionHandler handler,com.aldelix.util.Error error) { logMessage("closed connection to: " + handler.getConnection());
                                                                                                             logMessage("connection handler# " + handler.handlerID(),true);
                                                                                                             if (error != null) {
                                                                                                                logMessage("error=" + error,true);
                                                                                                             }
                                                                                                          }

   public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) { logMessage("started request for: " + txn.getRequest().getFullURL(txn.isSecure()));
                                                                                       logMessage("on connection handler# " + handler.handlerID(),true); }

   public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) { logMessage("completed request for: " + txn.getRequest().getFullURL(txn.isSecure())); }
   public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) { logMessage("started response for: " + txn.getRequest().getFullURL(txn.isSecure())); }
   public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) { logMessage("completed response for: " + txn.getRequest().getFullURL(txn.isSecure()));
                                                                                          int content_length = txn.getResponse().getContentLength();
                                                                                          // A zero content length prints just the status line.
                                                                                          if (content_length == 0) {
                                                                                             logMessage(txn.getResponse().getStatusLine().toString(),true);
                                                                                          }
                                                                                          else {
                                                                                             logMessage(txn.getResponse().getStatusLine().toString() + ", content length = " + content_length,true);
                                                                                          }
                                                                                        }
   
   public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) { logMessage("transaction restarted for CAN: " + txn.getRequest().getFullURL(txn.isSecure())); }

   public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error) {
      logMessage("transaction failed for: " + txn.getRequest().getFullURL(txn.isSecure()));
      logMessage("connection handler# = " + handler.handlerID(),true);
      logMessage(error.toString(),true);
      if (error.getException() != null) {
         // The exception text gets its own time-prefixed line rather than an indented one.
         logMessage(error.getException().toString());
      }
   }


   /**
    * With indent, pads with a fixed run of spaces in place of the time prefix; with indent false,
    * the line has no prefix at all, and the clock is never read.
    */
   void logMessage(String message,boolean indent) {
      synchronized (_buffer) {
         if (indent) {
            _buffer.append("                  ");
         }
         _buffer.append(message);
         _buffer.append('\n');
         _logger.logMessage(_buffer.toString());
         // Emptied under the lock so the next message starts from an empty shared buffer.
         _buffer.setLength(0);
      }
   }

   void logMessage(String message) {
      // The time is read before taking the lock so waiting for it does not add to the elapsed
      // value.
      long time = System.nanoTime();
      synchronized (_buffer) {
         // Converts nanoseconds to milliseconds, e.g. 2,500,000,000 ns since start becomes 2500
         // ms.
         DateUtil.toElapsedTimeString((time - _start_time) / 1000000,2,_buffer);
         _buffer.append(" ");
         _buffer.append(message);
         _buffer.append('\n');
         _logger.logMessage(_buffer.toString());
         _buffer.setLength(0);
      }
   }

   private StringBuffer _buffer = new StringBuffer();
   private MessageLogger _logger;
   /**
    * Set at construction so messages logged before started() still get a prefix.
    */
   private long _start_time = System.nanoTime();
   VirtualUser _user;
}
