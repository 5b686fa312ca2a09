package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A transaction of a testcase, and its place in the testcase, that values may come from.
 */
public interface TransactionSource
{
    /**
     * @return the transaction, or null if there is none.
     */
    HttpTransaction getTransaction();

    /**
     * @return the place of the transaction within its testcase.
     */
    TransactionCursor getCursor();

    /**
     * @return the full URL of the transaction's request, or null if there is no transaction.
     */
    URL getUrl() throws MalformedURLException;
}
