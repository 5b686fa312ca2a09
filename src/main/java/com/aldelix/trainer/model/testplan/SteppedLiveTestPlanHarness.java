/*
 * Adapts a chain of stepped plan steps to ILiveTestPlan. Each performTestActions call runs the
 * current step through a bridge wrapper that adds step timing. When the step returns a successor,
 * the harness switches to it and runs it at once, recursing up to 20 levels. Pausing inserts a
 * Pause step and parks the real successor in _override_step, a slot setTestPlan also fills. Step
 * events pass through an inner listener that rewrites upcoming-step events.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TextFactory;

import java.util.HashSet;
import java.util.Set;

public class SteppedLiveTestPlanHarness implements ILiveTestPlan
{
    public SteppedLiveTestPlanHarness(ISteppedTestPlanFactory plan)
    {
        _current_step = plan.createTestPlan();
        setSourceFactoryHint(plan);
    }

    public void performTestActions(ITestPlanBridge bridge)
    {
        performTestActions(bridge, 0);
    }

    @SuppressWarnings("boxing")
    public synchronized void performTestActions(ITestPlanBridge bridge, int depth)
    {
        if(depth > 20)
            throw new IllegalStateException("Test plan recursion depth limit exceeded.  Please consider reporting this as a bug.");

        _last_update_time = bridge.getTimeIntoTest();

        if(_last_step_started < 0)
            _last_step_started = _last_update_time;

        // With no step left, whether the factory made none or endTestActions cleared it, the test
        // is stopped.
        if(_current_step == null)
        {
            bridge.stopTest();
            return;
        }

        ISteppedLiveTestPlan last_step = _current_step;
        ISteppedLiveTestPlan next_step = _current_step.performTestActions(wrapBridge(bridge), _listener);
        if(next_step != null)
        {
            // A pending pause runs before the successor, which is parked in _override_step.
            if(_paused>0 && _override_step==null)
            {
                _current_step = new Pause();
                _override_step = next_step;
            }
            else if(_paused<=0 && _override_step!=null)
            {
                _current_step = _override_step;
                _override_step = null;
            }
            else if(_paused>0 && _override_step!=null)
            {
                _current_step = new Pause();
            }
            else
                _current_step = next_step;

            // A real change restarts the step clock and gives the new step a turn in the same
            // call; a step that returns itself is not rerun.
            if(last_step != _current_step)
            {
                _last_step_started = bridge.getTimeIntoTest();

                performTestActions(bridge, depth+1);
            }
        }
    }

    /**
     * Lets the current step send its completion events and then clears it, so later
     * performTestActions calls stop the test.
     */
    public synchronized void endTestActions(ITestPlanBridge bridge)
    {
        if(_current_step != null)
            _current_step.endTestActions(wrapBridge(bridge), _listener);

        _current_step = null;
    }

    /**
     * Delegates every call to bridge, adding the step start and elapsed time from
     * _last_step_started as read at call time.
     */
    private ISteppedTestPlanBridge wrapBridge(final ITestPlanBridge bridge)
    {
        return new ISteppedTestPlanBridge()
        {
            public long getTotalCompletions()
            {
                return bridge.getTotalCompletions();
            }

            public long getTimeIntoTest()
            {
                return bridge.getTimeIntoTest();
            }

            public long getCommittedUsers()
            {
                return bridge.getCommittedUsers();
            }

            public void adjustUsers(long num_users, long duration)
            {
                bridge.adjustUsers(num_users, duration);
            }

            public void stopTest()
            {
                bridge.stopTest();
            }

            public long getStepStartTimeMillis()
            {
                return _last_step_started;
            }

            public long getStepDurationMillis()
            {
                return getTimeIntoTest() - _last_step_started;
            }
        };
    }

    /**
     * Queues test_plan to replace the next step the current one hands over, instead of
     * interrupting the current step.
     */
    public synchronized void setTestPlan(ISteppedLiveTestPlan test_plan)
    {
        _override_step = test_plan;
    }

    public synchronized void addListener(ILiveTestPlanListener listener)
    {
        _listeners.add(listener);
    }

    public synchronized void removeListener(ILiveTestPlanListener listener)
    {
        _listeners.remove(listener);
    }

    public synchronized long getPaused()
    {
        return _paused;
    }

    /**
     * Pause length is measured from the pause step's start; zero or less cancels. While already
     * paused, a pause ending under 15 s past the time spent is raised to that point: 40,000 ms in,
     * asking for 50,000 or 10,000 both give 55,000.
     */
    public synchronized void setPaused(long milliseconds)
    {
        final long SAFE_MARGIN = 15000;

        if(milliseconds<=0)
        {
            _paused = 0;
            return;
        }

        if(_current_step instanceof Pause)
        {
            long duration = _last_update_time - _last_step_started;
            if((milliseconds-duration) <= SAFE_MARGIN)
                _paused = duration + SAFE_MARGIN;
            else
                _paused = milliseconds;
        }
        else
            _paused = milliseconds;
    }

    /**
     * Shows observers what will really run next: a pending pause or the queued override replaces
     * the upcoming report; other events pass through unchanged.
     */
    private class Listener implements ILiveTestPlanListener
    {
        public void testPlanStepProgress(ILiveTestPlanListener.EventType type, IHumanReadableTestPlanStep step)
        {
            if(type == ILiveTestPlanListener.EventType.STEP_UPCOMMING && _paused>0 && !(_current_step instanceof Pause))
                step = new Pause().getHumanReadableForm();
            else if(type == ILiveTestPlanListener.EventType.STEP_UPCOMMING && _override_step!=null)
                step = _override_step.getHumanReadableForm();

            for(ILiveTestPlanListener l : _listeners)
                l.testPlanStepProgress(type, step);
        }
    }

    public void setSourceFactoryHint(ISteppedTestPlanFactory hint)
    {
        if(hint == null)
            throw new NullPointerException("hint");

        _factory_hint = hint;
    }

    public ISteppedTestPlanFactory getSourceFactoryHint()
    {
        return _factory_hint;
    }

    private ISteppedTestPlanFactory _factory_hint = null;
    private ISteppedLiveTestPlan _current_step = null;
    private ISteppedLiveTestPlan _override_step = null;
    private long _last_step_started = -1;
    private long _last_update_time = -1;
    private long _paused = 0;
    private final ILiveTestPlanListener _listener = new Listener();
    private final Set<ILiveTestPlanListener> _listeners = new HashSet<ILiveTestPlanListener>();

    /**
     * A step that makes no user changes and lasts _paused milliseconds from its own start. When
     * done, it completes and returns itself so the harness switches to the parked step.
     */
    private class Pause implements ISteppedLiveTestPlan
    {
        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
            HumanReadableTestPlanStep step = getHumanReadableForm(bridge);

            if(bridge.getTimeIntoTest() - bridge.getStepStartTimeMillis() >= _paused)
            {
                endTestActions(bridge, listener);
                return this;
            }

            listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, step);
            // The upcoming step is left null for the harness listener to fill in.
            listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, null);
            return null;
        }

        public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
            // The step is built before _paused is cleared, so the completed event carries the
            // pause's length.
            HumanReadableTestPlanStep step = getHumanReadableForm(bridge);
            listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_COMPLETED, step);
            _paused = 0;
        }

        private HumanReadableTestPlanStep getHumanReadableForm(ISteppedTestPlanBridge bridge)
        {
            HumanReadableTestPlanStep result = (HumanReadableTestPlanStep)getHumanReadableForm();
            result.setStartTimeMillis(bridge.getStepStartTimeMillis());
            result.setUserLevel(bridge.getCommittedUsers());
            return result;
        }

        public IHumanReadableTestPlanStep getHumanReadableForm()
        {
            HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
            result.setName(TextFactory.getTranslatableText("Pause"));
            result.setDurationMillis(_paused);
            result.setPaused(true);
            // Marked as a plateau, so plateau collectors such as getPlateaus count pauses too.
            result.setIsPlateau(true);
            return result;
        }
    }
}
