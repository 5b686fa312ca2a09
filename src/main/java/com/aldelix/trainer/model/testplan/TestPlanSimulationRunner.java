/*
 * Runs load-profile simulations on a single background thread and hands the resulting chart of
 * users over time to registered listeners. setTestPlan builds a TestPlanSimulator from the
 * profile, stores it as the current simulator and submits a task that steps it forward in 500 ms
 * increments. That task then samples user counts into a metric set. Starting another simulation
 * replaces _simulator, and the running task checks that field so it can drop stale work before
 * notifying anyone. setInflightStatus re-runs the last profile from a given start time and user
 * level, and the static helpers run a simulation synchronously.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.controller.LoadtestController;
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
import com.dalvinia.privilege.ILoadTestPrivileges;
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

public
class TestPlanSimulationRunner
{
    public TestPlanSimulationRunner()
    {
    }

    /**
     * Returns null and starts nothing when not forced while the previous task is still running. A
     * forced call does not cancel the old future: that task stops on its own once it sees that
     * _simulator has been replaced. Because the executor has one thread, the new task waits in the
     * queue until then.
     */
    public Future<TestPlanSimulator> setTestPlan(LoadProfile load_profile, boolean force_overwrite, ILiveTestPlanListener live_listener)
    {
        if (force_overwrite)
        {
            for (SimulationResultListener listener : _listeners)
            {
                listener.clearResult();
            }
        }
        else
            if (_in_progress != null && !_in_progress.isDone())
                return null;

        _load_profile = load_profile;

        ILiveTestPlan test_plan = load_profile.createTestPlan();

        if (live_listener != null )
            test_plan.addListener(live_listener);

        final TestPlanSimulator simulator = new TestPlanSimulator(test_plan, TestPlanSimulator.multipleTestCaseCompletionEstimator(load_profile));
        _simulator = simulator;

        // Holds the sum of every entry's maximum repeats for run-to-completion tests, and -1
        // otherwise; simulate reads a negative value as having no completion limit.
        long max_completions_ = 0;

        // The user cap is only applied to run-to-completion tests, where it is
        // derived from the maximum repeats of all entries.
        if (load_profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration)
        {
            for (LoadProfileEntry entry : load_profile.getEntries())
            {
                max_completions_ += entry.getMaximumRepeats();
            }

            _simulator.setUserCap(max_completions_);
        }
        else
            max_completions_ = -1;

        // A final copy is needed so the anonymous Callable can capture it.
        final long max_completions = max_completions_;

        _in_progress = _executor.submit(new Callable<TestPlanSimulator>()
        {
            public TestPlanSimulator call() throws Exception
            {
                simulate(simulator, max_completions);

                return simulator;
            }
        });

        return _in_progress;
    }

    /**
     * The stored time and user level take effect only on the next run, and a run that is still in
     * progress causes the non-forced restart to be skipped.
     */
    public void setInflightStatus(long milliseconds, long extant_users)
    {
        _inflight_milliseconds = milliseconds;
        _inflight_users = extant_users;

        if (_load_profile != null)
            setTestPlan(_load_profile, false, null);
    }

    public void addListener(SimulationResultListener listener)
    {
        _listeners.add(listener);
    }

    /**
     * Uses a fresh runner, so no result listeners are notified, and the in-flight values are zero,
     * so the run starts at time 0. The call blocks until the run ends and returns null if it is
     * interrupted or if the simulation throws; a thrown failure is logged.
     */
    public static TestPlanSimulator simulate(LoadProfile lp, ILiveTestPlanListener listener)
    {
        TestPlanSimulationRunner runner = new TestPlanSimulationRunner();

        Future<TestPlanSimulator> result = runner.setTestPlan(lp, true, listener);

        try
        {
            return result.get();
        }
        catch (InterruptedException e)
        {
            return null;
        }
        catch (ExecutionException e)
        {
            Debug.log.out("TestPlanSimulatorRunner", e);
            return null;
        }
    }

    /**
     * The list is filled while simulate blocks and is copied only after it returns. Each completed
     * plateau step contributes its user level, in the order the events arrive.
     */
    public static long[] getPlateaus(final LoadProfile lp)
    {
        final List<Long> plateaus = new ArrayList<Long>();

        simulate(lp, new ILiveTestPlanListener()
        {
            @Override
            public void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step)
            {
                if (type == ILiveTestPlanListener.EventType.STEP_COMPLETED && step.isPlateau())
                {
                    plateaus.add(Long.valueOf(step.getUserLevel()));
                }
            }
        });

        long[] result = new long[plateaus.size()];

        for (int i = 0; i < result.length; i++)
            result[i] = plateaus.get(i);

        return result;
    }

    /**
     * Has two phases: it first advances the simulator until it stops, reaches the completion
     * limit, times out or is replaced, and then resamples the user curve into the chart data.
     * Listeners hear about the result only if this simulator is still current at the end.
     */
    private void simulate(TestPlanSimulator simulator, long max_repeats)
    {
        // Give up on the simulation after 10 seconds of wall-clock time.
        long timeout_millis = System.currentTimeMillis() + 10000L;

        // How much time intervals we do the simulation on.
        long STEP_SIZE = 500;

        // The simulation clock starts at the in-flight time, so a re-run continues from where a
        // live test currently stands.
        final long t_start = _inflight_milliseconds;
        long t_test = t_start;

        MetricSetDefinition definition = new MetricSetDefinition(0);
        definition.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        definition.addDefinition(PredefinedMetricDefinition.USERS);

        MetricSet result = new MetricSet(definition);

        ChartItemDescriptor item_descriptor = new ChartItemDescriptor(definition, result, 0, 1, 0);
        item_descriptor._color = new Color(92, 184, 138);

        ChartDescriptor chart_descriptor = new ChartDescriptor(false, false, PredefinedMetricDefinition.ELAPSED_TIME);

        // The licence limit is drawn as a red marker at the maximum user count only while no load
        // test is active.
        if (!LoadtestController.getInstance().isActive())
        {
            ILoadTestPrivileges privileges = PrivilegeManager.getInstance().getLoadTestPrivileges();
            long license_limit = privileges.getMaxUsers();

            String license_explanation = privileges.getLicenseName();

            chart_descriptor.addMarker(new MarkerDescriptor(license_explanation, license_limit, Color.RED, true, 0));
        }

        // Add the previously-inflight users.
        simulator.getTestPlanBridge().adjustUsers(_inflight_users, t_test);
        // The in-flight users are ramped in before the clock is set. Since the clock starts at -1,
        // any non-negative start time passes the backwards-time check.
        simulator.setTestTime(t_test);

        while (simulator == _simulator) // Stop immediately upon a new simulation.
        {
            // simulate returns false once the plan has stopped the test.
            boolean terminating = !simulator.simulate(t_test);

            if (max_repeats >= 0)
            {
                long compls = simulator.getTestPlanBridge().getTotalCompletions();

                terminating |= (compls >= max_repeats);
                // The cap becomes the number of completions still allowed. For example, a limit of
                // 100 with 40 done caps users at 60. When the cap reaches zero or less, this same
                // step also sets terminating.
                simulator.setUserCap(max_repeats - compls);
            }

            t_test += STEP_SIZE;

            if (terminating)
            {
                // The test is stopped or the completion limit is reached.
                break;
            }

            // This check runs only after a step that did not terminate, so at least one step is
            // always simulated.
            if (System.currentTimeMillis() > timeout_millis)
            {
                Debug.log.out("Warning: TestPlanSimulationRunner timed out.");
                break;
            }
        }

        long t_sample = t_start;

        // Aims for about 1000 samples across the simulated span. A span of 120000 ms gives a 120
        // ms interval and 1001 samples, because both ends are included; spans under 1000 ms fall
        // back to 1 ms.
        long sample_interval = Math.max(1, (simulator.getElapsedTime() - t_start) / 1000);

        while (simulator == _simulator && t_sample <= simulator.getElapsedTime())
        {
            Sample s = new Sample(2);

            s.setMetric(0, t_sample);
            s.setMetric(1, simulator.getVUsAtTime(t_sample));

            result.addSample(s);

            t_sample += sample_interval;
        }

        if (simulator != _simulator)
        {
            // A new simulation is spawned.
            return;
        }

        // Each listener gets its own SimpleChart built from the shared descriptors. A listener
        // that throws is logged and skipped, so the rest are still notified.
        for (SimulationResultListener listener : _listeners)
        {
            try
            {
                SimpleChart simple_chart = new SimpleChart(chart_descriptor, new ChartItemDescriptor[]{item_descriptor});

                listener.resultAvailable(simulator, simple_chart);
            }
            catch (Exception e)
            {
                Debug.log.out("TestPlanSimulationRunner - while dispatching an event - ", e);
            }
        }
    }

    /**
     * resultAvailable is called on the executor thread after a finished run, and clearResult is
     * called on the caller's thread when setTestPlan is forced.
     */
    public interface SimulationResultListener
    {
        public void resultAvailable(TestPlanSimulator simulator, SimpleChart simple_chart);
        public void clearResult();
    }

    /**
     * Written by the caller thread and read repeatedly by the executor task, which uses it to
     * detect that it has been replaced.
     */
    private volatile TestPlanSimulator _simulator = null;
    private Future<TestPlanSimulator> _in_progress = null;
    private ThreadPoolExecutor _executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); // A one thread executor (queue buffer is unbounded).
    /**
     * This set type allows listeners to be added while the executor thread iterates over it, and
     * adding the same listener twice has no effect.
     */
    private Set<SimulationResultListener> _listeners = new CopyOnWriteArraySet<SimulationResultListener>();
    /**
     * Together with _inflight_users, marks the starting point of the next simulation; both are set
     * only by setInflightStatus.
     */
    private long _inflight_milliseconds = 0;
    private long _inflight_users = 0;
    private LoadProfile _load_profile = null;
}
