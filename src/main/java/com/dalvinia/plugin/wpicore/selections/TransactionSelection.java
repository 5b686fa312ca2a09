package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection event dispatched when any viewer in the UI has a single
 * transaction selected, or when the selection is transferred from another viewer.
 *
 */
public class TransactionSelection implements ISelection, iTestcaseSelection, iTransactionSelection  {

    /**
     * A selection event dispatched when any viewer in the UI has a single
     * transaction selected, or when the selection is transferred from another viewer.
     * @param transaction that was selected
     * @param page containing the transaction
     * @param testcase containing the transaction
     * @param repository containing the testcase
     * @param source string describing source of this transaction ie navigation, change in tabbed panels
     */
    public TransactionSelection( HttpTransaction transaction, WebPage page, HTTPTestCase testcase, Repository repository, String source ){
        _transaction = transaction;
        _webpage = page;
        _testcase = testcase;
        _replay = null; // Not available, see WebPageSelection
        _repository = repository;
        _source = source;
        if( _debug_progress ) Debug.log.out("TransactionSelection() -" +toString());
    }

    /**
     * A selection event dispatched when any viewer in the UI has a single
     * transaction selected, or when the selection is transferred from another viewer.
     * @param transaction that was selected
     * @param page containing the transaction
     * @param replay containing the transaction
     * @param repository containing the testcase
     * @param source string describing source of this transaction ie navigation, change in tabbed panels
     */
    public TransactionSelection(HttpTransaction transaction, WebPage page, HTTPTestCaseReplay replay, Repository repository, String source) {
        _transaction = transaction;
        _webpage = page;
        // The replay must be non-null. _testcase holds the replay's own testcase, and
        // getRootTestcase returns the replay's parent instead.
        _testcase = replay.getTestcase();
        _replay = replay;
        _repository = repository;
        _source = source;
        if( _debug_progress ) Debug.log.out("TransactionSelection() -" +toString());

    }

    /**
     * Returns whether this selection is empty.
     *
     * @return <code>true</code> if the selection is empty,
     *   and <code>false</code> otherwise
     */
    @Override
    public boolean isEmpty() {
        // Emptiness depends only on the page. A selection with a transaction but a null page is
        // reported empty.
        return _webpage == null;
    }

    @Override
    public WebPage getWebPage(){ return _webpage; }

    @Override
    public boolean isReplay(){
        if(_replay == null) return false;
        else return true;
    }

    @Override
    public HTTPTestCaseReplay getReplay(){ return _replay; };

    @Override
    public HTTPTestCase getRootTestcase() {
        // Without a replay, the testcase is itself the root. With one, the root is the replay's
        // parent rather than _testcase.
        if(_replay == null)
            return _testcase;
        else
            return _replay.getParent();
    }

    @Override
    public Repository getRepository(){ return _repository; }

    @Override
    public String toString(){
        // Requires a non-null transaction, testcase and repository. Both constructors call this
        // when progress debugging is on, so a null there fails construction.
        return "url=" +_transaction.getRequest().getFullURL(_transaction.isSecure())
        + ", page=" + _testcase.getTitle(_webpage)
        + ",\n      testcase=" + _testcase.getName()
        + ", repository=" + _repository.getFilePath()
        + ", source= " + _source
        ;
    }

    @Override
    public HTTPTestCase getTestcase() {
        return _testcase;
    }

    /**
     * @see com.dalvinia.plugin.wpicore.selections.iTransactionSelection#getTransaction()
     */
    @Override
    public HttpTransaction getTransaction(){ return _transaction; }

    @Override
    public HttpRequest getRequest(){ return _transaction.getRequest(); }

    @Override
    public HttpResponse getResponse(){ return _transaction.getResponse(); }

    /**
     * @return a string describing source of this selection
     */
    public String getSource(){
        return _source;
    }
    @Override
    public boolean equals( Object o){
        if(o == null) return false;
        if( !(o instanceof TransactionSelection) ) return false;
        final TransactionSelection tb = (TransactionSelection)o;
        // Repository and transaction are always compared and must be non-null on this side.
        // Testcase and replay may be null on either side, and a null matches only a null.
        if(!_repository.equals(tb._repository)) return false;
        if(!Utils.equal(_testcase, tb._testcase)) return false;
        if(!Utils.equal(_replay, tb._replay)) return false;
        if(!Utils.equal(_webpage, tb._webpage)) return false;
        if(!_transaction.equals(tb._transaction)) return false;
        return true;
    }
    @Override
    public int hashCode(){
        return Utils.lookupHash(_repository) ^ Utils.lookupHash(_transaction);
    }
    public HttpTransaction _transaction;
    public WebPage _webpage;
    public HTTPTestCase _testcase; // when replay is non-null, this is the testcase of the replay
    public HTTPTestCaseReplay _replay;
    public Repository _repository;
    public String _source;
    /**
     * Read once when the class loads. A later change to the debug property has no effect unless
     * this field is assigned directly.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("TransactionSelection.progress");
}
