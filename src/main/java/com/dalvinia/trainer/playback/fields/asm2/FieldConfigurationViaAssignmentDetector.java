/*
 * Lets a FieldAssignmentDetector act as a configuration detector. For one field source, it walks
 * the transactions that the index reports as relevant, positions a single prospect iterator on
 * each one, and lets the wrapped detector add its findings to the collector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Iterator;

/**
 * 
 * A FieldConfigurationDetector implementation that performs assignments 
 * at the top level (and is therefore not a harness).
 */
class FieldConfigurationViaAssignmentDetector 
implements FieldConfigurationDetector
{
  public FieldConfigurationViaAssignmentDetector(
      final FieldAssignmentDetector detector )
  {
    if( detector == null )
    {
      // The detector is required, because both getMaximumConfidence and findAssignments delegate
      // to it.
      throw new NullPointerException( "detector" );
    }
    _assignment_detector = detector;  
  }
  
  
  
  public AssignmentConfidence getMaximumConfidence()
  {
    return _assignment_detector.getMaximumConfidence();
  }
  
  
  public void findAssignments( final FieldAssignmentHarness harness,
                               final FieldSource fieldsource,
                               final AssignmentCollector collector,
                               final ConfiguredTransactionIndex index  )
  {
    final AssignmentProspectIterator assignmentprospect
                = harness.createProspectIterator( fieldsource );
    final AssignmentConfidence max_confidence
                = getMaximumConfidence();
    // The loop ends early once the collector no longer accepts assignments at the wrapped
    // detector's maximum confidence, so transactions after a good enough match are not examined.
    for( Iterator<TransactionCursor> candidates 
                    = index.getRelevantTransactions( fieldsource ); 
         candidates.hasNext() && collector.willAcceptAssignments( max_confidence );  )
    {
      // Cancellation is checked once per candidate transaction.
      harness._progress_listener.checkForCancellation();
      final TransactionCursor cursor = candidates.next();
      // One prospect iterator is created per field and moved to each candidate cursor in turn.
      assignmentprospect.seek( cursor );
      _assignment_detector.findAssignments( fieldsource, 
                                            assignmentprospect, 
                                            collector );
    }
  }
  
  
  
  private final FieldAssignmentDetector _assignment_detector;
  
}  // class FieldConfigurationViaAssignmentDetector
