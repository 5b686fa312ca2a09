/*
 * Keeps only the assignment with the best confidence seen so far. addAssignment applies the same
 * test that willAcceptAssignments exposes before replacing both stored values together.
 */
package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Keeps track of the best assignment and returns that one
 * 
 *
 */
public class SingleAssignmentCollector implements AssignmentCollector {

	private Assignment _best_assignment;
	private AssignmentConfidence _best_confidence;

	
	@Override
	public boolean willAcceptAssignments(AssignmentConfidence confidence) { 
		if(confidence == null){
			return false;
		}
		// The first non-null confidence is accepted; after that, only one that isBetterThan
		// reports better replaces the stored one.
		if(_best_confidence == null || confidence.isBetterThan(_best_confidence)){
			
			return true;
		}
		//TODO: check for ambiguity?
		return false;
	}
	
	
	public void addAssignment(Assignment assignment,AssignmentConfidence confidence) { 
		if(assignment == null){
			throw new NullPointerException("assignment");
		}
		if(willAcceptAssignments(confidence)){
			_best_assignment = assignment;
			_best_confidence = confidence;
		}
	}
	
	
	public AssignmentConfidence getBestConfidence() { 
		return _best_confidence;
	}
	
	public Assignment getBestAssignment() { 
		return _best_assignment;
	}
}
