/*
 * Sends test results to the portal, each on its own background thread, so the caller never waits
 * on the network. NORMAL reports are thinned out by a rate limiter, while CRITICAL reports always
 * go out and are retried after a failure. Failures are logged, but the error log is throttled too.
 */
package com.peltanor.controller;

import com.google.common.util.concurrent.RateLimiter;
import com.aldelix.util.Debug;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;

public class TestResultReporter {
   
   /** Used to reduce the rate at which requests are sent to the portal */
   private final RateLimiter _rate_limit_requests=  RateLimiter.create(0.05);
   /**
    * 1/120.0 permits per second allows at most one portal error log every two minutes, however
    * many sends fail.
    */
   private final RateLimiter _rate_limit_error_log_spew = RateLimiter.create(1/120.0);
   private ControllerConfiguration _config;
   public TestResultReporter(ControllerConfiguration config) {_config = config;}
   
   public enum Priority { NORMAL, CRITICAL};
   
   /**
    * A NORMAL report is dropped unless the 0.05-per-second limiter has a permit, so about one in
    * 20 seconds gets through. A CRITICAL report skips the limiter and gets 3 redeliveries.
    */
   public void reportTestResultToPortal(HeadlessControllerTestResult test_result, Priority priority) {
      if( priority == Priority.CRITICAL || _rate_limit_requests.tryAcquire() )
         reportTestResultToPortal(test_result, priority == Priority.CRITICAL ? 3 : 0);
   }
   
   private void reportTestResultToPortal(final HeadlessControllerTestResult test_result, final long redeliver_attempts_remaining) {
      // The thread sends a clone taken now. A retry passes the original test_result back in, so
      // each retry clones it again.
      final HeadlessControllerTestResult result_to_send = test_result.clone();
      (new Thread() {
        public void run() {
          try{
            Portal.createConnection(getConfiguration()).newTestResult(result_to_send.touchOngoingTimestamp());
          }catch (Exception e) {
            if( _rate_limit_error_log_spew.tryAcquire() )
               Debug.log.out("while communicating with portal - ", e);
            if( redeliver_attempts_remaining > 0) {
               try {Thread.sleep(30000); } catch (InterruptedException e2) {}
               // Each retry starts a new thread and counts down from 3 to 0, so a CRITICAL report
               // is tried at most four times.
               reportTestResultToPortal(test_result, redeliver_attempts_remaining - 1);
            }
          }
        }
      }).start();
    }

   
   private ControllerConfiguration getConfiguration() {
      return _config;
   }
}
