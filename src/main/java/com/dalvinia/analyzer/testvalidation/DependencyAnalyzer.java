package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out, for each transaction of a page, which earlier transactions of that page must complete before a
 * virtual user may start it, and stores their indexes on the transaction (see
 * {@link HttpTransaction#setPrerequisiteTransactionIndicies(int[])}).
 * <p>A browser only asks for a resource once it has the document that refers to it, so a transaction depends on
 * the latest earlier transaction of the page whose URL is its Referer. Transactions with no such referrer in the
 * page have no prerequisites.</p>
 */
public class DependencyAnalyzer extends LoadProfileEnumerationAdapter {

    @Override
    public void webPage(WebPage page, int offset) {
        final List<HttpTransaction> transactions = page.getTransactions();
        // URL of each transaction seen so far in the page, mapped to its latest index
        final Map<String, Integer> seen = new HashMap<String, Integer>();
        for (int index = 0; index < transactions.size(); index++) {
            final HttpTransaction txn = transactions.get(index);
            final String referer = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.REFERER);
            final Integer prerequisite = referer == null ? null : seen.get(referer);
            txn.setPrerequisiteTransactionIndicies(prerequisite == null
                    ? HttpTransaction.NO_DEPENDANCIES : new int[] {prerequisite.intValue()});
            seen.put(txn.getRequest().getFullURL(txn.isSecure()), Integer.valueOf(index));
        }
    }
}
