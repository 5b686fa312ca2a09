package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.Collection;
import java.util.Set;

/**
 * A field mapper scans a {@link HTTPTestCase} and finds assignments to the fields in
 * the test case.
 * 
 */
public class FieldAssignmentMapper extends FieldAssignmentHarness {
	
	public FieldAssignmentMapper(FieldAssignmentDetectorContext context, HTTPTestCase testcase) {
		// The configuration detector and parser configuration load lazily in the context, so
		// building a mapper may read the configuration files.
		super(context.getConfigurationDetector(),
				context.getParserConfiguration().getParserRegistry(),
				testcase);
		_ignored_names = toIgnoreCheck(context.getIgnoredFieldNames());
		_ignored_values = toIgnoreCheck(context.getIgnoredFieldValues());
	}
	
	@Override
	public int countAssignmentProgressSteps() {
		// Progress is measured at the same depth that findAssignments steps through, one step per
		// transaction.
		return CompositeTools.getChildCount(_testcase, 2);
	}
	
	public FieldAssignmentMap findAssignments() {
		// Each call starts a fresh map and replaces any earlier result.
		_assignments = new FieldAssignmentMap();
		TransactionIterator i = new TransactionIterator(_testcase);
		while (i.next()) {
			collectAssignments(getRequestField(i.getTransaction()), i.getCursor(), _assignments);
			_progress_listener.stepCompleted();
		}
		return _assignments;
	}
	
	public void setMapAllFields(boolean include_empty) {
		_map_all = include_empty;
	}
	
	@Override
	public void assignFields() {
		// Assignments found earlier are reused, not searched again.
		if (_assignments == null) {
			findAssignments();
		}
		FieldAssignmentApplicator applicator = new FieldAssignmentApplicator();
		_assignments.assignFields(applicator);
		// This runs after every field is assigned, so assignments that depend on each other can be
		// resolved together.
		applicator.resolveWithUnsatisfiedDependencies();
	}
	
	/**
	 * Returns if the field should be ignored.
	 * @param field the field to check
	 */
	private boolean shouldIgnore(FieldFacade field) {
		// the request field as a whole is never assigned directly
		if (field instanceof HttpRequestFieldFacade) {
			return true;
		}
		// Values are checked before names, and the name check only applies when the field has a
		// name field.
		if (_ignored_values!= null && _ignored_values.shouldIgnore(field)) {
			return true;
		}
		if (_ignored_names != null) {
			FieldFacade name_field = FieldFacades.lookupNameField(field);
			if (name_field != null && _ignored_names.shouldIgnore(name_field)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recursive version of {@link #collectAssignments(FieldSource,AssignmentCollector)}.
	 * This method will also store the best composite assignment to a parent field if the children do not meet the parent's assignment and confidence preferences.
	 * @param field the parent field
	 * @param cursor the transaction cursor describing the request transaction to evaluate
	 * @param proposals storage for the collected assignments, not <code>null</code>
	 * @return the best value of the the assignment confidence value
	 */
	protected AssignmentConfidence collectAssignments(FieldFacade field, TransactionCursor cursor, FieldAssignmentMap proposals) {
		FieldSource fs = new FieldSource(field, cursor);
		AssignmentCollector ac = new SingleAssignmentCollector();
		// skip the field itself if its name or value is on an ignore list
		if (!shouldIgnore(field)) {
			// An ignored field still gets a chance at a compound assignment from its children
			// below.
			collectAssignments(fs, ac);
		}
		
		// try to assign the field from its children as a compound assignment
		AssignmentConfidence max_confidence = getMaxConfidence();
		// Children are explored only if the collector could still take a better assignment than it
		// has.
		if (ac.willAcceptAssignments(max_confidence)) {
			Collection<FieldFacade> children = field.getChildren();
			if (children != null && !children.isEmpty()) {
				FieldAssignmentMap child_assignments = new FieldAssignmentMap();
				for (FieldFacade child : children) {
					// the compound confidence is the worst of the children's confidences,
					// or null once any child has no assignment
					AssignmentConfidence child_conf = collectAssignments(child, cursor, child_assignments);
					if (max_confidence != null) {
						if (child_conf == null || child_conf.isWorseThan(max_confidence)) {
							max_confidence = child_conf;
						}
					}
				}
				if (max_confidence != null) {
					// every child is assigned, so offer the compound assignment for the parent
					ac.addAssignment(new CompoundFieldAssignment(child_assignments), max_confidence);
				} else if (ac.getBestAssignment() == null) {
					// There won't be a parent assignment, so preserve the child assignments
					proposals.mergeAssignments(child_assignments);
					// Null tells the caller this subtree gave no whole assignment, so a parent
					// cannot form a compound one.
					return null;
				}
			}
		}
		AssignmentConfidence conf = ac.getBestConfidence();
		// With map-all on, unassigned fields are recorded too. pruneNoOps later drops those with
		// no best assignment.
		if (conf != null || _map_all) {
			proposals.addAssignment(field, ac);
		}
		return conf;
	}
	
	private boolean _map_all = false;
	private FieldAssignmentMap _assignments;
	private final IgnoreCheck _ignored_names, _ignored_values;
	
	private static IgnoreCheck toIgnoreCheck(Set<String> pattern) {
		// Empty or missing lists give null so that shouldIgnore skips the check entirely.
		// IgnoreCheck therefore never sees an empty set.
		if (pattern == null || pattern.isEmpty()) {
			return null;
		}
		return new IgnoreCheck(pattern);
	}
	
	static class IgnoreCheck {
		private final Set<String> _ignored;
		private final int _max_binary_length_on_ignore_list;
		
		IgnoreCheck(Set<String> ignore_set) {
			_ignored = ignore_set;
			int max_len = -1;
			for (String option : _ignored) {
				final int lentgh = option.length();
				if (lentgh > max_len) {
					max_len = lentgh;
				}
			}
			// Binary values larger than this are treated as not ignored without converting them to
			// text. For example, a longest entry of 10 characters gives a 40-byte limit.
			_max_binary_length_on_ignore_list = max_len * 4;
		}
		
		public boolean shouldIgnore(FieldFacade field) {
			if (field instanceof BaseBinaryFieldFacade) {
				if (((BaseBinaryFieldFacade)field).getField().getValue().remaining() > _max_binary_length_on_ignore_list) {
					return false;
				}
			}
			String value = field.getStringValue();
			// The match is exact and case-sensitive against the stored lines.
			return _ignored.contains(value);
		}
	}
	
}
