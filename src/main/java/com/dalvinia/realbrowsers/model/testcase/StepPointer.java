/*
 * Marks the current child of one CompoundStep by storing ids and resolving them through the
 * testcase on each call, so the pointer follows whichever step objects the testcase holds for
 * those ids.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;

public class StepPointer
{
   public StepPointer(SteppedTestcase testcase, CompoundStep parent_step)
   {
      _testcase = testcase;
      _parent_step_id = parent_step.toStepID();
      // Starts at the first child; a parent with no children makes get(0) throw, which is why
      // advanceToNextStep checks for children before pushing.
      _current_step_id = testcase.getStep(_parent_step_id).getChildSteps().get(0).toStepID();
   }

   public void gotoStep(Step step)
   {
      int index = getParentStep().getChildSteps().indexOf(step);
      if ( index == -1 )
      {
         throw new IllegalArgumentException("Step not found: " + step.getDescription());
      }
      _current_step_id = step.toStepID();
   }

   public CompoundStep getParentStep()
   {
      return (CompoundStep) _testcase.getStep(_parent_step_id);
   }

   public Step getCurrentStep()
   {
      return _testcase.getStep(_current_step_id);
   }


   /**
    * Populates _current_step_id with the next step, if one exists. If one does not exist then it sets it to null.
    */
   public boolean advance()
   {
      CompoundStep parent_step = getParentStep();
      // If the current step is not among the children, indexOf gives -1 and advance moves to the
      // first child.
      int index = parent_step.getChildSteps().indexOf(getCurrentStep()) + 1;
      if ( index < (parent_step.getChildSteps().size()) )
      {
         Step next = parent_step.getChildSteps().get(index);
         _current_step_id = next.toStepID();
         return true;
      }

      // Null marks exhaustion; on false, advanceToNextStep pops this level.
      _current_step_id = null;
      return false;
   }

   public StepID getCurrentStepID()
   {
      return _current_step_id;
   }

   // fields
   private SteppedTestcase _testcase;
   private StepID _parent_step_id;
   private StepID _current_step_id;
}
