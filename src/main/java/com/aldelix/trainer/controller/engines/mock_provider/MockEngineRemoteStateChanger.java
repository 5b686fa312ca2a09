/*
 * Plays the remote side of mock engines on one shared daemon scheduler thread.
 * scheduleRemoteStateChanges draws a random pending delay, then sets the engine to SPLAT (with
 * probability equal to the failure rate) or to RUNNING. A running engine later gets connect
 * permission after an extra random delay. beginShutdown sets TERMINATED after a random shutdown
 * delay, and delayForStartEngineApiCall blocks its caller for a random time. All delays come from
 * inclusive millisecond ranges set through the setters.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 *  Manages state changes for mock cloud engines, scheduling them
 *  at random delays to simulate the lifecycle of a real cloud engine.
 *
 */
class  MockEngineRemoteStateChanger {

    private double  _failure_rate;

    private TimeRange  _pending_time;
    private TimeRange  _running_time;
    private TimeRange  _shutdown_time;
    private TimeRange  _start_engines_api;


    /**
     * The defaults are a 5% failure rate, 20–45 s pending, 10–30 s running, 5–25 s shutdown and a
     * 3–25 s API delay.
     */
    public MockEngineRemoteStateChanger (MockCloudAccountConfiguration  account) {
        setFailureRate( .05 );
        setPendingTime( 20,45, TimeUnit.SECONDS );
        setRunningTime( 10,30, TimeUnit.SECONDS );
        setShutdownTime(  5,25, TimeUnit.SECONDS );
        setStartEngineApiCall( 3,25, TimeUnit.SECONDS );
    }


    public void  setPendingTime (int  min, int  max, TimeUnit  unit) {
        _pending_time = new TimeRange( min, max, unit );
    }

    public void  setRunningTime (int  min, int  max, TimeUnit  unit) {
        _running_time = new TimeRange( min, max, unit );
    }

    public void  setShutdownTime (int  min, int  max, TimeUnit  unit) {
        _shutdown_time = new TimeRange( min, max, unit );
    }

    public void  setStartEngineApiCall (int  min, int  max, TimeUnit  unit) {
        _start_engines_api = new TimeRange( min, max, unit );
    }

    public void  setFailureRate (double  d) {
        // Bounds are inclusive. NaN also fails this test, because every comparison with it is
        // false.
        if(  !(0.0 <= d  &&  d <= 1.0)  ) {
            throw  new IllegalArgumentException(  "Invalid failure rate: " + d  );
        }
        _failure_rate = d;
    }


    public void  scheduleRemoteStateChanges (final MockCloudEngineConfiguration  engine) {
        int  delay = _pending_time.getTimeMs(  _randomizer  );
        // nextDouble is in [0, 1), so a rate of 1.0 always fails. Because of <=, a rate of 0.0
        // fails only when the draw is exactly 0.0.
        final boolean  isfail = (_randomizer.nextDouble() <= _failure_rate);

        _scheduler.schedule(
            new Runnable() {
                @Override
                public void run() {
                    if( engine.hasTerminationInitiated() ) { return; }
                    if( isfail == true ) {
                        engine.setRemoteState(  MockEngineState.SPLAT  );
                    } else {
                        engine.setRemoteState(  MockEngineState.RUNNING  );
                    }
                }
            },
            delay,
            TimeUnit.MILLISECONDS
        );

        // A failed engine never gets connect permission.
        if( isfail == true ) { return; }

        // The delay is cumulative. For example, a pending delay of 30000 ms plus a running delay
        // of 15000 ms allows connecting 45000 ms after scheduling, which is 15 s after RUNNING.
        delay += _running_time.getTimeMs( _randomizer );

        _scheduler.schedule(
            new Runnable() {
                @Override
                public void run() {
                    if( engine.hasTerminationInitiated() ) { return; }
                    engine.setAllowConnect(  true  );
                }
            },
            delay,
            TimeUnit.MILLISECONDS
        );

    }//end scheduleRemoteStateChanges()


    public void beginShutdown(final MockCloudEngineConfiguration  engine) {
        int  delay = _shutdown_time.getTimeMs( _randomizer );
        _scheduler.schedule(
            new Runnable() {
                @Override
                public void run() {
                    engine.setRemoteState(  MockEngineState.TERMINATED  );
                }
            },
            delay,
            TimeUnit.MILLISECONDS
        );
    }


    public void  delayForStartEngineApiCall()
    throws InterruptedException
    {
        // This blocks the calling thread, and an interrupt propagates as InterruptedException.
        Thread.sleep(  _start_engines_api.getTimeMs(_randomizer)  );
    }//end delayForStartEngineApiCall()


    static class  TimeRange {

        private final int _min;
        private final int _max;


        TimeRange (int  min, int  max, TimeUnit  unit) {
            _min = (int) unit.toMillis( min );
            _max = (int) unit.toMillis( max );
        }

        /**
         * For 20–45 s, _min is 20000 and _max is 45000, and nextInt(25001) gives 0..25000, so the
         * result falls in 20000..45000. If max is below min, the bound is not positive and nextInt
         * throws IllegalArgumentException.
         */
        int  getTimeMs(Random  rand) {
            //_min inclusive, _max inclusive
            return  rand.nextInt( 1 + (_max - _min) ) + _min;
        }
    }//end TimeRange


    /**
     * Each changer has its own generator.
     */
    private final Random  _randomizer = new Random();
    /**
     * The executor is static, so every changer shares one thread and tasks run one at a time. The
     * thread is a daemon, so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService  _scheduler = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactory() {
            @Override
            public Thread newThread(Runnable  r) {
                Thread  t = Executors.defaultThreadFactory().newThread( r );
                t.setDaemon( true );
                return t;
            }
        }
    );


}//end MockEngineRemoteStateChanger
