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

import java.util.Objects;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection event dispatched when any viewer in the UI has a single web page selected,
 * and when the selection is transferred from another viewer.
 *
 */
public class WebPageSelection implements ISelection, iTestcaseSelection, iTransactionSelection {

    /**
     * Selection of a page in a recorded testcase. No replay is attached, so isReplay is false and
     * the testcase is the root.
     */
    public WebPageSelection( WebPage page, HTTPTestCase testcase, Repository repository, String source ){
        _webpage = page;
        _testcase = testcase;
        _replay = null; // Not available
        _repository = repository;
        _source = source;
        if( _debug_progress ) Debug.log.out("WebPageSelection() -" +toString());
    }

    public WebPageSelection(WebPage page, HTTPTestCaseReplay replay, Repository repository, String source) {
        _webpage = page;
        // The replay must be non-null. _testcase holds the replay's own testcase, while the root
        // is the replay's parent.
        _testcase = replay.getTestcase();
        _replay = replay;
        _repository = repository;
        _source = source;
        if( _debug_progress ) Debug.log.out("WebPageSelection() -" +toString());
    }

    /**
     * Copies page, testcase, replay and repository from another selection, such as a
     * TransactionSelection, so the result refers to the same page. Only the source is replaced.
     */
    public WebPageSelection(iTransactionSelection parent, String source) {
        _webpage = parent.getWebPage();
        _testcase = parent.getTestcase();
        _replay = parent.getReplay();
        _repository = parent.getRepository();
        _source = source;
        if( _debug_progress ) Debug.log.out("WebPageSelection() -" +toString());
    }

    /**
     * Returns whether this selection is empty.
     *
     * @return <code>true</code> if the selection is empty,
     *   and <code>false</code> otherwise
     */
    @Override
    public boolean isEmpty() {
        // Emptiness depends only on the page, as in TransactionSelection.
        return _webpage == null;
    }

    @Override
    public HTTPTestCase getRootTestcase() {
        if(_replay == null)
            return _testcase;
        else
            return _replay.getParent();
    }

    @Override
    public WebPage getWebPage(){ return _webpage; }

    @Override
    public boolean isReplay(){
        return _replay != null;
    }

    @Override
    public HTTPTestCaseReplay getReplay(){ return _replay; };

    @Override
    public Repository getRepository(){ return _repository; }

    /**
     * @return a string describing source of this selection
     */
    public String getSource(){
        return _source;
    }
    @Override
    public String toString(){
        // Requires a non-null testcase and repository, and a non-null parent when a replay is set.
        // Every constructor calls this when progress debugging is on.
        return "page=" +_testcase.getTitle(_webpage)
        + ", testcase=" + _testcase.getName()
        + ", repository=" + _repository.getFilePath()
        + ",\n      source= " + _source
        + (_replay == null ? ", no parent testcase " : ", parent Testcase= " + _replay.getParent().getName())
        ;
    }

    @Override
    public HTTPTestCase getTestcase() {
        return _testcase;
    }

    @Override
    public boolean equals( Object o){
        if(o == null) return false;
        if( !(o instanceof WebPageSelection) ) return false;
        final WebPageSelection wb = (WebPageSelection)o;
        // Repository and page are always compared with equals, so both must be non-null on this
        // side. Testcase and replay may be null on either side, and a null matches only a null.
        if(!_repository.equals(wb._repository)) return false;
        if(!Objects.equals(_testcase, wb._testcase)) return false;
        if(!Objects.equals(_replay, wb._replay)) return false;
        if(!_webpage.equals(wb._webpage)) return false;
        return true;
    }
    @Override
    public int hashCode(){
        // Only the fields that equals always compares, so equal selections share a hash code.
        return Objects.hash(_repository, _webpage);
    }
    /**
     * Get the transaction that represents the Page
     * @return the page's transaction
     */
    public HttpTransaction getPageTransaction() {
        // Looked up on every call rather than cached, so it follows changes to the page.
        // getTransaction, getRequest and getResponse all go through here and require a non-null
        // page.
        return _webpage.getTransaction(_webpage.findPageTransaction());
    }

    /**
     * @see com.dalvinia.plugin.wpicore.selections.iTransactionSelection#getTransaction()
     */
    @Override
    public HttpTransaction getTransaction(){ return getPageTransaction(); }

    /**
     * @see com.dalvinia.plugin.wpicore.selections.iTransactionSelection#getRequest()
     */
    @Override
    public HttpRequest getRequest(){ return getPageTransaction().getRequest(); }

    /**
     * @see com.dalvinia.plugin.wpicore.selections.iTransactionSelection#getResponse()
     */
    @Override
    public HttpResponse getResponse(){ return getPageTransaction().getResponse(); }

    public WebPage _webpage;
    public HTTPTestCase _testcase; // when replay is non-null, this is the testcase of the replay
    public HTTPTestCaseReplay _replay;
    public Repository _repository;
    public String _source;
    /**
     * Read once when the class loads. A later change to the debug property has no effect unless
     * this field is assigned directly.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("WebPageSelection.progress");
}
