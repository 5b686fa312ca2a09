/*
 * Adapts a load test controller to the thread command interface so that a command thread can run
 * it. prepare and finish do nothing and are final, which leaves execute as the only step that
 * acts.
 */
package com.aldelix.trainer.controller;

import com.aldelix.thread.CommandThread;
import com.aldelix.thread.iThreadCommand;

public class ControllerCommand implements iThreadCommand
{
    private LoadtestController _controller;

    /**
     * @param controller the controller to run
     */
    public ControllerCommand(LoadtestController controller)
    {
        _controller = controller;
    }

    public void execute(CommandThread thr)
    {
        LoadtestController controller = getController();
        // This sets the priority of the command thread itself, and the lower priority remains
        // after execute returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        controller.execute();
    }

    public final void prepare(CommandThread thr)
    {   }

    public final void finish(CommandThread thr)
    {   }

    /**
     * @return Returns the controller.
     */
    protected LoadtestController getController()
    {
        return _controller;
    }
}
