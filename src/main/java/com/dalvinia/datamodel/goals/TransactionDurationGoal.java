/*
 * Caps the measured duration of one HTTP transaction in milliseconds. It returns null when the
 * transaction is within the cap and a localized failure otherwise.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class TransactionDurationGoal extends DurationGoal implements PerformanceGoal<HttpTransaction> {

    public TransactionDurationGoal( int max_duration_ms ) {
        super( max_duration_ms );
    }

    public PerformanceGoalFailure evaluate( com.dalvinia.net.http.HttpTransaction txn ) throws IllegalArgumentException {
        // Determine if the measured target duration exceeds the max allowed.
        if( txn.getMetrics().getDuration() > getMaxDuration() ) {
           // Only a strictly longer transaction fails. The message arguments are the measured
           // time, the cap and the excess, each formatted as seconds.
           return new PerformanceGoalFailure( TextFactory.getText("TransactionDurationGoal.failure", new Object[]{ NumberUtil.formatDurationMillisAsSeconds(txn.getMetrics().getDuration()), NumberUtil.formatDurationMillisAsSeconds(getMaxDuration()), NumberUtil.formatDurationMillisAsSeconds(txn.getMetrics().getDuration() - getMaxDuration()) } ) );
        }

        return null;
    }
   
   @Override
   public String getDescription() {
      // The cap appears as a raw millisecond count followed by the localized abbreviation, not
      // converted to seconds.
      return TextFactory.getText("Transaction_Duration") + " <= " + this.getMaxDuration() + TextFactory.getText("milliseconds.abbr");
   }
    public static int LAST_ENTERED = -1;
    static final long serialVersionUID = -5557471148748507221L;
}
