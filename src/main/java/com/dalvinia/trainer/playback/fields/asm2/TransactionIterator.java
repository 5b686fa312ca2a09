package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Position is a page index plus a transaction index within that page. The start state (0,-1) is
 * before the first transaction, so next() must be called before reading.
 */
public class TransactionIterator extends BaseTransactionSource
{
    /**	@param	testcase	testcase (not <code>null</code>) */
    public TransactionIterator(final HTTPTestCase testcase) {
        if (testcase == null)
            throw new NullPointerException("testcase");
        this._testcase = testcase;
    }

    /** @param other	another transaction iterator */
    public TransactionIterator(TransactionIterator other) {
        // Copies the position and any pending removal status; both iterators refer to the same
        // testcase.
        this._testcase = other._testcase;
        this._page_index = other._page_index;
        this._transaction_index = other._transaction_index;
        this._status = other._status;
    }

    @Override
    public TransactionCursor getCursor()
    {
        // Right after a remove the position names nothing, so no cursor is given out until next()
        // or a seek clears the status.
        if (_status != null)
            throw new IllegalStateException("transaction removed");
        return new TransactionCursor(_page_index, _transaction_index);
    }

    /**	Returns the testcase to which this iterator is bound
     * @category TransactionSource
     */
    public HTTPTestCase getTestcase()
    {
        return this._testcase;
    }

    /** Returns the current page */
    public WebPage getPage()
    {
        // After removing only a transaction, the page still exists and can still be returned.
        if (_status == ModificationStatus.PAGE_REMOVED)
            throw new IllegalStateException("page removed");
        return this._testcase.getWebPages().get(_page_index);
    }

    /** Returns the current transaction */
    public HttpTransaction getTransaction()
    {
        if (_status != null)
            throw new IllegalStateException("transaction removed");
        return this.getPage().getTransactions().get(_transaction_index);
    }

    /**	Seeks to the specified TransactionCursor
     * @param	cursor	transaction cursor
     * @category TransactionSource
     */
    public void seek(final TransactionCursor cursor)
    {
        _page_index = cursor.page_index;
        _transaction_index = cursor.txn_index;
        // The cursor is not checked against the testcase; an out-of-range cursor fails only when a
        // page or transaction is read.
        _status = null;
    }

    public void seek(TransactionIterator iterator)
    {
        if (iterator == this)
            return;
        if (iterator._testcase != this._testcase)
            throw new IllegalArgumentException("Incompatible testcase");
        this._page_index = iterator._page_index;
        this._transaction_index = iterator._transaction_index;
        this._status = iterator._status;
    }

    public void seek(HttpTransaction txn)
    {
        _status = null;
        // Starts at -1 so the pre-increment examines page 0 first. The first page that contains
        // txn wins; if none does, IllegalArgumentException.
        this._page_index = -1;
        do {
            if (++_page_index >= _testcase.getCompositeSize())
                throw new IllegalArgumentException("Transaction not present in testcase");
            this._transaction_index = this.getPage().indexOf(txn);
        } while (this._transaction_index < 0);
    }
    
    public void seekByTestId(final int id) {
        _status = null;
        this._page_index = -1;
        do {
            if (++_page_index >= _testcase.getCompositeSize())
                throw new IllegalArgumentException("Transaction not present in testcase");
            this._transaction_index = this.getPage().findTransactionIndexByTestId(id);
        } while (this._transaction_index < 0);
    }
    

    public void seekToBeginningOfTestcase()
    {
        _page_index = 0;
        // Index -1 makes the next call to next() land on transaction 0 of page 0.
        _transaction_index = -1;
        _status = null;
    }

    public void seekToEndOfTestcase()
    {
        // One past the last page: next() returns false from here, while previous() moves to the
        // last transaction.
        _page_index = _testcase.getCompositeSize();
        _transaction_index = -1;
        _status = null;
    }

    /**	Removes the currently selected transaction
     * @return the {@link iComposite} modified
     */
    public iComposite remove()
    {
        if (_status != null)
            throw new IllegalStateException(_status.name());

        final WebPage page = getPage();
        final iComposite removed;
        // Removing the only transaction on a page removes the whole page. Its think time moves to
        // the previous page and the stop time is adjusted by the same amount; on page 0 the think
        // time is simply dropped.
        if (_transaction_index == 0 && page.getCompositeSize() == 1)
        {
            // This transaction, and the current page, are both going down the toilet
            if (_page_index > 0) {
                // Hand the removed page's think time over to the previous page
                final long time_to_redistribute = page.getTimeDelay();
                final WebPage thinktimereceiver = _testcase.getPage(_page_index - 1);
                thinktimereceiver.setTimeDelay(thinktimereceiver.getTimeDelay() + time_to_redistribute);
                _testcase.adjustStopTime(time_to_redistribute);
            }
            _testcase.remove(_page_index);
            // The page index now points at the page that followed, and next() will resume at its
            // transaction 0.
            _status = ModificationStatus.PAGE_REMOVED;
            removed = page;
        }
        else
        {
            // Only this transaction is going down the toilet
            removed = page.remove(_transaction_index);
            // The following transaction slides into this index, and next() will return it rather
            // than skip it.
            _status = ModificationStatus.TRANSACTION_REMOVED;
        }

        return removed;
    }

    /**	Removes the transaction at the given cursor, then restores the current selection
     * @param	cursor the transaction cursor identifying the transaction to remove (not <code>null</code>)
     * @return the {@link iComposite} modified
     */
    public iComposite remove(final TransactionCursor cursor)
    {
        if (_status != null)
            throw new IllegalStateException(_status.name());

        // Check if this is a no-op
        final TransactionCursor startpoint = this.getCursor();
        // Removing the current selection needs no position correction, and the removal status
        // stays set for next().
        if (cursor.equals(startpoint))
            return remove(); // Avoid excessive adjustments

        // Select the transaction to remove
        TransactionCursor returnpoint = startpoint; // Unless adjusted below, return to the original position
        seek(cursor);

        // Do the removal
        final iComposite result = remove();

        // Set the selection
        //	The following code assumes that only the selection is one transaction, the requested transaction to remove
        //	is contained by the current page, and that the asserts in this class hold true
        if (cursor.compareTo(startpoint) < 0) switch (_status)
        {
        case PAGE_REMOVED:
            // This page gets removed, so return to the previous page, and the same transaction_index
            returnpoint = new TransactionCursor(startpoint.page_index - 1, startpoint.txn_index);
            break;

        case TRANSACTION_REMOVED:
            if (startpoint.page_index == cursor.page_index) {
                // One transaction gets removed preceding the original selection, so decrement the
                // transaction_index by 1
                returnpoint = new TransactionCursor(startpoint.page_index, startpoint.txn_index - 1);
            }
            break;
        }

        // Restore the selection
        seek(returnpoint);

        return result;
    }

    /**	Advances to the next transaction
     * @return <code>true</code> if another transaction exists, else <code>false</code>
     */
    public boolean next()
    {
        // Undoes the increment below, so the loop validates the transaction now at the removed
        // index instead of skipping it.
        if (_status != null) {
            // We just came off a remove operation, so we don't advance this.  We merely validate that the
            // transaction exists (which it should, as it's the one following the one removed, same index).
            --_transaction_index;
            _status = null;
        }
        assert _transaction_index >= -1;
        // When a page is used up, move to the next page and reset to -1 so the increment lands on
        // 0; empty pages are skipped. Returning false leaves the page index at the page count.
        for (; _page_index < _testcase.getCompositeSize(); ++_page_index, _transaction_index = -1) {
            if (++_transaction_index < getPage().getCompositeSize())
                return true;
        }
        return false;
    }

    /**	Moves back to the previous transaction
     * @return <code>true</code> if another transaction exists, else <code>false</code>
     */
    public boolean previous()
    {
        // Any removal status is dropped without adjustment. The loop walks back past empty pages;
        // at transaction 0 of page 0 it returns false and the position stays where it was.
        _status = null;
        for (; _transaction_index <= 0; _transaction_index = getPage().getCompositeSize()) {
            if (_page_index <= 0)
                return false;
            --_page_index;
        }
        --_transaction_index;
        return true;
    }

    private enum ModificationStatus { PAGE_REMOVED, TRANSACTION_REMOVED }

    private final HTTPTestCase _testcase;
    private int _page_index = 0, _transaction_index = -1;
    private ModificationStatus _status; // Non-null values reflect problems caused by a previous remove operation
}
