/*
 * Sends snapshots of a HeadlessControllerTestResult to the portal on background threads. NORMAL
 * reports go out at most once every 20 seconds and are otherwise dropped. CRITICAL reports are
 * always attempted and are retried up to three times, 30 seconds apart, on failure.
 */
package com.peltanor.controller;

import com.google.common.util.concurrent.RateLimiter;
import com.aldelix.util.Debug;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;

public class TestResultReporter
{
    public enum Priority { NORMAL, CRITICAL };


    public TestResultReporter(ControllerConfiguration config)
    {
        _config = config;
    }


    public void reportTestResultToPortal(HeadlessControllerTestResult test_result, Priority prio)
    {
        // CRITICAL short-circuits the check, so it never uses up a permit.
        if (prio == Priority.CRITICAL || _rate_limit_requests.tryAcquire()) {
            reportTestResultToPortal(test_result, (prio == Priority.CRITICAL) ? 3 : 0);
        }
    }


    private void reportTestResultToPortal(HeadlessControllerTestResult test_result, final long retries)
    {
        // Cloned on the calling thread so that later edits to the record don't change this send. A
        // retry clones the original object again and sends its state at that moment.
        final HeadlessControllerTestResult result_to_send = test_result.clone();

        new Thread() {
            @Override
            public void run()
            {
                try {
                    Portal.createConnection(getConfiguration()).newTestResult(result_to_send.touchOngoingTimestamp());
                } catch (Exception e) {

                    // When in an error state, attempts to connect will happen frequently. Only log the actual error every so often to avoid
                    // filling up the disk with several copies of the exact same error...

                    if (_rate_limit_error_log_spew.tryAcquire()) {
                        Debug.log.out("while communicating with portal - ", e);
                    }

                    if (retries > 0) {
                        // Each retry waits 30 s and then starts a new thread, so a CRITICAL report
                        // makes up to four attempts.
                        try { Thread.sleep(30 * 1000); } catch (InterruptedException ignored_who_cares) { }
                        reportTestResultToPortal(test_result, retries - 1);
                    }

                }
            }
        }.start();
    }


    private ControllerConfiguration getConfiguration()
    {
        return _config;
    }


    /**
     * 0.05 permits per second means one NORMAL report per 20 seconds.
     */
    private final RateLimiter _rate_limit_requests = RateLimiter.create(0.05);
    /**
     * 10 / 1200 permits per second means one logged error per 120 seconds, shared across all
     * sends.
     */
    private final RateLimiter _rate_limit_error_log_spew = RateLimiter.create(10.0 / (20 * 60));
    private ControllerConfiguration _config;
}
