/*
 * Pairs an HTTP transaction with a test case so a report can read it through plain getters. Each
 * getter reads the transaction again on every call, with nothing cached. The title comes from the
 * test case, the status from the response, and everything else from the transaction's metrics.
 * Byte counts are formatted with NumberUtil and durations with DateUtil.
 */
package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Report view of one HTTP transaction. Each String getter formats the value returned by its Long
 * or Value partner.
 */
public class TransactionModel
{
    /**
     * Both references are stored as given and used on every later call; neither is checked for
     * null here.
     */
    public TransactionModel(HTTPTestCase testcase, HttpTransaction txn)
    {
        _testcase = testcase;
        _txn = txn;
    }

    /**
     * The title is resolved through the test case, not read from the transaction.
     */
    public String getTitle()
    {
        return _testcase.getTitle(_txn);
    }

    /**
     * Sizes and durations all come from the transaction's metrics; only getStatus reads the
     * response itself.
     */
    public String getSize()
    {
        return NumberUtil.formatBytes(_txn.getMetrics().getSize());
    }

    public long getSizeLong()
    {
        return _txn.getMetrics().getSize();
    }

    public String getDuration()
    {
        return DateUtil.toDurationString(_txn.getMetrics().getDuration(), 2);
    }

    public long getDurationValue()
    {
        return _txn.getMetrics().getDuration();
    }

    public int getStatus()
    {
        // A transaction without a response reports status 0 instead of reading a status line, so
        // callers should read 0 as meaning no response.
        if (_txn.getResponse() == null)
            return 0;
        return _txn.getResponse().getStatusLine().getStatusCode();
    }

    public String getRequestSize()
    {
        // Request and response sizes go through their long getters, while getSize and the
        // durations call the metrics directly; both paths read the same values.
        return NumberUtil.formatBytes(getRequestSizeLong());
    }

    public long getRequestSizeLong()
    {
        return _txn.getMetrics().getRequestSize();
    }

    public String getResponseSize()
    {
        return NumberUtil.formatBytes(getResponseSizeLong());
    }

    public long getResponseSizeLong()
    {
        return _txn.getMetrics().getResponseSize();
    }

    public String getRequestDuration()
    {
        return DateUtil.toDurationString(_txn.getMetrics().getRequestDuration(), 2);
    }

    public long getRequestDurationValue()
    {
        return _txn.getMetrics().getRequestDuration();
    }

    public String getResponseDuration()
    {
        return DateUtil.toDurationString(_txn.getMetrics().getResponseDuration(), 2);
    }

    public long getResponseDurationValue()
    {
        return _txn.getMetrics().getResponseDuration();
    }

    public String getTimeToFirstByte()
    {
        return DateUtil.toDurationString(_txn.getMetrics().getTimeToFirstByte(), 2);
    }

    public long getTimeToFirstByteValue()
    {
        return _txn.getMetrics().getTimeToFirstByte();
    }

    /**
     * Only getTitle uses the test case.
     */
    private HTTPTestCase _testcase;
    private HttpTransaction _txn;
}
