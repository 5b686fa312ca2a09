/*
 * Static helpers over a tree of Step objects: pre-order flattening, id lookup that yields
 * root-to-step paths, ancestor collection and duration-goal checks on browser steps. search_ is
 * the core, and the search, find and ancestors overloads turn ids into a StepID set and read the
 * paths it builds. simplify collapses overlapping subtrees before the list form of
 * getAllDescendants flattens them.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Steps
{
   private Steps()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Returns false at the first StepID seen twice anywhere in the pre-order list, root included; a
    * lone root with no children is valid.
    */
   public static boolean validate(Step root)
   {
      // validate that there are no duplicate ids
      List<Step> flattened = getAllDescendants(root);
      HashSet<StepID> ids = new HashSet<StepID>();
      for ( Step s : flattened )
      {
         if ( ids.contains(s.toStepID()) )
         {
            return false;
         }
         ids.add(s.toStepID());
      }
      return true;
   }

   /**
    * A NoPageDurationGoal counts as no goal, so isGoalSatisfied passes such steps; a null step
    * also yields null.
    */
   public static DurationGoal getGoal(BrowserStepFacade step)
   {
      if ( step == null )
      {
         return null;
      }
      DurationGoal goal = step.getDurationGoal();
      if ( goal instanceof NoPageDurationGoal )
      {
         goal = null;
      }
      return goal;
   }

   /**
    * <p>If the step contains no goal, then it satisfied by definition (trivially so). Any goal declared will be satisfied
    * as long as the duration is less than or equal to the goal duration.</p>
    * <p/>
    * <p>If the duration is null it will also be considered satisfied. This is to prevent goal failures in the middle of the
    * test.</p>
    */
   public static boolean isGoalSatisfied(BrowserStepFacade step)
   {
      if ( step == null )
      {
         return false;
      }

      // Steps with metrics disabled pass before any goal or duration is checked.
      if ( !step.toStep().isMetricsEnabled() )
      {
         return true;
      }

      DurationGoal goal = getGoal(step);
      if ( goal == null )
      {
         return true;
      }
      if ( step.getDuration() == null )
      {
         return true;
      }
      // The limit is inclusive: with a max of 5000, a duration of 5000 passes and 5001 fails.
      if ( step.getDuration() <= goal.getMaxDuration() )
      {
         return true;
      }
      return false;
   }

   public static List<Step> toSteps(Collection<? extends ToStep> steps)
   {
      List<Step> result = new ArrayList<Step>();
      for ( ToStep s : steps )
      {
         result.add(s.toStep());
      }
      return result;
   }

   private static Step fromPath(List<Step> path)
   {
      // Paths run root first, so the last element is the matched step; search_ never returns an
      // empty path.
      return path.get(path.size() - 1);
   }

   public static Step find(ToStep root, ToStepID id)
   {
      return fromPath(search(root, id));
   }

   public static List<Step> find(ToStep root, Collection<? extends ToStepID> step_ids)
   {
      List<List<Step>> search_result = search(root, step_ids);
      List<Step> result = new ArrayList<Step>();
      for ( List<Step> l : search_result )
      {
         result.add(fromPath(l));
      }
      return result;
   }

   /**
    * Needs exactly one path: a duplicated id throws IllegalStateException and no match throws
    * IllegalArgumentException.
    */
   public static List<Step> search(ToStep root, ToStepID step_id)
   {
      List<List<Step>> result = search(root, Collections.singleton(step_id));
      if ( result.size() == 1 )
      {
         return result.get(0);
      }
      else if ( result.size() > 1 )
      {
         throw new IllegalStateException("multiple steps with same id!");
      }
      else
      {
         throw new IllegalArgumentException("id not found");
      }
   }

   public static List<List<Step>> search(ToStep root, Collection<? extends ToStepID> step_ids)
   {
      return search_(root.toStep(), StepID.resolveAll(step_ids));
   }

   /**
    * Returns one path per match, root first. A child is entered only if its getAllIds overlaps the
    * wanted set, which prunes branches with no target. Each call prepends its own root to the
    * paths its children return, so for R > A > C searching C the path grows [C], then [A, C], then
    * [R, A, C].
    */
   public static List<List<Step>> search_(Step root, Set<StepID> step_ids)
   {
      List<List<Step>> result = new ArrayList<List<Step>>();
      if ( step_ids.contains(root.toStepID()) )
      {
         result.add(new ArrayList<Step>());
      }
      for ( Step s : root.getChildSteps() )
      {
         if ( Collections.disjoint(s.getAllIds(), step_ids) == false )
         {
            result.addAll(search_(s, step_ids));
         }
      }
      for ( List<Step> l : result )
      {
         l.add(0, root);
      }
      return result;
   }

   public static Set<ToStep> ancestors(ToStep root, Collection<? extends ToStepID> step_ids)
   {
      List<List<Step>> elements = search(root, step_ids);
      Set<ToStep> ancestors = new HashSet<ToStep>();
      for ( List<Step> element : elements )
      {
         // Dropping the last element removes the match itself, so only steps above it go into the
         // set and shared ancestors appear once.
         element.remove(element.size() - 1);
         ancestors.addAll(element);
      }
      return ancestors;
   }

   public static List<Step> getAllDescendants(Step this_step)
   {
      List<Step> result = new ArrayList<Step>();
      result.add(this_step);

      for ( Step child_step : this_step.getChildSteps() )
      {
         result.addAll(getAllDescendants(child_step));
      }

      return result;
   }

   public static List<? extends ToStep> getAllDescendants(List<Step> steps)
   {
      List<Step> result = new ArrayList<Step>();

      for ( Step step : simplify(steps) )
      {
         result.addAll(getAllDescendants(step));
      }

      return result;
   }

   /**
    * Keeps only outermost steps: a step inside a kept subtree is skipped, and a later ancestor
    * evicts kept descendants and is appended. With C under A, [C, A] becomes [A], and [A, C] also
    * gives [A] since C was already seen.
    */
   public static List<Step> simplify(List<Step> steps)
   {
      HashSet<Step> seen_steps = new HashSet<Step>();
      List<Step> result = new ArrayList<Step>();
      for ( Step step : steps )
      {
         if ( seen_steps.contains(step) == false )
         {
            result.removeAll(getAllDescendants(step));
            result.add(step);
            seen_steps.addAll(getAllDescendants(step));
         }
      }
      return result;
   }
}
