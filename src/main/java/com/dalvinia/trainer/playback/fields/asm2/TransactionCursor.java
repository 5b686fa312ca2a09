/*
 * Immutable page and transaction index pair that locates a transaction in an HTTPTestCase. Cursors
 * sort by page, then by transaction within the page. getCursor builds a cursor for a given
 * transaction by scanning with a TransactionIterator.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

public final class TransactionCursor implements Comparable<TransactionCursor>
{
    public final int page_index, txn_index;

    public TransactionCursor(int page, int txn) {
        // OR-ing two ints gives a negative result exactly when either sign bit is set, so one test
        // rejects a negative page, a negative txn, or both.
        if ((page | txn) < 0) {
            throw new IndexOutOfBoundsException(new StringBuilder("negative index, page=").append(page).append(", txn=").append(txn).toString());
        }
        this.page_index = page;
        this.txn_index = txn;
    }

    public boolean isValid(final HTTPTestCase testcase) {
        assert page_index >= 0 && txn_index >= 0;
        // A cursor can go stale after removals, so it is checked against both bounds of the
        // testcase's current shape.
        if (page_index < testcase.getNumberPages() && txn_index < testcase.getPage(page_index).getCompositeSize())
            return true;
        return false;
    }

    public com.dalvinia.net.http.HttpTransaction getTransaction(final HTTPTestCase testcase)
    {
        return testcase.getPage(page_index).getTransaction(txn_index);
    }

    @Override
    public int compareTo(TransactionCursor other)
    {
        // Both indexes are non-negative, so their difference cannot overflow.
        int delta = this.page_index - other.page_index;
        if (delta == 0)
            delta = this.txn_index - other.txn_index;
        return delta;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TransactionCursor))
            return false;
        final TransactionCursor that = (TransactionCursor) obj;
        if (this.page_index == that.page_index && this.txn_index == that.txn_index)
            return true;
        return false;
    }

    @Override
    public int hashCode()
    {
        // Rotating the page index keeps swapped pairs apart; for example, (1,0) hashes to 1024 and
        // (0,1) hashes to 1.
        return Integer.rotateLeft(this.page_index, 10) ^ this.txn_index;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("Page ").append(page_index).append(", Transaction ").append(txn_index).toString();
    }


    public static TransactionCursor getCursor(final HTTPTestCase testcase, HttpTransaction txn)
    {
            final TransactionIterator iterator = new TransactionIterator(testcase);
            // Throws IllegalArgumentException when txn is on no page of the testcase.
            iterator.seek(txn);
            return iterator.getCursor();
    }

}
