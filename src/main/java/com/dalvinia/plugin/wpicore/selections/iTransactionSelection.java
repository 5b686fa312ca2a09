package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Common functionality interface implemented by WebPageSelection and TransactionSelection
 *
 */
public interface iTransactionSelection extends iTestcaseSelection {
    /**
     * In both implementations a null page makes the selection empty.
     */
    public abstract WebPage getWebPage();
    /**
     * Get the HTTP Transaction that this selection is selecting, if any.
     * WebPageSelection will return the transaction that contains the
     * page document.
     * @return transaction if any, else null.
     */
    public abstract HttpTransaction getTransaction();
    /**
     * WebPageSelection answers these from the page transaction, while TransactionSelection uses
     * the selected transaction.
     */
    public abstract HttpRequest getRequest();
    public abstract HttpResponse getResponse();
    // SWT Widget provided strings of String type of data for the request and response.
    public final static String HTTP_REQUEST = "httpRequest"; //$NON-NLS-1$;
    public final static String HTTP_RESPONSE = "httpResponse"; //$NON-NLS-1$;
}
