package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Counter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Carries out the actual assignment to field values. This does not do the work of finding the
 * assignments but merely applies once they have been found.
 */
class FieldAssignmentApplicator
{
    /**
     * Assigns the data source described by the source data source assignment to the specified field facade.
     */
    public void assignField(final FieldFacade target_field, final Assignment assignment) {
        // A null assignment, or one whose dependencies are all assigned, is applied now. Otherwise
        // it waits in pending, replacing any earlier pending assignment for the same field.
        if(assignment == null || _assigned_fields.containsAll(assignment.getDependancies())) {
            if(completeAssignment(target_field,assignment)) {
                // we just assigned a field, maybe we can do some more now
                resolvePendingAssignments();
            }
        } else {
            _pending_assignments.put(target_field, assignment);
        }
    }

    /**
     * Equal assignments share the first initialized instance, so source prerequisites are set up
     * once while configureField runs for each target. Returns true only when the field is newly
     * marked assigned. A failure is logged, returns false and leaves the field unassigned.
     */
    private boolean completeAssignment(final FieldFacade target_field, final Assignment assignment) {
        if(assignment != null) {
            try {
                final UsableContext context = new UsableContext(target_field);
                Assignment resolved_assignment = _fullfilled_assignments.get(assignment);
                if(resolved_assignment == null) {
                    assignment.initalizeSourcePrerequisites(context);
                    _fullfilled_assignments.put(assignment,assignment);
                    resolved_assignment = assignment;
                }
                resolved_assignment.configureField(context);
            } catch(RuntimeException e) {
                Debug.log.out(FieldAssignmentApplicator.class.getSimpleName() + " - could not complete assignment for field: " + target_field + " to " + assignment, e);
                // for now, we'll plow through field assignments
                return false;
            }
        }
        return _assigned_fields.add(target_field);
    }

    /**
     * Pulls pending dependencies out of the map and assigns them depth first, then assigns this
     * field whether or not every dependency was met. Each dependency is removed from pending
     * before recursing, so a dependency cycle cannot recurse forever. Returns true if any
     * dependency was taken from pending.
     */
    private boolean resolveAndAssign(final FieldFacade field, final Assignment assignment) {
        final Set<FieldFacade> required = new HashSet<FieldFacade>(assignment.getDependancies());
        required.removeAll(_assigned_fields);
        boolean did_work = false;
        for(final FieldFacade requirement : required) {
            final Assignment resolved = _pending_assignments.remove(requirement);
            if(resolved == null) {
                // we will wait for successive iterations of the loop to
                // collect additional resolved
                continue;
            }

            // these are always supplementary assignment assignments, so we don't trigger off of working/not working
            resolveAndAssign(requirement, resolved);
            did_work = true;
        }

        // whether or not all of the field requirements have been satisfied, assign the current
        // assignment, which should cause the remaining dependencies to assign through this new assignment
        completeAssignment(field,assignment);
        return did_work;
    }

    /**
     * Resolves all of the assignments, even if that means some assignments will be set with unsatisfied dependencies.
     * This is the last attempt for assignments, leaving the application with warnings.
     */
    public void resolveWithUnsatisfiedDependencies() {
        if(_pending_assignments.isEmpty()) {
            return;
        }
        boolean did_stuff;
        // The scan restarts after each resolution, because resolveAndAssign alters
        // _pending_assignments (recursively or through a sub-map) and the iterator could not continue.
        do {
            did_stuff = false;
            for(final Iterator<Map.Entry<FieldFacade,Assignment>> unassigned_source = _pending_assignments.entrySet().iterator();unassigned_source.hasNext();) {
                final Map.Entry<FieldFacade,Assignment> entry = unassigned_source.next();

                final FieldFacade unresolved_field = entry.getKey();
                final Assignment assignment = entry.getValue();
                // Removed before resolving, so the recursion never picks this entry up again.
                unassigned_source.remove();

                resolveAndAssign(unresolved_field,assignment);
                did_stuff = true;
                break;
            }
        } while(did_stuff);
    }

    /**
     * Completes assignments for any fields whose dependencies are satisfied. Note that if a field assignment is
     * generated to fulfill an existing dependency, that field route may still have unsatisfied dependencies.
     */
    private void resolvePendingAssignments() {
        // Repeats full passes until one completes nothing, since each completion can satisfy
        // dependencies of entries already passed over.
        if(_pending_assignments.isEmpty()) {
            return;
        }
        boolean did_stuff;
        final Set<Map.Entry<FieldFacade, Assignment>> unassigned = _pending_assignments.entrySet();
        do {
            did_stuff = false;
            for(final Iterator<Map.Entry<FieldFacade,Assignment>> unassigned_source = unassigned.iterator(); unassigned_source.hasNext(); ) {
                final Map.Entry<FieldFacade,Assignment> entry = unassigned_source.next();
                final Assignment assignment = entry.getValue();
                if(_assigned_fields.containsAll(assignment.getDependancies())) {
                    // right side of map contains resolved values, going through field setting via
                    // dependencies
                    final FieldFacade field = entry.getKey();
                    unassigned_source.remove();
                    completeAssignment(field,assignment);
                    did_stuff = true;
                    break;
                }
            }
        } while(did_stuff);
    }

    class UsableContext extends AssignmentContext {
        UsableContext(final FieldFacade field) {
            super(field);
        }

        /**
         * Produces "# value [n]" and repeats while the generated name itself has a nonzero count
         * in the shared counter.
         */
        @Override
        String createUniqueVariableName(final String value) {
            // TODO - factor out all the variable naming from this class to make it truly reusable
            String variable_name;
            do {
                variable_name = "# " + value + " [" + _variable_name_counter.count(value) + ']';
            } while(_variable_name_counter.getCount(variable_name) != 0);
            return variable_name;
        }

        @Override
        public void assignFields(final FieldAssignmentMap sub_problem) {
            if(DEBUG_ASSIGNMENTS) Debug.log.out(FieldAssignmentApplicator.class.getSimpleName() + " - processing assignments for sub-map: " + sub_problem);
            sub_problem.assignFields(FieldAssignmentApplicator.this);
            if(DEBUG_ASSIGNMENTS) Debug.log.out(FieldAssignmentApplicator.class.getSimpleName() + " - sub-map assignments completed for: " + sub_problem);
        }
    }

    /**
     * Shared by every context of this applicator, so generated names do not repeat across fields.
     */
    final Counter<String> _variable_name_counter = new Counter<String>();
    // FIXME - add source data sources to this as well
    private final Set<FieldFacade> _assigned_fields = new HashSet<FieldFacade>();
    private final Map<FieldFacade, Assignment> _pending_assignments = new HashMap<FieldFacade, Assignment>();
    /**
     * Keyed by equality; maps an assignment to the instance whose prerequisites were initialized.
     */
    private final Map<Assignment,Assignment> _fullfilled_assignments = new HashMap<Assignment,Assignment>();
}
