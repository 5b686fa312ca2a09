/*
 * Counts image transactions while a TestCaseEnumerator walks a test case; the caller reads _count
 * after enumerate returns.
 */
package com.dalvinia.report.testcase;

import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

class ImageCounter extends TestCaseEnumerationAdapter
{
    public void transaction(HttpTransaction txn, int number)
    {
        if (WebPageGrouper.isImage(txn))
            _count++;
    }

    int _count = 0;
}
