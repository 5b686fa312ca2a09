/*
 * Contract for a rule that, given the harness, one field source and the transaction index, adds
 * any assignments it finds to the collector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

public interface FieldConfigurationDetector extends FieldAssignmentFactory
{
  public void findAssignments( FieldAssignmentHarness harness,
                               FieldSource fieldsource,
                               AssignmentCollector collector,
                               ConfiguredTransactionIndex index  );
}
