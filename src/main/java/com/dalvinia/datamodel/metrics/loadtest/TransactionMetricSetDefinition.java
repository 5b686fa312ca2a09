/*
 * Leaf metric set definition for one HTTP transaction, with no subsets of its own. A copy gets a
 * new set ID from the result definition but shares the same transaction object.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

public class TransactionMetricSetDefinition extends MetricSetDefinition
{
    static final long serialVersionUID = -4484811763415461494L;

    
    
    public TransactionMetricSetDefinition(int set_id, HttpTransaction txn)
    {
        super(set_id);
        _txn = txn;
    }
    
    
    
    public TransactionMetricSetDefinition(int set_id, TransactionMetricSetDefinition def, HttpTransaction txn)
    {
        super(set_id, def);
        _txn = txn;
    }
    
    
    public HttpTransaction getTransaction()
    {
        return _txn;
    }
    
    
    
    public TransactionMetricSetDefinition copyDefinition(LoadtestResultDefinition test_def)
    {
        // The transaction object is reused, not duplicated.
        return new TransactionMetricSetDefinition(test_def.getNextSetID(), this, _txn);
    }

    
    
    private HttpTransaction _txn;
}
