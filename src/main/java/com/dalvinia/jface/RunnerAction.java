/*
 * Action whose run delegates to a replaceable Runnable.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.Action;

/**
 * A very simple action class that runs the specified runnable instance when
 * invoked.
 */
public class RunnerAction extends Action
{
    public RunnerAction()
    {
    }

    public RunnerAction(Runnable runner)
    {
        _runnable = runner;
    }

    public RunnerAction(String text, Runnable runner)
    {
        super(text);

        _runnable = runner;
    }

    public Runnable getRunner()
    {
        return _runnable;
    }

    public void setRunner(Runnable runner)
    {
        _runnable = runner;
    }

    @Override
    public void run()
    {
        // With no runner set, as after the no-argument constructor or setRunner(null), running
        // does nothing.
        if (_runnable != null)
        {
            _runnable.run();
        }
    }

    private Runnable _runnable;
}
