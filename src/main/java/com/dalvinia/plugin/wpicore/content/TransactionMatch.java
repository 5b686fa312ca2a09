/*
 * Adapts a non-null HttpTransaction to the intercept-match type by forwarding request, response
 * and secure-flag queries to it on each call, so answers follow the transaction's current state.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * This class exists solely to expose an HttpTransaction as an
 * intercept match.
 * 
 *
 */
public class TransactionMatch extends ContentRequestInterceptMatch {
    
	private final HttpTransaction _transaction;

	public TransactionMatch(HttpTransaction txn) {
        // Rejecting null up front is what lets the getters below delegate without checks.
        if (txn == null)
            throw new NullPointerException("txn");
		_transaction = txn;
	}

    @Override
    public HttpRequest getRequest() {
		return _transaction.getRequest();
    }

	@Override
    public HttpResponse getResponse() {
		return _transaction.getResponse();
	}

	@Override
    public boolean isSecure() {
        return _transaction.isSecure();
    }

}
