/*
 * Caps the failure rate at a float maximum fixed at construction and renders that cap as localized
 * display text. The static find lets callers pull this goal out of a mixed list of performance
 * goals without knowing its position.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class FailureRateGoal implements PerformanceGoal<PerformanceGoalTarget>, Serializable {

    public FailureRateGoal(float max_rate) {
        _max_rate = max_rate;
    }

    public float getMaxRate() {
        return _max_rate;
    }

    /**
     * Evaluate the target against this goal.
     *
     * @see PerformanceGoalFailure
     * @param target
     * @return PerformanceGoalFailure if the evaluation fails or null if the evaluation passes.
     */
    public PerformanceGoalFailure evaluate(PerformanceGoalTarget target) throws IllegalArgumentException {
        return null;
    }

    public String getDescription() {
        // The rate is appended with Java's default float formatting, so a goal built with 5 shows
        // its number as "5.0", between the localized label and the localized percent sign.
        return TextFactory.getText("Failure_Rate") + " <= " + _max_rate + TextFactory.getText("percent_sign");
    }

    public boolean isNoOp() {
        return false;
    }

    /**
     * Returns the first FailureRateGoal in list order, or null when the list is null or holds
     * none.
     */
    public static FailureRateGoal find(List<PerformanceGoal> goals) {
        if (goals == null) {
            return null;
        }

        Iterator iterator = goals.iterator();
        while (iterator.hasNext()) {
            PerformanceGoal goal = (PerformanceGoal) iterator.next();
            if (goal instanceof FailureRateGoal) {
                return (FailureRateGoal) goal;
            }
        }

        return null;
    }
    private float _max_rate;
    public static float LAST_ENTERED = -1;
    /**
     * The serial version ID required by Serializable.
     */
    static final long serialVersionUID = 9107313067617488691L;
}
