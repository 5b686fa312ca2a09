package com.dalvinia.trainer.model.testarchive;

import com.dalvinia.net.http.HttpTransaction;

import java.io.File;

/**
 * The archived trace of one repeat of a testcase by a virtual user: its transactions and log.
 */
public interface ArchivedVURepeat
{
    int getNumberTransacations();

    /**
     * @return the new file to write the next transaction to.
     */
    File createTransaction();

    HttpTransaction getTransaction(int index);

    void removeTransaction(int index);

    /**
     * @return the file the repeat's log is written to.
     */
    File getLogfile();
}
