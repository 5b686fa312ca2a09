/*
 * Inserts one transaction into a page directly after a given predecessor, or at the front when
 * there is none.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

class AddTransaction extends TestcaseUpdate {
    AddTransaction(WebPage page, HttpTransaction addme, HttpTransaction afterme)
    {
        super(page);
        _toadd = addme;
        _after = afterme;
    }

    @Override
    public void update(HTTPTestCase testcase) {
        // index stays -1 when there is no predecessor, so index+1 puts the new transaction at
        // position 0; with the predecessor at 2, it goes to 3.
        int index = -1;
        if ( _after != null ) {
            index = _page.findTransaction(_after);
            // A predecessor missing from the page is logged with both URLs; a result of -1 then
            // sends the insert to the front.
            if ( index < 0 ) {
                Debug.log.out(new StringBuilder()
                              .append("VUTestcaseBuilder$AddTransaction - missing predecessor?")
                              .append("\n\tWas supposed to add: ")
                              .append(_toadd.getRequest().getFullURL(_toadd.isSecure()))
                              .append("\n\tafter: ")
                              .append(_after.getRequest().getFullURL(_after.isSecure()))
                              .toString());
            }

        }
        _page.add(new CompositeWrapper(_toadd), index+1);
    }
    
    private final HttpTransaction _toadd;
    private final HttpTransaction _after;
}
