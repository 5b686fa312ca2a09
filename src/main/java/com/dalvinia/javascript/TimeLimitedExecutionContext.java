/*
 * Rhino context that stops a script, by throwing an Error, once more than DEFAULT_DURATION
 * milliseconds have passed since the context was created.
 */
package com.dalvinia.javascript;

import com.aldelix.util.DateUtil;

import org.mozilla.javascript.Context;

public class TimeLimitedExecutionContext
    extends Context
{

    @Override
    protected void observeInstructionCount(int instructionCount)
    {
        super.observeInstructionCount(instructionCount);
        long running_for = System.currentTimeMillis() - _started;
        if (running_for > DEFAULT_DURATION)
        {
            throw new Error("Script execution took too long. Terminated after " +
                            DateUtil.toSimpleSecondsString(running_for) + ".");
        }
    }
    
    
    /**
     * Fixed at construction; the limit counts from here, not from each script run.
     */
    private long _started = System.currentTimeMillis();
    
    public static long DEFAULT_DURATION = 10*1000;
    
}
