/*
 * Walks every transaction of a test case. Where a transaction holds intercepted authentication
 * transactions, each one is wrapped and inserted right after it on the same page, and the holding
 * transaction is then removed through the iterator.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.List;

/**
 * Unroll a testcase containing intercepted authentication transactions
 * so that the intercepted transactions are at the same level as 
 * main transaction content
 */
public class TestcaseUnroller {

    public static void unroll(HTTPTestCase testcase)  {
        TransactionIterator ti = new TransactionIterator(testcase);
        
        for (ti.seekToBeginningOfTestcase(); ti.next();) {
            HttpTransaction txn = ti.getTransaction();
            List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
            if (intercepts != null && !intercepts.isEmpty()) {
                WebPage page = ti.getPage();
                int insertionpoint = ti.getCursor().txn_index;
                for (HttpTransaction intercept : intercepts) {
                    // The pre-increment places the first intercept at the transaction's index plus
                    // one. Later intercepts follow it, so their original order is kept.
                    page.add(new CompositeWrapper(intercept), ++insertionpoint);
                }
                ti.remove();
            }
        }
    }
}
