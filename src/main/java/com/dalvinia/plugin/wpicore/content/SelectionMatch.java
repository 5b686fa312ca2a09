package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

/**
 * The intercept match of the selected transaction itself: the request of the selection was
 * asked for, and the selection's own request and response answer it.
 */
public class SelectionMatch extends ContentRequestInterceptMatch {

    private final iTransactionSelection _selection;

    /**
     * @param selection a selection holding a transaction
     */
    public SelectionMatch(iTransactionSelection selection) {
        if (selection == null || selection.getTransaction() == null)
            throw new NullPointerException("selection");
        _selection = selection;
    }

    @Override
    public HttpRequest getRequest() {
        return _selection.getRequest();
    }

    @Override
    public HttpResponse getResponse() {
        return _selection.getResponse();
    }

    @Override
    public boolean isSecure() {
        return _selection.getTransaction().isSecure();
    }
}
