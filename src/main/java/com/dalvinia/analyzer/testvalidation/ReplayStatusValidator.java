/*
 * For each transaction, discards and rebuilds the filter map, turning an
 * InvalidFilterConfiguration into a ReplayValidationFailure so that a bad filter setup stops the
 * enumeration.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;

public class ReplayStatusValidator extends LoadProfileEnumerationAdapter {
    @Override
    public void transaction(HttpTransaction txn, int number) {
        // re-evaluate to determine if current filter configuration is invalid
        txn.resetFilterMap();
        try {
            txn.getFilterMap();
        } catch (InvalidFilterConfiguration ifc) {
            // The original exception is kept as the cause.
            throw new ReplayValidationFailure(ifc);
        }
    }
}
