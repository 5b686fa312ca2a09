package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Set;

/**
 * Finds where in an earlier response the value of a field comes from.
 */
public interface FieldAssignmentDetector extends FieldAssignmentFactory
{
    /**
     * Looks in the transaction of source for the value of the field of fieldsource, and offers
     * each assignment found to collector.
     */
    void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector);

    /**
     * @return the names of the families of field names this detector treats as the same.
     */
    Set<String> getFieldEquivalencyFamilies();
}
