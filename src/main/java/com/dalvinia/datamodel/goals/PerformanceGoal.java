package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * A performance goal that a target of type T (a page, a transaction, ...) is evaluated against.
 */
public interface PerformanceGoal<T> extends Serializable
{
    /**
     * @return a failure describing how the target missed the goal, or null if the goal is met.
     */
    PerformanceGoalFailure evaluate(T target) throws IllegalArgumentException;

    String getDescription();

    /**
     * @return true if this goal stands for "no goal" and is not to be evaluated.
     */
    boolean isNoOp();
}
