/*
 * A loop exit condition that lets a loop run a fixed, positive number of times. shouldEnterLoop
 * ignores the user state and compares only the completed repeat count with the stored limit. The
 * condition declares no data-source dependencies, and equality and hashing depend only on the
 * iteration count.
 */
package com.aldelix.trainer.model.tcloops;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public final
class FixedIterationLoopCondition implements LoopExitCondition, Serializable
{
    public
    FixedIterationLoopCondition(int iterations)
    {
        // Zero and negative counts are rejected, so every instance allows at least one pass
        // through the loop.
        if (iterations <= 0)
            throw new IllegalArgumentException("Iterations: " + iterations);

        _iterations = iterations;
    }

    public Set<DataSource<Http>> getDependencies()
    {
        return Collections.emptySet();
    }

    public int getLoopIterations()
    {
        return _iterations;
    }

    public boolean shouldEnterLoop(UserState context, int repeats_completed)
    {
        // With 3 iterations, completed counts 0, 1 and 2 enter the loop, and 3 exits it.
        if (repeats_completed < _iterations)
            return true;

        return false;
    }

    public boolean equals(Object op)
    {
        if (op == this)
            return true;

        if (!(op instanceof FixedIterationLoopCondition))
            return false;

        if (_iterations == ((FixedIterationLoopCondition)op)._iterations)
            return true;

        return false;
    }

    public int hashCode()
    {
        return getClass().hashCode() + _iterations;
    }

    private final int _iterations;
    private static final long serialVersionUID = 1;
}
