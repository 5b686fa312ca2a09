package com.dalvinia.analyzer.replay;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/**
 * This operation adds the specified {@link HttpTransaction} to the 
 * {@link WebPage} referred to by the initializer {@link TestcaseUpdate#TestcaseUpdate(WebPage)} and 
 * places it after the location of the transaction specified.
 */
class AddTransaction extends TestcaseUpdate
{

    /**
     * Constructor.
     * @param aTargetPage the page target of the update
     * @param aTxn the new transaction
     * @param aTxnToInsertAfter the transaction to be inserted after
     */
    AddTransaction (WebPage aTargetPage, HttpTransaction aTxn, HttpTransaction aTxnToInsertAfter)
    {
        super(aTargetPage);
        _toadd = aTxn;
        _after = aTxnToInsertAfter;
    }

    
    /**
     * @see com.dalvinia.analyzer.replay.TestcaseUpdate#update(com.aldelix.trainer.model.HTTPTestCase)
     */
    @Override
    public void update(HTTPTestCase aTestcase)
    {
        // With no anchor transaction the index stays -1, so the new transaction goes in at
        // position 0, the front of the page.
        int index = -1;
        if (_after != null)
            index = _page.findTransaction(_after);
        // Otherwise it goes just after the anchor: an anchor found at 2 puts the new one at 3.
        _page.add(new CompositeWrapper(_toadd), index+1);
    }

    private final HttpTransaction _toadd;
    private final HttpTransaction _after;
}
