/*
 * Merges runs of neighbouring test-plan steps that share user level, name, plateau flag and pause
 * flag into single steps, returning a new list in the original order. compact walks the list
 * holding one pending step and asks join whether the next step can be folded into it; join returns
 * a combined step or null.
 */
package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;

import java.util.ArrayList;
import java.util.List;

public class TestPlanStepCompactor
{
    public static java.util.List<IHumanReadableTestPlanStep> compact(
        List<IHumanReadableTestPlanStep> humanReadableTestPlanSteps)
    {
        // Null input gives null; an empty list gives an empty list.
        if(humanReadableTestPlanSteps == null)
        {
            return null;
        }
        List<IHumanReadableTestPlanStep> compacted_list = new ArrayList<IHumanReadableTestPlanStep>();

        // previous_step is the pending, possibly merged step. For example, hold(25 users, 30 s),
        // hold(25, 30 s), ramp gives [hold 60 s, ramp].
        IHumanReadableTestPlanStep previous_step = null;
        for(IHumanReadableTestPlanStep step : humanReadableTestPlanSteps)
        {
            if(previous_step == null)
            {
                previous_step = step;
                continue;
            }
            IHumanReadableTestPlanStep compacted_step = join(previous_step, step);
            if(compacted_step == null)
            {
                compacted_list.add(previous_step);
                previous_step = step;
            }
            else
            {
                previous_step = compacted_step;
            }
        }
        if(previous_step != null)
        {
            compacted_list.add(previous_step);
        }
        return compacted_list;
    }

    private static IHumanReadableTestPlanStep join(IHumanReadableTestPlanStep step1,
    		IHumanReadableTestPlanStep step2)
    {
        // Names are compared as plain strings, so two steps whose text matches merge even if their
        // translatable forms differ.
        if(step1.getUserLevel() != step2.getUserLevel()
            || !step1.getName().equals(step2.getName())
            || step1.isPlateau() != step2.isPlateau()
            || step1.isPaused() != step2.isPaused())
        {
            return null;
        }
        else
        {
            HumanReadableTestPlanStep new_step = new HumanReadableTestPlanStep();
            // Durations are added rather than measured from first start to last end, so any gap
            // between the two steps is not counted.
            new_step.setDurationMillis(step1.getDurationMillis() + step2.getDurationMillis());
            // The merged step keeps the earlier start time, whichever argument it came from.
            if(step1.getStartTimeMillis() < step2.getStartTimeMillis())
            {
                new_step.setStartTimeMillis(step1.getStartTimeMillis());
            }
            else
            {
                new_step.setStartTimeMillis(step2.getStartTimeMillis());
            }

            new_step.setPaused(step1.isPaused());

            new_step.setIsPlateau(step1.isPlateau());
            new_step.setName(step1.getNameTranslatable());
            new_step.setUserLevel(step1.getUserLevel());
            return new_step;
        }
    }
}
