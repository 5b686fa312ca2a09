package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Gathers the assignments found for one field and keeps the best.
 */
public interface AssignmentCollector
{
    /**
     * Offers an assignment found with the given confidence.
     */
    void addAssignment(Assignment assignment, AssignmentConfidence confidence);

    /**
     * @return the best assignment offered so far, or null if none.
     */
    Assignment getBestAssignment();

    /**
     * @return the confidence of the best assignment, or null if none.
     */
    AssignmentConfidence getBestConfidence();

    /**
     * @return true if an assignment of the given confidence would still be taken, so a detector
     * that can at best reach it is worth running.
     */
    boolean willAcceptAssignments(AssignmentConfidence confidence);
}
