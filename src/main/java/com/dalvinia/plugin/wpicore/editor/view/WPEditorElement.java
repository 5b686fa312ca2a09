/*
 * Holds the data for one row of the editor's tree table: the transaction it shows, its page and
 * testcase, its display text, and how it compares with another transaction. The constructor reads
 * the URL and status code from the transaction, and subclasses supply children, duration, size,
 * delay and goal. The comparison deltas and the compare status stay null until a caller sets them.
 * Goal failures collect in a list that only column 3 reports on, and the label provider reads all
 * of these through the getters to fill cells, icons and column widths.
 */
package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.List;

public abstract class WPEditorElement {
    
    /**
     * Sentinel that getDuration returns when no duration is known; the label provider shows an
     * empty cell for it.
     */
    public static final long DURATION_UNKNOWN = -1;
    /**
     * Same -1 sentinel for getSize; the size cell is left empty and no column width is recorded
     * for it.
     */
    public static final long SIZE_UNKNOWN = -1;
    
    /**
     * Shared empty array that subclasses can return from getChildren instead of allocating one per
     * leaf.
     */
    protected final static WPEditorElement[] NO_CHILDREN = new WPEditorElement[0];
    
    public final WPEditorElement _parent;
    public WebPage _page;
    public HTTPTestCase _testcase;
    public HttpTransaction _txn;
    
    public String _name;
    public String _title;
    public String _url;
    public Integer _status;
    /**
     * Signed change against the compare transaction. Null means no comparison was made, and the
     * label provider shows an empty cell and no arrow for null or for zero.
     */
    public Long _durationDif; 
    public Long _sizeDif;  
    public Integer _compareStatus;
    
    public String _tooltip;
    
    public HttpTransaction _compareTxn;
    
    public List<PerformanceGoalFailure> _failures;
   
    /**
     * WPEditorElement
     * 
     * Constructor for a WPEditorElement node
     * 
     * @param parent    Parent node of this item
     * @param testcase  Testcase containing the transaction
     * @param txn       Transaction information
     * @param page      Page containing the transaction
     */
    
    public WPEditorElement(WPEditorElement parent, HTTPTestCase testcase, HttpTransaction txn, WebPage page) {
        _parent = parent;
        _testcase = testcase;
        _txn = txn;
        _page = page;
        _failures = new ArrayList<PerformanceGoalFailure>();
        
        _compareTxn = null;
        // The transaction, its request and its response status line must be non-null here, because
        // the URL and status are read from them at once.
        _url = txn.getRequest().getFullURL(txn.isSecure());
        _status = txn.getResponse().getStatusLine().getStatusCode();
    }
    
    abstract public boolean isLabelProperty(String property);
    abstract public Object[] getChildren();
    
    abstract public String getDelay();
    
    public String getFullText() {
        return _name;
    }
    
    abstract public long getDuration();
    abstract public long getSize();
    
    abstract public int getDurationGoal();
    
    public Object getParent() {
        return _parent;
    }
    public String getText() {
        return _name;
    }
    
    public String getTooltip() {
    	return _tooltip;
    }
    
    public String getTitle() {
        return _title;
    }
    
    public HttpTransaction getTransaction() {
        return _txn;
    }
    
    public String getUrl() {
        return _url;
    }
    
    public Integer getStatus() {
        return _status;
    }
    
    abstract public boolean hasChildren();
    
    public boolean getExpanded() {
        return false;
    }
    
    public WebPage getPage() {
        return _page;
    }
    
    public Long getDurationChange() {
        return _durationDif;
    }
    
    public Long getSizeChange() {
        return _sizeDif;
    }
    
    public Integer getCompareStatus() {
        return _compareStatus;
    }
    
    public void setDurationChange(Long change) {
        _durationDif = change;
    }
    
    public void setSizeChange(Long change) {
        _sizeDif = change;
    }
    
    public void setCompareStatus(Integer compareStatus) {
        _compareStatus = compareStatus;
    }
    
    public boolean select() {
        return false;
    }
    
    public void processSelection() {
        return;
    }
    
    public void dispose() {
        _name = null;
    }
    
    public void setTitle(String title) {
        _title = title;
    }
    
    public void setText(String text) {
        _name = text;
        // Also resets the tooltip to the same text, so a custom tooltip has to be set after this
        // call.
        _tooltip = _name;
    }
    
    public void setTooltip(String tooltip) {
    	_tooltip = tooltip;
    }
    
    public void setURL(String url) {
        _url = url;
    }
    
    public void setStatus(Integer status) {
        _status = status;
    }
    
    public void setPage(WebPage page) {
        _page = page;
    }
    
    public void setCompareTxn(HttpTransaction txn) {
        _compareTxn = txn;
    }
    
    public HttpTransaction getCompareTxn() {
        return _compareTxn;
    }
    
    public void clearFailures() {
        _failures.clear();
    }
    
    public void addFailure(PerformanceGoalFailure failure) {
        // Null failures are dropped, so the list holds only real entries.
        if (failure != null)
            _failures.add(failure);
    }
    
    public boolean hasError(int column) {
        // Only column 3, the duration column in the label provider, reports goal failures; any
        // other column returns false even when failures exist.
        if (column == 3 && _failures.size() > 0) {
            return true;
        }
        return false;
    }
    
    public ArrayList getColumnErrors(int column) {
        ArrayList messages = new ArrayList();
        
        // Returns the descriptions of all collected failures for column 3 and an empty list for
        // any other column.
        if(column == 3) {
            for (PerformanceGoalFailure failure : _failures) {
                messages.add(failure.getDescription());
            }
        }
        
        return messages;
    }
    
    protected WPEditor getEditor() {
        // Walks up the parent chain, so the lookup ends only at an element whose class overrides
        // this method; a root element has a null parent.
        return _parent.getEditor();
    }

   
}
