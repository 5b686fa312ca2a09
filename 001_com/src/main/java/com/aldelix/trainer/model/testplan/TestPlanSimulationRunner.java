/*
 * Runs a load profile's test plan through a TestPlanSimulator on a background thread. It turns the
 * predicted user count over time into a chart for registered listeners. setTestPlan builds the
 * plan and simulator, publishes the simulator in _simulator, and queues a task that steps
 * simulated time, samples users and hands each listener a chart. A newer setTestPlan replaces
 * _simulator, so an older run stops stepping and drops its result. The static helpers use a
 * throwaway runner and block until the run finishes.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.util.Debug;
import com.dalvinia.chart.ChartDescriptor;
import com.dalvinia.chart.ChartItemDescriptor;
import com.dalvinia.chart.MarkerDescriptor;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.privilege.PrivilegeManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("boxing")
public class TestPlanSimulationRunner
{
    public static interface SimulationResultListener
    {
        public void clearResult();
        public void resultAvailable(TestPlanSimulator simulation, SimpleChart chart);
    }
    
    /**
     * Starts a simulation of load_profile and returns its future, or null when force_overwrite is
     * false and the previous run has not finished. Forcing first tells listeners to clear their
     * result. A non-null live_listener is attached to the new plan and hears its step events.
     */
    public Future<TestPlanSimulator> setTestPlan(final LoadProfile load_profile, boolean force_overwrite, ILiveTestPlanListener live_listener)
    {
        if(force_overwrite)
        {
            for(SimulationResultListener listener : _listeners)
                listener.clearResult();
        }
        else if(_in_progress != null && !_in_progress.isDone())
        {
            return null;
        }

        _load_profile = load_profile;
        ILiveTestPlan test_plan = load_profile.createTestPlan();
        if(live_listener != null)
            test_plan.addListener(live_listener);
        final TestPlanSimulator simulator = new TestPlanSimulator(test_plan, TestPlanSimulator.multipleTestCaseCompletionEstimator(load_profile));
        _simulator = simulator;
        final long max_completions;
        long max_completions_ = 0;
        // For run-to-completion profiles the cap is the sum of every entry's maximum repeats, so
        // entries of 3 and 5 give 8; other duration types use -1, meaning no completion cap.
        if(load_profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration)
        {
            for(LoadProfileEntry entry : load_profile.getEntries())
                max_completions_ += entry.getMaximumRepeats();

            _simulator.setUserCap(max_completions_);
        }
        else
            max_completions_ = -1;

        max_completions = max_completions_;

        _in_progress = _executor.submit
        (
            new Callable<TestPlanSimulator>()
            {
                public TestPlanSimulator call() throws Exception
                {
                    simulate(simulator, max_completions);

                    return simulator;
                }
            }
        );
        
        return _in_progress;
    }
    
    /**
     * Later runs start from this time and user count. The last profile is rerun if there is one,
     * but the rerun is skipped while a previous run is still going.
     */
    public void setInflightStatus(long milliseconds, long extant_users)
    {
        _inflight_milliseconds = milliseconds;
        _inflight_users = extant_users;
        
        if(_load_profile != null)
            setTestPlan(_load_profile, false, null);
    }
    
    public void addListener(SimulationResultListener listener)
    {
        _listeners.add(listener);
    }
    
    /**
     * Returns the user level of each plateau step, in the order the steps completed during a
     * simulation of lp.
     */
    public static long[] getPlateaus(LoadProfile lp)
    {
        final List<Long> plateaus = new ArrayList<Long>();
        
        simulate
        (
            lp, new ILiveTestPlanListener()
            {
                public void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step)
                {
                    if(type == EventType.STEP_COMPLETED && step.isPlateau())
                    {
                        plateaus.add(step.getUserLevel());
                    }
                }
            }
        );
        
        long[] result = new long[plateaus.size()];
        for(int i=0; i<result.length; i++)
            result[i] = plateaus.get(i);
        
        return result;
    }
    
    /**
     * Blocks until the run ends. Returns null if the wait is interrupted or the run throws; a
     * thrown error is also logged.
     */
    public static TestPlanSimulator simulate(LoadProfile lp, ILiveTestPlanListener listener)
    {
        TestPlanSimulationRunner runner = new TestPlanSimulationRunner();
        Future<TestPlanSimulator> result = runner.setTestPlan(lp, true, listener);
        try
        {
            return result.get();
        }
        catch(InterruptedException e)
        {
            return null;
        }
        catch(ExecutionException e)
        {
            Debug.log.out("TestPlanSimulatorRunner", e);
            return null;
        }
    }

    /**
     * Advances simulated time in 500 ms steps from the in-flight start. It stops when the plan
     * ends, the completion cap is met, ten seconds of wall-clock time pass, or a newer run
     * replaces this one. It then samples users and notifies listeners unless superseded.
     */
    private void simulate(TestPlanSimulator simulator, long max_repeats)
    {
        long timeout_millis = System.currentTimeMillis() + 10000;
        final long STEP_SIZE = 500;
        final long t_start = _inflight_milliseconds;
        long t_test = t_start;
        MetricSetDefinition definition = new MetricSetDefinition(0);
        definition.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        definition.addDefinition(PredefinedMetricDefinition.USERS);
        MetricSet result = new MetricSet(definition);
        ChartItemDescriptor item_descriptor = new ChartItemDescriptor(definition, result, 0, 1, 0);
        ChartDescriptor chart_descriptor = new ChartDescriptor(false, false, PredefinedMetricDefinition.ELAPSED_TIME);
        long license_limit = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
        String license_explanation = PrivilegeManager.getInstance().getLoadTestPrivileges().getLicenseName();
        chart_descriptor.addMarker(new MarkerDescriptor(license_explanation, license_limit, Color.RED, true, 0));
        
        // Seeds the simulator with the in-flight user count before the first step, so a rerun
        // continues from the live state.
        simulator.getTestPlanBridge().adjustUsers(_inflight_users, t_test);
        simulator.setTestTime(t_test);
        while(simulator == _simulator)
        {
            boolean terminating = !simulator.simulate(t_test);
            
            // With a cap, each step lowers the user cap to the completions still allowed: a cap of
            // 8 with 5 done leaves 3.
            if(max_repeats >= 0)
            {
                long compls = simulator.getTestPlanBridge().getTotalCompletions();
                terminating |= compls >= max_repeats;
                simulator.setUserCap(max_repeats - compls);
            }
            
            t_test += STEP_SIZE;
            
            if(terminating)
                break;
            
            if(System.currentTimeMillis() > timeout_millis)
            {
                Debug.log.out("Warning: TestPlanSimulationRunner timed out.");
                break;
            }
        }
        
        long t_sample = t_start;
        // Sets a sample spacing that yields roughly 1,000 points: 600,000 ms of simulated time
        // gives a 600 ms interval, while spans under 1,000 ms fall back to 1 ms.
        long sample_interval = Math.max(1, (simulator.getElapsedTime()-t_start)/1000);  // 1,000 samples max
        while(simulator==_simulator && t_sample <= simulator.getElapsedTime())
        {
            Sample s = new Sample(2);
            s.setMetric(0, t_sample);
            s.setMetric(1, simulator.getVUsAtTime(t_sample));
            result.addSample(s);
            t_sample += sample_interval;
        }
        
        if(simulator != _simulator)
            return;

        for(SimulationResultListener listener : _listeners)
        {
            try
            {
                // Each listener gets its own chart built over the shared descriptors; a listener
                // that throws is logged and the rest are still notified.
                SimpleChart simple_chart = new SimpleChart(chart_descriptor, new ChartItemDescriptor[]{item_descriptor});
                listener.resultAvailable(simulator, simple_chart);
            }
            catch(Exception e)
            {
                Debug.log.out("TestPlanSimulationRunner - while dispatching an event - ", e);
            }
        }
    }
    
    /**
     * Holds the most recent run's simulator. It is volatile because the worker thread compares
     * against it while callers replace it.
     */
    private volatile TestPlanSimulator _simulator = null;
    private Future<TestPlanSimulator> _in_progress = null;
    /**
     * Has at most one worker thread, so queued runs execute one after another; the thread exits
     * after 60 seconds idle.
     */
    private ThreadPoolExecutor _executor =
        new ThreadPoolExecutor
        (
            0,
            1,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>()
        );
    private Set<SimulationResultListener> _listeners = new CopyOnWriteArraySet<SimulationResultListener>();
    private long _inflight_milliseconds = 0;
    private long _inflight_users = 0;
    private LoadProfile _load_profile = null;
}
