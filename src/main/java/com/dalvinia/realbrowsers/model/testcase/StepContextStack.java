/*
 * Tracks where replay of a stepped testcase is in its step tree, as a stack of StepContext
 * entries, one per CompoundStep being walked, each holding a StepPointer to its current child.
 * start pushes the root context, and advanceToNextStep moves depth first, entering, advancing and
 * popping levels while recording step events. gotoStep and adjustToEdit rebuild the stack from the
 * root down to a target id, reusing existing contexts with the same parent id so what they hold
 * carries over.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.StepState;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepCompleteEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEventType;

import java.util.List;
import java.util.Stack;

public class StepContextStack
{
   public StepContextStack(SteppedTestcaseExecutionContext execution_context)
   {
      _execution_context = execution_context;
   }

   public Step getCurrentStep()
   {
      // Empty before start is called and after advanceToNextStep has popped every level.
      if ( _context_stack.size() == 0 )
      {
         return null;
      }
      return _context_stack.peek().getStepPointer().getCurrentStep();
   }

   /**
    * Each pass either enters a compound current step that has children and agrees to be entered,
    * so its first child becomes current, or moves to the next sibling and clears that sibling's
    * state, or, with no sibling left, pops the level, calls exit on its parent and records a
    * Success completion before advancing one level up. The loop ends once the stack is empty.
    */
   public void advanceToNextStep()
   {
      while ( _context_stack.empty() == false )
      {
         if ( getCurrentStep() instanceof CompoundStep && getCurrentStep().getChildSteps().size() > 0 && ((CompoundStep) getCurrentStep()).shouldEnter(_execution_context) )
         {
            _context_stack.push(new StepContext(_execution_context.getTestcase(), (CompoundStep) getCurrentStep()));
            break;
         }
         boolean advanced = _context_stack.peek().getStepPointer().advance();
         if ( advanced )
         {
            // clear all the StepState
            _context_stack.peek().clearStepState(getCurrentStep());
            break;
         }
         CompoundStep step = _context_stack.pop().getParentStep();
         if ( step != null )
         {
            step.exit(_execution_context);
         }
         _execution_context.recordEvent(new BrowserTestcaseStepCompleteEvent(step, BrowserTestcaseStepCompleteEvent.CompletionStatus.Success));
      }
   }

   public void start()
   {
      // The root comes from the virtual user's testcase and must be a CompoundStep, or the cast
      // fails.
      _root = (CompoundStep) _execution_context.getVirtualUser().getTestCase().toStep();
      StepContext context = new StepContext(_execution_context.getTestcase(), _root);
      _context_stack.push(context);
      _execution_context.recordEvent(new BrowserTestcaseStepEvent(BrowserTestcaseStepEventType.Start, _root));
   }

   public StepState getStepState(Step step)
   {
      // A null step means the current step.
      if ( step == null )
      {
         step = getCurrentStep();
      }
      // With no context left, any step gets the same root-level state.
      if ( _context_stack.isEmpty() )
      {
         return _root_step_state;
      }
      return _context_stack.peek().getStepState(step);
   }

   public void gotoStep(Step target_step)
   {
      // Requires a current step; jumping to the step already current leaves the stack and its
      // state untouched.
      if ( getCurrentStep().toStepID().equals(target_step.toStepID()) )
      {
         return;
      }

      rebuildStackToStep(target_step.toStepID(), _execution_context.getTestcase());
   }

   /**
    * After the testcase is edited, keeps the position: the current step's id is looked up in the
    * new testcase, and if it is gone the stack is rebuilt to the next surviving step instead.
    */
   public void adjustToEdit()
   {
      if ( _context_stack.isEmpty() )
      {
         return;
      }
      StepID current_step_id = _context_stack.peek().getStepPointer().getCurrentStepID();
      SteppedTestcase testcase = _execution_context.getVirtualUser().getTestCase();
      Step new_step = null;
      if ( current_step_id != null )
      {
         new_step = testcase.getStep(current_step_id);
      }

      if ( new_step == null )
      {
         rebuildStackToStep(findNextStepInNewTestcase(current_step_id, testcase), testcase);
      }
      else
      {
         rebuildStackToStep(current_step_id, testcase);
      }

      // Updated only after rebuilding, because findNextStepInNewTestcase walks the old tree still
      // held in _root.
      _root = (CompoundStep) testcase.toStep();
   }

   private void rebuildStackToStep(StepID new_step_id, SteppedTestcase testcase)
   {
      Stack<StepContext> new_stack = new Stack<StepContext>();
      addToStack(new_stack, _context_stack, new_step_id, testcase.toStep(), testcase);
      _context_stack = new_stack;
   }

   /**
    * Walks down from current_step through the child that contains the target, pushing one context
    * per level and pointing each at that child. For target C in R > A > C, the new stack holds a
    * context for R pointing at A, then one for A pointing at C. The target must lie strictly below
    * the root; otherwise no child matches and it throws.
    */
   private void addToStack(Stack<StepContext> new_stack, Stack<StepContext> existing_stack, StepID target_step_id, Step current_step, SteppedTestcase testcase)
   {
      StepContext context = findStepContextInStack(current_step, existing_stack);
      if ( context == null )
      {
         context = new StepContext(testcase, (CompoundStep) current_step);
      }

      // now that we have the context, we need to calculate the next step in the list
      // do this by searching the children step for the next step
      Step next_step = null;
      for ( Step child : current_step.getChildSteps() )
      {
         if ( child.contains(target_step_id) )
         {
            next_step = child;
            context.getStepPointer().gotoStep(child);
            break;
         }
      }
      if ( next_step == null )
      {
         if ( testcase.toStep().contains(target_step_id.toStepID()) == false )
         {
            Debug.log.out("StepContextStack.addToStack() - wow...it's not even in the testcase :(");
         }
         throw new IllegalStateException("Could not find the target in the list of children for this step!");
      }

      new_stack.push(context);

      if ( next_step.toStepID().equals(target_step_id) )
      {
         // nothing else to do, we're done
         return;
      }
      else if ( next_step instanceof CompoundStep )
      {
         addToStack(new_stack, existing_stack, target_step_id, next_step, testcase);
      }
   }

   /**
    * The stack iterates bottom to top, so the outermost context with that parent id wins.
    */
   private StepContext findStepContextInStack(Step step, Stack<StepContext> stack)
   {
      for ( StepContext context : stack )
      {
         CompoundStep parent = context.getParentStep();
         if ( parent != null && parent.toStepID().equals(step.toStepID()) )
         {
            return context;
         }
      }
      return null;
   }

   /**
    * Uses the old tree's pre-order list: for old order [R, A, B, C] with B removed, C is the first
    * later step still in the new testcase. If none survives, the last step in the new tree's
    * pre-order is chosen.
    */
   private StepID findNextStepInNewTestcase(ToStepID step_id, SteppedTestcase new_testcase)
   {
      Step old_root = _root;
      List<Step> old_steps = Steps.getAllDescendants(old_root);
      if ( old_root.contains(step_id) == false )
      {
         throw new IllegalArgumentException("Unable to find the step in the old Step hierarchy");
      }
      int index = old_steps.indexOf(old_root.getStep(step_id));
      // find the next step in the old tree that is also in the new one
      for ( int i = index + 1; i < old_steps.size(); ++i )
      {
         Step this_step = old_steps.get(i);
         Step new_step = new_testcase.getStep(this_step.toStepID());
         if ( new_step != null )
         {
            return new_step.toStepID();
         }
      }
      // if we got here then there's no more steps, so just get the last step in the testcase
      List<Step> new_steps = Steps.getAllDescendants(new_testcase.toStep());
      return new_steps.get(new_steps.size() - 1).toStepID();
   }

   // fields
   private Stack<StepContext> _context_stack = new Stack<StepContext>();
   private StepState _root_step_state = new StepState();
   private CompoundStep _root;
   private final SteppedTestcaseExecutionContext _execution_context;

}
