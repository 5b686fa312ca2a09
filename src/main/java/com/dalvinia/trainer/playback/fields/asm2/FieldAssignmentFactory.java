package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Anything that finds assignments for fields.
 */
public interface FieldAssignmentFactory
{
    /**
     * @return the highest confidence of the assignments this factory can find.
     */
    AssignmentConfidence getMaximumConfidence();
}
