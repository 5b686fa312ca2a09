package com.aldelix.trainer.model;

import com.aldelix.trainer.model.tcloops.LoopExitCondition;
import com.aldelix.trainer.model.tcloops.LoopForTestDurationCondition;

import com.aldelix.model.CompositeEvent;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.repository.storage.UuidItemId;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.ElementEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.FilteredList;
import com.aldelix.util.TextFactory;
import com.aldelix.util.Timeable;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.Identity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class models a whole testcase.
 * A testcase consists of 1 or more <code>WebPage</code>'s.
 * Each <code>WebPage</code>, in turn, consists of 1 or more <code>HttpTransaction</code> objects.
 * 
 * HTTPTestcases now know or remember almost nothing about the actual transactions contained in them.
 * Whenever transactions are needed, the testcase hierarchy must be traversed.
 * It is possible for example to filter the transactions "seen" by this testcase using methods
 * such as the <code>setFilteredHostnames(Set)</code> method.
 * The filtering methods should be used to prevent 3rd party traffic for example from being added
 * to the testcase, while still preserving the ability to display certain aspects of the traffic
 * (create graphs and reports for example) and edit the testcase.
 * 
 * Obviously, adding transactions to any level using the <code>add</code> methods will cause those
 * transactions to be recorded by the testcase. Automatic 3rd party traffic
 * identification based on hostnames (using the filtering methods) is now possible and preferred
 * 
 */
public class HTTPTestCase extends TestCase
		implements
		Serializable, iComposite, com.dalvinia.realbrowsers.model.testcase.ITestcase, RepositoryItemReferrer
{
	private static final long serialVersionUID = -6237470293053500404L;
	@Deprecated 
	private FastVector _vecFast = null;
	private List<WebPage> _web_pages = null;
	private transient List<WebPage> _filtered_pages_snapshot = null;
	private transient FastVector _vecFastListeners = new FastVector();
	private boolean _keep_user_state = false;
	private LoopExitCondition _loop_exit_condition = LoopForTestDurationCondition.INSTANCE;
	private boolean _keep_user_state_after_bc_completion = false;
	
	private boolean _override_restart_page = false;
	@Deprecated private int _restart_page_index = 0;
	private WebPage _restart_page = null;
	
	private boolean _override_runto_page = false;
	@Deprecated private int _runto_page_index = -1;
	private WebPage _runto_page = null;
	
	private int _loop_iteration_limit = NO_LOOP_ITERATION_LIMIT;
	public static final int NO_LOOP_ITERATION_LIMIT = 0;
	private ArrayList _replays = null;
	private PageDurationGoal _page_duration_goal;
	private TransactionDurationGoal _txn_duration_goal;
	private boolean _configured = false;
	private Map<String, Identity> _identities;
	private boolean _use_speculative_authentication;
	private boolean _use_identities_for_proxy;
	private int _number_connections_per_host = 0;
	private transient Boolean _dynamic_content_support = null;
	private boolean _use_sni;
	
	public static final int MAX_CONNECTIONS_PER_HOST = 100;
	private int _nextTestId = 0;

	private transient Object _modification_lock = null;
	/**
	 * This is the thread expected to make all changes; null means no checking.
	 */
	private transient Thread _exclusively_modified_by = null;
	
	private static boolean _has_warned_about_modification_once = false;
	private static Properties BROWSER_CONNECTION_MAP = null;
	
	/**
	 * Creates a new empty HTTP testcase object.
	 * @param str Testcase name
	 */
    public
    HTTPTestCase(String str)
    {
        // Set the name
        setName(str);

        // Initialize our data
        init();
        
        // Set default page performance threshold
        int defaultPageDurationGoal = SystemProperties.getInstance().getDefaultPageDurationGoal();
        // Only positive defaults become real goals; zero or negative gives the No goal. Both goal
        // fields are therefore non-null after construction.
        if (defaultPageDurationGoal > 0)
        	setPageDurationGoal(new PageDurationGoal(defaultPageDurationGoal));
        else
        	setPageDurationGoal(new NoPageDurationGoal());
        
        // Set default transaction performance threshold
        int defaultTransactionDurationGoal = SystemProperties.getInstance().getDefaultTransactionDurationGoal();
        if (defaultTransactionDurationGoal > 0)
        	setTransactionDurationGoal(new TransactionDurationGoal(defaultTransactionDurationGoal));
        else
        	setTransactionDurationGoal(new NoTransactionDurationGoal());
    }

    /**
     * Initializes all newly created HTTP testcase objects
     */
    public void
    init()
    {
    	// This clears the unfiltered list, so hidden pages are discarded as well.
    	internalGetUnfilteredWebPages().clear();
    }

    /* (non-Javadoc)
	 * @see com.aldelix.model.iComposite#add(com.aldelix.model.iComposite)
	 */
    public void
    add(iComposite icomp)
    {
    	this._filtered_pages_snapshot = null;
        // Any iComposite that is not a WebPage fails this cast.
        add( (WebPage) icomp);
    }

    public int
    getNumHits()
    {
        int pagehits = 0;
        for(WebPage wp: internalGetWebPages()) {
        	pagehits += wp.getCompositeSize(); 
        }
        
        return pagehits;
    }
    
    /* (non-Javadoc)
	 * @see com.aldelix.model.iComposite#getCompositeSize()
	 */
    public int
    getNumberPages()
    {
        return getCompositeSize();
    }

    /* (non-Javadoc)
	 * @see com.aldelix.model.iComposite#getCompositeSize()
	 */
    public int
    getCompositeSize()
    {
        return getWebPages().size();
    }
    
    public int
    getNumberTransactions()
    {
    	int count = 0;
    	for (int page = 0; page < getNumberPages(); page++) {
    		count += getPage(page).getCompositeSize();
    	}
    	return count;
    }

    /**
     * Adds a new <code>WebPage</code> object to the testcase.
     * Adds the page at the end of the <code>WebPage</code> array.
     * Notifies listeners of the addition.
     * @param wp The <code>WebPage</code> to add
     */
    public void
    add(WebPage wp)
    {
    	this._filtered_pages_snapshot = null;
    	// Only the list change and the page's lock hand-over run under the lock. Events are fired
    	// after it is released, so listeners run without holding it.
    	synchronized( internalGetModificationLock() ) {
    		// The page takes the testcase's lock object and monitored thread, so edits to the page
    		// and to the testcase synchronize on the same monitor.
    		wp.setModificationLock(getModificationLock(), this._exclusively_modified_by);
    		internalGetWebPages().add(wp);
    	}
    	notify(new ElementEvent(this, 0, wp));
    	notifyListeners( new CompositeEvent(this, wp, 1) );
    }

    /**
     * Replaces the <code>WebPage</code> at the specified index with the specified page.
     * Notifies listeners of the modification.
     * @param wp New page to add
     * @param pos Array index location for modification
     */
    public void
    set(WebPage wp, int pos)
    {
    	this._filtered_pages_snapshot = null;
    	WebPage old_page;
    	synchronized( internalGetModificationLock() ) {
        	wp.setModificationLock(getModificationLock(), this._exclusively_modified_by);
            old_page = getPage( pos );
            internalGetWebPages().set(pos, wp);
    	}
        notify(new ElementEvent(this, 0, wp));
    	// A replacement is reported as a removal of the old page (type 2) followed by an addition
    	// of the new one (type 1).
    	notifyListeners( new CompositeEvent(this, old_page, 2) );
    	notifyListeners( new CompositeEvent(this, wp, 1) );
    }
    
	/**
	 * @deprecated
	 */
    private void
    adjustTimeForInsertion(int index)
    {
        // This lays the pages from index onward end to end: each one starts where the one before
        // it ends and keeps its own duration. Example: the previous page starts at 1000 with
        // duration 400, so the next starts at 1400 and, with duration 250, stops at 1650. The
        // testcase stop time grows by the inserted page's duration plus its time delay.
        Timeable tPrevious = null;
        if (index == 0) {
        	if (internalGetWebPages().isEmpty()) return;
        	else tPrevious = (Timeable) internalGetWebPages().get(0);
        }
        else {
            tPrevious = (Timeable) internalGetWebPages().get(index - 1);
        }

        // Add up the total time that needs to be adjusted
        WebPage wpAdded = internalGetWebPages().get(index);
        long lTimeAdjust	 = wpAdded.getDuration() + wpAdded.getTimeDelay();

        setStopTime( getStopTime() + lTimeAdjust );

        for (int i = (index == 0) ? 1 : index; i < internalGetWebPages().size(); i++) {
            Timeable tCurrent	 = (Timeable) internalGetWebPages().get(i);
            long lStartTime	 = tPrevious.getStartTime() + tPrevious.getDuration();
            long lDuration	 = tCurrent.getDuration();
            tCurrent.setStartTime( lStartTime );
            tCurrent.setStopTime( tCurrent.getStartTime() + lDuration );
            tPrevious		 = tCurrent;
        }
    }

	/**
	 * @deprecated
	 */
    private void
    adjustTimeForRemoval(int index, WebPage wpRemoved)
    {
    	// The testcase stop time shrinks by the removed page's duration plus its time delay. The
    	// pages that followed it are then all shifted earlier by one common amount.
    	long lTimeAdjust = wpRemoved.getDuration() + wpRemoved.getTimeDelay();
    	setStopTime( getStopTime() - lTimeAdjust );
    	// When the first page goes, the new first page's start becomes the shift, so it ends up
    	// starting at 0. Example: a page that started at 1200 moves to 0, and every later page
    	// moves back 1200.
    	if( index == 0 ) { // The first page was removed
    		if( internalGetWebPages().isEmpty() ) return; // nothing left to adjust
    		// Have to adjust all times
    		lTimeAdjust	= ((Timeable) internalGetWebPages().get(0)).getStartTime();
    	}
    	else if( index >= internalGetWebPages().size() ) { // The last page was removed
    		return; // nothing left to adjust
    	}
    	else {	// A page in-between was removed
    		// Compute the time gap left by the removed page
            Timeable tPrevious = (Timeable) internalGetWebPages().get(index - 1);
            Timeable tNext		 = (Timeable) internalGetWebPages().get(index);
            // A removal in the middle closes the gap between the neighbours. Example: the previous
            // page stops at 5000 and the next starts at 7500, so every following page moves back
            // 2500 and the next page starts at 5000.
            lTimeAdjust = tNext.getStartTime() - tPrevious.getStopTime();
    	}

    	for( int i=index; i < internalGetWebPages().size(); i++ ) {
    	    Timeable tNext = (Timeable) internalGetWebPages().get(i);
    		tNext.setStartTime( tNext.getStartTime() - lTimeAdjust );
    	    tNext.setStopTime( tNext.getStopTime() - lTimeAdjust );
    	}
    }

    /**
     * Adds a new <code>iComposite</code> object to the testcase in a specified array position.
     * Although the <code>iComposite</code> must be a <code>WebPage</code>, this method is used
     * to insert new webpages in their correct position within the testcase.
     * @param icomp	The <code>WebPage</code> to add.
     * @param pos	The new array position for the added <code>WebPage</code>.
     * @exception ClassCastException	The <code>iComposite</code> is not a <code>WebPage</code>.
     * @see com.aldelix.trainer.model.HTTPTestCase#add(WebPage)
     * @see com.aldelix.net.WebPage
     */
    public void
    add(iComposite icomp, int pos)
    {
    	this._filtered_pages_snapshot = null;
		synchronized( internalGetModificationLock() ) {
			((WebPage)icomp).setModificationLock(getModificationLock(), this._exclusively_modified_by);
    		internalGetWebPages().add(pos, (WebPage) icomp);
		}
    	adjustTimeForInsertion(pos);
    	notify(new ElementEvent(this));
        notifyListeners( new CompositeEvent(this, icomp, 1) );
    }

    /**
     * Removes a <code>WebPage</code> from the testcase.
     * Adjusts the times for the removed page and its elements.
     * Notifies listeners of the modification.
     * @param icomp The <code>WebPage</code> to remove.
     */
    public void
    remove(iComposite icomp)
    {
    	this._filtered_pages_snapshot = null;
    	WebPage wp = null;
    	int pos = -1;
		synchronized( internalGetModificationLock() ) {
			// The search runs over the filtered list, so a page already hidden by hostname
			// filtering is not found and nothing is changed.
			pos = internalGetWebPages().indexOf(icomp);
			if( pos >= 0 )
				wp = doRemoveByIndex(pos);
		}
    	// Time adjustment and events happen only when the page was found.
    	if( pos >= 0 && wp != null )
    		postRemove( pos, wp );
    }

    /**
     * Removes the <code>WebPage</code> object at the specified array index.
     * Adjusts the times for the removed page and its elements.
     * Notifies listeners of the modification.
     * @param pos Array index location of page for removal
     */
    public void
    remove(int pos)
    {
    	// pos is an index into the hostname-filtered list, the same indexes that getPage uses.
    	this._filtered_pages_snapshot = null;
    	WebPage wp = null;
		synchronized( internalGetModificationLock() ) {
			wp = doRemoveByIndex(pos);
		}
    	postRemove( pos, wp );
    }

    /**
     * Both callers hold the modification lock. pos is an index into the hostname-filtered list.
     */
    private WebPage doRemoveByIndex(int pos) {
    	
    	this._filtered_pages_snapshot = null;
    	
    	// A page with at least one transaction, none of them first-party, stays in the unfiltered
    	// list and is only flagged as filtered by hostname. It leaves the filtered view but its
    	// traffic is kept. A page with no transactions at all, or with any first-party
    	// transaction, is taken out of the list.
    	WebPage wp = internalGetWebPages().get(pos);
		// If there are no 1st party transactions left in the page after we would
		// have removed it, we actually flag it as filtered by hostname
		if (wp.getTransactions(true).size() == 0
				&& wp.getTransactions(false).size() > 0) {
			wp.setFilteredByHostname(true);
		}
		else { // remove it for realz
			internalGetWebPages().remove(pos);
		}
			
    	return wp;
    }
    
    /**
     * This runs after the lock is released, so the time adjustment and the listener callbacks
     * never execute while it is held.
     */
    private void postRemove(int pos, WebPage wp) {
    	adjustTimeForRemoval(pos, wp);
    	setChanged();
    	notifyListeners( new CompositeEvent(this, wp, 2) );
    	notify(new ElementEvent(this));
    }
    
    /* (non-Javadoc)
	 * @see com.aldelix.model.iComposite#getChildren()
	 */
    public Enumeration<WebPage>
    getChildren()
    {
        return internalGetWebPages().elements();
    }

    /* (non-Javadoc)
	 * @see com.aldelix.model.iComposite#childAt(int)
	 */
    public iComposite
    childAt(int nIndex)
    {
		return (iComposite) internalGetWebPages().get(nIndex);
    }

    /* (non-Javadoc)
	 * @see com.aldelix.model.iComposite#indexOf(com.aldelix.model.iComposite)
	 */
	@Override
	public int indexOf(iComposite obj) {
		return internalGetWebPages().indexOf(obj);
	}
    
    /**
     * Returns an estimate of the extra testcase run time taking into account the
     * think times, caching of HTML and resources, and if more than one connection is used.
     * This is used by the GUI to estimate the duration of a loop: the more connections
     * used the less the time, the more cached elements then the less the time since they
     * are loaded once and not all the time
     * @param htmlPer The percentage of HTML pages that are cached.
     * @param resPer The percentage of resources that are cached.
     * @param ttg The think time strategy that will be used.
     * @return An estimate of the extra amount of loop time.
     */
    public long
    estimateDuration( double htmlPer, double resPer, ThinkTimeGenerator ttg )
    {
    	// add the think times to complete the testcase
		int numpages = internalGetWebPages().size();
		// An empty testcase gives 0; otherwise the per-page estimates are summed.
		if( numpages < 1 ) return 0l;
		
		long duration = 0l;
        for( int np=0; np < numpages; np++ ) {
            WebPage wp = internalGetWebPages().get(np);
            duration += wp.estimateDuration( htmlPer, resPer, ttg );
        }
        return duration;
    }
    
    /**
     * This returns the total number of data sets for all pages plus one for the testcase itself.
     * @return Total number of data sets
     */
    public int
    getNumberStats()
    {
    	int total = 0;
    	
    	for(WebPage wp: internalGetWebPages()) {
    		total += wp.getNumberStats();
    	}
    	
    	// One extra data set counts the testcase itself; for example, three pages with 4 sets each
    	// give 13.
    	return total + 1;	// the testcase itself
    }
    
    /**
     * Makes sure the recorded test IDs for the testcase are unique. 
     */
    public void
    prepareForTest()
    {
    	// Only pages that pass the hostname filter are visited.
    	int page_count = internalGetWebPages().size();
        for(int i=0; i < page_count; i++) {
        	WebPage wp = internalGetWebPages().get(i);
    		for(int j=0; j < wp.getCompositeSize(); j++) {
    			HttpTransaction txn = (HttpTransaction)((CompositeWrapper)wp.childAt(j)).getWrappedObject();
    			// Only transactions still at 0 get an ID, so IDs already assigned survive repeated
    			// calls.
    			if(txn.getTestId() == 0) {
    				txn.setTestId(getNextTestId());
    			}
    		}
        }    	
    }
    
    /**
     * @return Duration string.
     */ 
    public String
    getDurationString()
    {
    	return DateUtil.toDurationString( getDuration(), 0 );
    }

    public long
    getSize()
    {
        long size = 0;
        for(WebPage wp: internalGetWebPages()) {
        	size += wp.getTotalSize();
        }
        return size;
    }
    
    public boolean
    isKeepUserStateAfterLoop()
    {
    	return _keep_user_state;
    }

    public boolean
    isKeepUserStateAfterTestcase()
    {
    	return _keep_user_state_after_bc_completion;
    }

    public void
    setKeepUserStateAfterLoop( boolean bKeepUserState )
    {
    	this._keep_user_state = bKeepUserState;
    }

    public void
    setKeepUserStateAfterTestcase( boolean bKeepUserState )
    {
    	this._keep_user_state_after_bc_completion = bKeepUserState;
    }

    public boolean
    isOverrideRestartPage()
    {
    	return _override_restart_page;
    }

    public void
    setOverrideRestartPage( boolean val )
    {
    	_override_restart_page = val;
    }

    public int
    getRestartPageIndex()
    {
    	// The stored index is the authority. When the remembered page no longer sits at that
    	// index, the page at the index replaces it. If getPage throws, the remembered page's
    	// current position is returned instead, and -1 means there is none.
    	try {
    		if( _restart_page_index != indexOf( _restart_page )) {
    			_restart_page = _restart_page_index >= 0 ? getPage( _restart_page_index ) : null;
    		}
    	}
    	catch(Throwable t) {
    		return indexOf( _restart_page );
    	}
    	return indexOf( _restart_page );
    }
    
    public void
    setRestartPageIndex( int val )
    {
    	// A negative index clears the page. Otherwise the page at that visible index is remembered
    	// alongside the index.
    	_restart_page_index = val;
    	if( _restart_page_index >= 0 ) 
    		_restart_page = getPage( val );
    	else
    		_restart_page = null;
    }
    
    public int
    getRuntoPageIndex()
    {
    	// The same rules as getRestartPageIndex apply, here for the run-to page.
    	try {
    		if( _runto_page_index != indexOf( _runto_page )) {
    			_runto_page = _runto_page_index >= 0 ? getPage( _runto_page_index ) : null;
    		}
    	}
    	catch(Throwable t) {
    		return indexOf( _runto_page );
    	}
    	return indexOf( _runto_page );
    }

    public void
    setRuntoPageIndex( int val )
    {
    	_runto_page_index = val;
    	if( _runto_page_index >= 0 )
    		_runto_page = getPage( val );
    	else
    		_runto_page = null;
    }

    public boolean
    isOverrideRuntoPage()
    {
    	return _override_runto_page;
    }

    public void
    setOverrideRuntoPage( boolean val )
    {
    	_override_runto_page = val;
    }

    /**
     * Returns the title for the <code>HttpTransaction</code>. If a title has not been derived
     * yet for a transaction, this method will call the <code>renumberTitles</code> method
     * to generate the titles for the testcase.
     * @param txn the <code>HttpTransaction</code> for which a title is needed.
     * @return the derived title for the testcase.
     */
	public String
	getTitle( HttpTransaction txn )
	{
		if( txn == null ) return TextFactory.getText("HTTPTestCase.no_txn");
		String title = txn.getTitle();
		if( title != null ) return title;
		// This derives the titles of the whole testcase in one pass, not just this transaction's,
		// so numbering stays consistent. Later calls find the title already set.
		renumberTitles(); // derive the titles shown in the GUI
		return txn.getTitle();
	}
	
	public String
	getTitle( WebPage wp )
	{
		String title = wp.getUserDefinedTitle();
		if( title != null ) return title;
		// A title set by the user wins. Otherwise the page takes the title of its page
		// transaction.
		return getTitle( wp.getTransaction( wp.findPageTransaction() ));
	}
	
	/**
	 * This method processes all top-level and intercepted transactions in order to automatically
	 * derive a title that will then get displayed in the GUI. See comments to the
	 * <code>Recorder.renumberTitle</code> method for more details.
	 * Modifications to the titles can be made by the user, so the titles get stored in the data
	 * model as well.
	 */
	private void
	renumberTitles()
	{
		@SuppressWarnings("unused")
		class Renumberer extends TestCaseEnumerationAdapter
		{
			@Override
			public void
			webPage( WebPage wp, int index )
			{
				// This is remembered so that transaction() can tell the page's own transaction
				// apart from the others.
				_current_page_transaction = wp.getTransaction( wp.findPageTransaction() );
			}
			
			@Override
			public void
			transaction( HttpTransaction txn, int index )
			{
				boolean is_page_transaction = txn == _current_page_transaction;
				String org_title = txn.extractTitle( is_page_transaction );
				// _titles is shared across the whole enumeration, so renumberTitle sees every
				// title handed out so far in this pass.
				String new_title = Recorder.renumberTitle( txn, org_title, _titles );
				txn.setTitle( new_title );
				examineInterceptedTransactions( new_title, is_page_transaction, txn );
			}
			
			private void
			examineInterceptedTransactions( String title, boolean is_page_txn, HttpTransaction txn )
			{
				@SuppressWarnings("unchecked")
				List<HttpTransaction> itxns = txn.getInterceptedTransactions();
				if( itxns == null || itxns.isEmpty() ) return;
				
				List<HttpTransaction> subtxns = null; // the subset of intercepted transactions to process
				// A page transaction gives its title to the last intercepted transaction; any
				// other transaction gives it to the first. The rest are titled recursively as
				// non-page transactions, since none of them is the current page transaction.
				if( is_page_txn ) {
					// If we are dealing with the page we assign the title to the last transaction
					int last_index = itxns.size() - 1;
					itxns.get( last_index ).setTitle( title );
					subtxns = itxns.subList( 0, last_index ); // all but the last transaction to process...
				}
				else { // otherwise the first transaction gets the title
					itxns.get( 0 ).setTitle( title );
					subtxns = itxns.subList( 1, itxns.size() ); // all but the first transaction to process...
				}
				for( HttpTransaction tx : subtxns ) {
					// transaction() does not use the index, so -1 is passed.
					transaction( tx, -1 );
				}
			}
				
			HashMap _titles = new HashMap();
			HttpTransaction _current_page_transaction;
		}
		
		new TestCaseEnumerator( this, new Renumberer() ).enumerate();
	}
    
    /**
     * Returns a clone of the <code>HTTPTestCase</code> object.
     * This clone is a shallow clone and it creates and clones only the webpage vector.
     * @return The cloned <code>Object</code>
     * @exception CloneNotSupportedException The object is not cloneable
     * @see com.aldelix.trainer.model.TestCase#clone()
     */
    public Object
    clone()
    	throws CloneNotSupportedException
    {
    	// Replays, listeners, the lock and the repository item id are not carried over. The copy starts with no replays
    	// and no listeners, and it creates its own lock on first use. Pages come from the
    	// unfiltered list, so hidden pages are copied too.
    	HTTPTestCase httptc = (HTTPTestCase) super.clone();
    	httptc._replays = null;
    	httptc._filtered_pages_snapshot = null;
        httptc._web_pages = new ArrayList();
        httptc._vecFastListeners = new FastVector();
    	httptc._modification_lock = null;
    	httptc._repository_item_id = null;
        try
        {
            httptc._strName = _strName;
            for(WebPage wp: internalGetUnfilteredWebPages()) {
            	httptc._web_pages.add( (WebPage) wp.clone() );
            }
            return httptc;
        }
        catch( CloneNotSupportedException cse )
        {
            System.err.println( cse );
            // A failed page clone yields null rather than an exception.
            return null;
        }
    }

    /**
     * Returns a deep clone of the <code>HTTPTestCase</code> object.
     * This clone method creates and clones the webpage vector, creates new empty transaction
     * vectors, and clones the entire set of transactions for each WebPage.
     * @return The cloned <code>Object</code>
     * @exception CloneNotSupportedException The object is not cloneable.
     */
    public Object
    deepClone()
    	throws CloneNotSupportedException
    {
    	// This makes the same resets as clone(). The difference is that every page, hidden ones
    	// included, is deep-cloned.
    	HTTPTestCase httptc = (HTTPTestCase) super.clone();
    	httptc._replays = null;
    	httptc._filtered_pages_snapshot = null;
        httptc._vecFastListeners = new FastVector();
    	httptc._modification_lock = null;
    	httptc._repository_item_id = null;
        try
        {
        	httptc._web_pages = new ArrayList();
            for(WebPage wp: internalGetUnfilteredWebPages()) {
            	httptc._web_pages.add( (WebPage) wp.deepClone() );
            }
            return httptc;
        }
        catch( CloneNotSupportedException cse )
        {
        	Debug.log.out("HTTPTestCase.deepClone()", cse);
            return null;
        }        
    }

    /**
     * Notifies each of the listeners that an event occurred with the
     * designated event descriptor.
     * @param evt the object describing the event that occurred
     */
    protected void
    notifyListeners( CompositeEvent evt )
    {
    	if( _vecFastListeners == null ) return;
	    int nsize = _vecFastListeners.size();
	
	    for( int i = 0; i < nsize; i++ )
	    {
	        iCompositeListener list = (iCompositeListener) _vecFastListeners.elementAt( i );
	
	        // A listener that throws is logged, and the remaining listeners are still called.
	        try {
	        	list.compositeEventOccurred( evt );
	        }
	        catch( Exception e ) {
	        	Debug.log.out("Exception thrown from a listener - ", e);
	        }
	    }
    }

    /**
     * Adds a listener for this object's events.
     * @param listener the listener to add
     */
    public void
    addCompositeListener(iCompositeListener listener)
    {
    	if( _vecFastListeners == null )
    		_vecFastListeners = new FastVector();
    	_vecFastListeners.addElement( listener );
    }

    /**
     * Removes a listener for this object's events.
     * @param listener the listener to remove
     */
    public void
    removeCompositeListener(iCompositeListener listener)
    {
    	if( _vecFastListeners == null )
    		_vecFastListeners = new FastVector();
    	_vecFastListeners.removeElement( listener );
    }

    /**
     * Customized read method that restores the transient listener vector
     * after deserialization.
     * @param s The <code>ObjectInputStream</code> to read the testcase from
     */
    private void
    readObject(ObjectInputStream s)
    	throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        // Only the listener vector is rebuilt here. The snapshot, lock and dynamic content flag
        // are transient; they come back null and are rebuilt lazily. The monitored thread is also
        // null, so no warnings are logged until monitorThreadAccess runs again.
        _vecFastListeners = new FastVector();
    }
    
    private void
    writeObject(ObjectOutputStream s)
    	throws IOException
    {
        RepositorySaveContext.writeObject(this, s);
    }

    public boolean
    usesSSL()
    {
    	Enumeration<WebPage> pages = getChildren();
    	while( pages.hasMoreElements() ) {
    		WebPage wp = pages.nextElement();
    		Enumeration transactions = wp.getChildren();
        	while( transactions.hasMoreElements() ) {
        		CompositeWrapper cw = (CompositeWrapper) transactions.nextElement();
        		HttpTransaction txn = (HttpTransaction) cw.getWrappedObject();
        		// This returns true as soon as any transaction on a visible page is secure.
        		if( txn.isSecure() ) return true;
        	}
    	}
    	return false;
    }
    
    /**
     * Returns a live ArrayList of testcase replays.
     * @return The ArrayList with the data
     */
    public ArrayList
    getReplays()
    {
    	// This may be null when no replay has been added. It may also hold bare HTTPTestCase
    	// entries until one of the lookup methods has run.
    	return _replays;	
    }
    
    /**
     * Returns the number of testcase replays that are available for this testcase.
     * @return The number of testcase replays
     */
    public int
    getNumberReplays()
    {
    	// return zero if no replays available
    	if( _replays == null ) return 0;
    	// return number if they are available
    	return _replays.size();
    }
    
    /**
     * Returns a testcase replay based on a t-case replay index.
     * @param index the index of the replay
     * @return The corresponding testcase replay
     * @exception IllegalArgumentException the specified index does not correspond to an existing testcase replay.
     */
    public HTTPTestCase
    getReplayTestcase( int index )
    {
    	// Every lookup first wraps bare HTTPTestCase entries in HTTPTestCaseReplay, so the casts
    	// below hold, and it guarantees that _replays is non-null.
    	cleanupReplayList();
    	if( _replays == null || index < 0 || index >= _replays.size() )
    		throw new IllegalArgumentException("Replay " + index + " does not exist for this testcase.");
    	
    	return ((HTTPTestCaseReplay) _replays.get( index )).getTestcase();
    }
    
    /**
     * Returns a testcase replay based on a t-case name.
     * @param name the name of the replay
     * @return The corresponding testcase replay
     */
    public HTTPTestCase
    getReplayTestcase( String name )
    {
    	cleanupReplayList();
    	for( int index=0; index < _replays.size(); index++ ) {
    		HTTPTestCase htc = ((HTTPTestCaseReplay) _replays.get( index )).getTestcase();
    		if( htc.getName().equals( name )) return htc;
    	}
    	return null;
    }
    
    /**
     * Returns the replay based on a <code>HTTPTestcaseReplay</code> index.
     * @param index the index of the replay
     * @return the requested replay
     * @exception IllegalArgumentException the specified index does not correspond to an existing testcase replay.
     */
    public HTTPTestCaseReplay
    getReplay( int index )
    {
    	cleanupReplayList();
    	if( _replays == null || index < 0 || index >= _replays.size() )
    		throw new IllegalArgumentException("Replay " + index + " does not exist for this testcase.");
    	
    	return (HTTPTestCaseReplay) _replays.get( index );
    }
    
    /**
     * Returns the replay based on a <code>HTTPTestcaseReplay</code> name.
     * @param name the name of the replay
     * @return the requested replay
     */
    public HTTPTestCaseReplay
    getReplay( String name )
    {
    	cleanupReplayList();
    	for( int index=0; index < _replays.size(); index++ ) {
    		HTTPTestCaseReplay replay = (HTTPTestCaseReplay) _replays.get( index );
    		if( replay.getTestcase().getName().equals( name )) return replay;
    	}
    	return null;
    }
    
    /**
     * Returns the replay for the ctestcase.
     * @param htc The testcase for which the replay is needed
     * @return the requested replay
     */
    public HTTPTestCaseReplay
    getReplay(HTTPTestCase htc)
    {
    	cleanupReplayList();
    	for( int index=0; index < _replays.size(); index++ ) {
    		HTTPTestCaseReplay replay = (HTTPTestCaseReplay) _replays.get( index );
    		if( replay.getTestcase() == htc) return replay;
    	}
    	return null;
    }
    
    /**
     * Checks whether a replay by the specified name exists for the testcase.
     * @param name Name of the replay
     * @return <code>true</code> if there is one
     */
    public boolean
    replayExists( String name )
    {
    	if( getReplayTestcase(name) == null )
    		return false;
    	
    	return true;
    }
    
    /**
     * Adds a new testcase replay.
     * @param htc new <code>HTTPTestCase</code> to add
     * @return The <code>HTTPTestCaseReplay</code> interface.
     */
    public HTTPTestCaseReplay
    addReplay( HTTPTestCase htc )
    {
    	// create replay list if none available
    	if( _replays == null) 
    		_replays = new ArrayList();

    	// create testcase replay
    	HTTPTestCaseReplay replay = new HTTPTestCaseReplay( htc, this );
    	
    	// add replay
    	_replays.add( replay );

    	return replay;
    }
    
    /**
     * In the past the replay array was populated with the replay testcase directly.
     * The new version will contain the HTTPTestcaseReplay object instead.
     * This method goes through the existing list and replaces the HTTPTestcases with
     * new instances of HTTPTestcaseReplay objects.
     */
    private void cleanupReplayList()
    {
    	// A missing list becomes an empty one, so the lookups after this call can use _replays
    	// without a null check.
    	if( this._replays == null ) {
    		_replays = new ArrayList();
    		return;
    	}
    	
    	for( int index=0; index < _replays.size(); index++ ) {
    		Object obj = _replays.get( index );
    		// Entries are replaced in place, so replay indexes do not change.
    		if( obj instanceof HTTPTestCase ) {
    			HTTPTestCaseReplay replay = new HTTPTestCaseReplay( (HTTPTestCase) obj, this );
    			_replays.set(index, replay);
    		}
    	}
    }
    
    /**
     * Returns the page duration threshold.
     * @return The threshold value
     */
    public PageDurationGoal
    getDefaultPageDurationGoal()
    {
        return _page_duration_goal;
    }

    /** ITestcase: a page's goal, else the testcase's goal. */
    public PageDurationGoal getDurationGoal(Object target)
    {
        return target instanceof WebPage ? getPageDurationGoal((WebPage) target) : getDefaultPageDurationGoal();
    }

    public PageDurationGoal getDefaultDurationGoal()
    {
        return getDefaultPageDurationGoal();
    }

    public PageDurationGoal
    getPageDurationGoal(WebPage wp)
    {
    	// A goal set on the page overrides the testcase's goal. The testcase goal is created only
    	// when it is null, from the system threshold times 1000; for example, a threshold of 8
    	// gives 8000.
    	PageDurationGoal pdg = wp.getPerformanceGoal();
    	if (pdg != null) {
    		return pdg;
    	}
    	if( this._page_duration_goal == null) {
    		this._page_duration_goal = new PageDurationGoal(SystemProperties.getInstance().getUCDurationThreshold() * 1000);
    	}
    	return this._page_duration_goal;
    }
    
    /**
     * Sets the page duration threshold.
     * @param pdg the threshold
     */
    public void
    setPageDurationGoal(PageDurationGoal pdg)
    {
        _page_duration_goal = pdg;
    }
    
    /**
     * Returns the transaction duration goal for this testcase.
     * @return the TransactionDurationGoal currently assigned to this testcase
     */
    public TransactionDurationGoal
    getDefaultTransactionDurationGoal()
    {
        return _txn_duration_goal;
    }
    
    public TransactionDurationGoal
    getTransactionDurationGoal(HttpTransaction txn)
    {
    	// The transaction's own goal wins, and a null testcase goal is replaced by a
    	// NoTransactionDurationGoal.
    	TransactionDurationGoal tdg = txn.getPerformanceGoal();
    	if (tdg != null) {
    		return tdg;
    	}
    	if( this._txn_duration_goal== null) {
    		this._txn_duration_goal = new NoTransactionDurationGoal();
    	}
    	return this._txn_duration_goal;
    }
    
    /**
     * Sets the transaction duration goal for this testcase.
     * @param tdg the new transaction duration goal
     */
    public void
    setTransactionDurationGoal(TransactionDurationGoal tdg)
    {
        _txn_duration_goal = tdg;
    }

    /**
     * Sets the tag to indicate that the testcase has been configured.
     * @param configured	<code>true</code> if configured, <code>false</code> otherwise.
     */
    public void
    setConfigured( boolean configured)
    {
    	this._configured = configured;
    }
    
    /**
     * Tells whether this testcase has been configured in order to create testcase replays by
     * editing for example Identities. 
     * @return	<code>true</code> if configured, <code>false</code> otherwise.
     */
    public boolean
    isConfigured()
    {
    	return _configured;
    }

    /**
     * Sets up the upper limit of loop iterations for this testcase.
     * If the limit is '0' then the number of loops will be unlimited.
     * @param limit The number of iterations
     */
    public void
    setLoopIterationLimit(int limit)
    {
        // 0 equals NO_LOOP_ITERATION_LIMIT and means unlimited. Only negative values are rejected.
        if( limit < 0 )
        	throw new IllegalArgumentException("Invalid limit " + limit);
    	this._loop_iteration_limit = limit;
    }
    
    /**
     * Returns the upper limit of loop iterations for the testcase.
     * If the limit is '0' then the number of loops will be unlimited.
     */
    public int
    getLoopIterationLimit()
    {
    	return this._loop_iteration_limit;
    }
    
    /**
     * Returns a unique test ID to be used for a new transaction.
     */
    public int
    getNextTestId()
    {
    	// This is a pre-increment, so the first ID is 1 and 0 stays free to mean "not assigned",
    	// which prepareForTest relies on. The counter is serialized with the testcase and is not
    	// reset here.
    	return ++this._nextTestId; 
    }
    
    public WebPage
    getPage( int page_index )
    {
    	return (WebPage) childAt(page_index);
    }
    
    public int
    findContainingPageIndex( HttpTransaction txn )
    {
    	int pindex = 0;
        for(WebPage wp: internalGetWebPages()) {
    		Enumeration txeum = wp.getChildren();
    		while( txeum.hasMoreElements() ) {
    			HttpTransaction stored_txn = (HttpTransaction) ((CompositeWrapper) txeum.nextElement()).getWrappedObject();
    			// Transactions are compared by reference, so only the same object matches. The
    			// result is -1 when the transaction is on no visible page.
    			if( stored_txn == txn ) return pindex;
    		}
    		pindex++;
        }
    	return -1;
    }
    
    /**
     * Finds a transaction based on its unique test ID.
     * @param test_id unique test ID to find
     * @return the matching transaction, or null if none found
     */
    public HttpTransaction
    findTransactionByTestId( int test_id )
    {
    	Enumeration<WebPage> enum_pages = getChildren();
    	while( enum_pages.hasMoreElements() ) {
    		WebPage wp = enum_pages.nextElement();
    		int tindex = wp.findTransactionIndexByTestId( test_id );
    		// The first match in page order is returned.
    		if( tindex >= 0 ) return wp.getTransaction( tindex );
    	}
    	return null;
    }
    
    /**
     * This method imports all the transactions from one testcase to another.
     * The transaction vector of the testcase will be replaced with the one from the original testcase.
     * This will get rid of any filtering.
     * It should be used with care!
     */
    public void
    importTransactions( HTTPTestCase htc )
    {
    	// The list object itself is shared, not copied. Afterwards both testcases hold the same
    	// page list, so structural changes made through either one show in both.
    	this._web_pages = htc.internalGetUnfilteredWebPages(); // replace this testcase's vector
    	this._filtered_pages_snapshot = null;
    }
    
    /**
     * Returns the number of connections per host to use for this testcase.
     * If this is not explicitly set by calling <code>SetNumberConnectionsPerHost</code> then this method
     * will determine the value by parsing the User Agent header of the first transaction in the testcase.
     * The User Agent header should be the same for any subsequent transaction as well. 
     * @return the number of connections to use.
     */
    public int
    getNumberConnectionsPerHost()
    {
    	// 0 means "not set", since setNumberConnectionsPerHost rejects values below 1. The first
    	// call analyzes and caches the result, including the default 2 if the testcase is still
    	// empty at that point.
    	if( this._number_connections_per_host == 0 ) {
    		this._number_connections_per_host = analyzeNumberConnections();
    	}
    	return this._number_connections_per_host;
    }
    
    private int
    analyzeNumberConnections()
    {
    	String browser = null;
    	try {
    		// This uses the User-Agent of the first transaction on the first visible page. An
    		// empty testcase raises IndexOutOfBoundsException, which is treated like a missing
    		// header.
    		browser = getPage(0).getTransaction(0).getRequest().getHeaders().getHeaderValueByID( HeaderID.USER_AGENT );
    	}
    	catch( IndexOutOfBoundsException ioobe ) {
    		/* happens if there are no transactions */
    	}
    	if( browser == null ) {
    		return 2; // default if no User-Agent header in first txn
    	}
    	Properties connMap = getBrowserConnectionMap();
    	if( connMap == null ) {
    		return 2; // default if the map could not be loaded
    	}
    	Enumeration<?> names = connMap.propertyNames();
    	while( names.hasMoreElements() ) {
    		String name = (String) names.nextElement();
    		// Each property name is matched as a substring of the User-Agent. Example: with a name
    		// "Foo" mapped to 6, a User-Agent containing "Foo/3.0" gives 6. If several names
    		// match, which one is used depends on the Properties enumeration order, which is not
    		// specified. A non-numeric value makes parseInt throw NumberFormatException.
    		if( browser.contains( name )) {
    			return Integer.parseInt( connMap.getProperty( name ));
    		}
    	}
    	return 2; // default if no match found in map
    }
    
    public void
    setUseSNI( boolean use_sni )
    {
    	_use_sni = use_sni;
    }
    
    public boolean
    getUseSNI()
    {
    	return _use_sni;
    }
    
    private static synchronized Properties
    getBrowserConnectionMap()
    {
    	// The map is loaded once per JVM under the class lock. If loading fails, the field stays
    	// null and the next call tries again. The map is stored only after load() completes, so a
    	// partly read file is never cached.
    	if( BROWSER_CONNECTION_MAP == null ) {
    		File connFile = new File( SystemProperties.getConfigFile("DefaultBrowserConnections.properties"));
    		try {
    			FileInputStream fis = new FileInputStream( connFile );
    			try {
    				Properties map = new Properties();
    				map.load( new BufferedInputStream( fis ));
    				BROWSER_CONNECTION_MAP = map;
    			}
    			finally {
    				fis.close();
    			}
    		}
    		catch( IOException ioe) {
    			Debug.log.out("HTTPTestCase.analyzeNumberConnections()", ioe);
    		}
    	}
    	return BROWSER_CONNECTION_MAP;
    }
    
    public Identity
    getIdentity( String role )
    {
    	if( this._identities == null) return null;
    	Identity identity = this._identities.get( role );
    	// if we don't find an identity we try to fall back to whatever identity
    	// was assigned without a specified role
    	if (identity == null && role != null) {
    		// This relies on HashMap accepting a null key.
    		identity = this._identities.get(null);
    	}
    	return identity;
    }
    
    public void
    setIdentity( String role, Identity identity)
    {
    	if( this._identities == null) {
    		// Removing from a map that does not exist is a no-op, so the map is created only when
    		// there is something to store.
    		if( identity == null ) return; // do nothing in this case
    		this._identities = new HashMap( 5 );
    	}
    	if( identity != null )
    		this._identities.put( role, identity );
    	else
    		this._identities.remove( role );
    }

    public Map<String,Identity>
    getIdentities()
    {
    	// An empty read-only map is returned instead of null.
    	if( this._identities == null) {
    		return Collections.emptyMap();
    	}
    	// This is a read-only view of the live map, so later setIdentity calls show through it.
    	return Collections.unmodifiableMap( this._identities );
    }
    
    public int
    getNumberIdentities()
    {
    	if( this._identities == null ) return 0;
    	return this._identities.size();
    }

    public boolean
    useSpeculativeAuthentication()
    {
    	return this._use_speculative_authentication;
    }
    
    public void
    setSpeculativeAuthentication( boolean val )
    {
    	this._use_speculative_authentication = val;
    }

    public boolean
    useIdentitiesForProxies()
    {
    	return this._use_identities_for_proxy;
    }
    
    public void
    setUseIdentitiesForProxy( boolean val )
    {
    	this._use_identities_for_proxy = val;
    }
    
    public void
    setNumberConnectionsPerHost( int number )
    {
    	if( number <= 0 )
    		throw new IllegalArgumentException("Must allow at least one connection per host: " + number);
    	
    	this._number_connections_per_host = number;
    }
    
    public boolean
    getDynamicContentSupport()
    {
    	/*
    	 * lazy init & analysis
    	 */
    	if( this._dynamic_content_support == null ) {
    		// Null means not scanned yet. The field is transient, so a deserialized testcase scans
    		// again on the first call.
    		scanForDynamicContent();
    	}
    	
    	return this._dynamic_content_support;	
    }

    public void
    setDynamicContentSupport( boolean val )
    {
    	this._dynamic_content_support = val;
    	
    	if( val == false ) {
    		// Turning support off clears sequences from every transaction, hidden ones included,
    		// and drops identities with dynamic content. Turning it back on restores none of that.
    		obliterate();
    	}
	}
    
    /**
     * Scans for dynamic content.
     * @return Whether dynamic content was found.
     */
    public boolean
    scanForDynamicContent()
    {
    	// Only transactions that pass the hostname filter are examined. Identities are checked
    	// only if no transaction had dynamic content.
    	this._dynamic_content_support = Boolean.FALSE;
    	
    	// Examine each transaction for dynamic content
    	for( HttpTransaction txn: getTransactions() ) {
    		// The comparison by identity works because only the Boolean.TRUE and Boolean.FALSE
    		// constants are ever stored in this field.
    		if( this._dynamic_content_support == Boolean.FALSE && txn.hasDynamicContent() ) {
    			this._dynamic_content_support = Boolean.TRUE;
    		}
    		// Transactions may have a reference to a transaction obtaining its dynamic data if this is a subsequent pass.
    		// The obliterate() method takes care of removing those
    	}
    	
    	// If we are done, and we haven't found any dynamic content checking transactions, check the
    	// identities since they may have dynamic content even if no transactions have sequences referencing
    	// anything in this testcase.
    	if( this._identities != null && this._dynamic_content_support != Boolean.TRUE) {
    		for( Identity identity: this._identities.values() ) {
    			if( identity.hasDynamicContent() ) {
        			this._dynamic_content_support = Boolean.TRUE;
        			break;
    			}
    		}
    	}
    	
    	return this._dynamic_content_support;
    }

    /**
     * Clears any sequences and dynamic data identities that implicitly reference data
     * obtained from previous transactions. Used if we've marked this testcase as supporting
     * dynamic content, but it no longer does.
     */
    public void
    obliterate()
    {
    	// This runs over unfiltered transactions, so hidden third-party traffic is cleared as
    	// well.
    	for( HttpTransaction txn: getTransactions(false) ) {
    		txn.obliterate();
    	}
    	
    	if( this._identities != null ) {
			for(Iterator<Identity> iter = this._identities.values().iterator(); iter.hasNext();) {
				Identity identity = iter.next();
				if( identity.hasDynamicContent() ) {
					// Iterator.remove deletes entries during the walk without a
					// ConcurrentModificationException.
					iter.remove();
				}
			}
    	}
    }

   	/**
   	 * Returns a read-only and filtered list of page objects. Filtered means only
   	 * 1st party traffic.
   	 * @return The list
   	 * @see com.aldelix.net.WebPage
   	 */
    public List<WebPage>
    getWebPages()
    {
    	return getWebPages(true);
    }
    
    /**
     * Returns a read-only, and optionally filtered, list of page objects.
     * @param filtered Whether to include only trainer hostnames, or everything
     * @return The list
     * @see com.aldelix.net.WebPage
     */
    public List<WebPage>
    getWebPages(boolean filtered)
    {
    	// The filtered snapshot is cached until add, set, remove or filtering resets it to null.
    	// The unfiltered view is created on each call and reads through to the live page list.
    	if (filtered && this._filtered_pages_snapshot == null) {
    		this._filtered_pages_snapshot = Collections.unmodifiableList(internalGetWebPages());
    	}
    	return filtered ? this._filtered_pages_snapshot : Collections.unmodifiableList(internalGetUnfilteredWebPages());
    }

   	/**
   	 * Returns a read-only and filtered collection of all transactions in testcase.
   	 * Filtered means only 1st party traffic.
   	 */
   	public Collection<HttpTransaction>
   	getTransactions()
   	{
   		return getTransactions(true);
   	}
   	
    /**
     * Returns a read-only collection of all transactions in all webpages in this testcase.
     * Any further iteration over the collection support "for(HttpTransaction tx: HTTPTestCase) {..}"-style use.
     * @param filtered Whether to return only trainer hostnames, or everything
     * @return The collection
     */
    public Collection<HttpTransaction>
    getTransactions(boolean filtered)
    {
    	Collection<HttpTransaction> alltx = new ArrayList<HttpTransaction>();
    	
    	for( WebPage page: getWebPages(filtered) ) {
    		alltx.addAll(page.getTransactions(filtered));
    	}
    	
    	// The transactions are copied into a new list, so the returned collection does not follow
    	// later page changes.
    	return Collections.unmodifiableCollection(alltx);
    }

    /**
     * Returns a filtered list. Filtered here means only 1st party traffic appear in the list.
     * Use for internal methods that need to examine the webpages and transactions in the testcase.
     * If you want to "liase" with the filtering rules use <code>getWebPages</code> instead. 
     */
    private FilteredList<WebPage>
    internalGetWebPages()
    {
    	// A new FilteredList with a new HostnameFilter is made on every call.
    	return new FilteredList<WebPage>(internalGetUnfilteredWebPages(), new HostnameFilter());
    }

    @SuppressWarnings("unchecked")
	private List<WebPage>
    internalGetUnfilteredWebPages()
    {
    	// The list is created lazily. When only _vecFast holds pages, they are copied across once,
    	// and _web_pages is used from then on.
    	if (this._web_pages == null) {
    		this._web_pages = new ArrayList<WebPage>();
        	if (this._vecFast != null) {
        		// If we just read in a testcase stored in the older vector format
        		Enumeration<WebPage> htpge = this._vecFast.elements();
        		while (htpge.hasMoreElements()) {
        			this._web_pages.add(htpge.nextElement());
        		}
        	}
    	}
    	return this._web_pages;
    }
    
    /**
     * Returns the set of recorded hostnames of the transactions in the testcase.
     * @param filtered Whether to include only 1st party transactions, or everything
     */
    public Set<String>
    getRecordedHostnames(boolean filtered)
    {
    	Set<String> all_hosts = new HashSet<String>();
    	for (HttpTransaction txn : getTransactions(filtered)) {
    		// Duplicate hostnames collapse into one entry.
    		all_hosts.add(txn.getRequest().getRecordedHostname());
    	}
    	return all_hosts;
    }
    
    /**
     * Filters pages (and indirectly, transactions) based on wildcard matching against hostnames.
     * @param hosts Patterns to match against. Exact matches may be specified for any host, such as "www.example.com",
     * or wildcard matching where the first element is '*', such as "*.example.com"
     */
    public void
    setFilteredHostnames(Set<String> hosts)
    {
    	// These are called for their side effect. They bring the remembered restart and run-to
    	// pages in line with the stored indexes before filtering changes which pages are visible,
    	// and with that what the indexes mean.
    	getRestartPageIndex();
    	getRuntoPageIndex();
    	
    	long duration_for_future_nonfiltered_page = 0;
    	
    	List<WebPage> pages = internalGetUnfilteredWebPages();
    	// Pages are walked from last to first so that the time delay of each hidden page can be
    	// carried back to the nearest visible page before it. Example: visible A, hidden B with
    	// delay 300, hidden C with delay 200, visible D. D gets 0, the pile grows to 500, and A is
    	// gifted 500. Delay from hidden pages that come before the first visible page is dropped
    	// when the loop ends.
    	for (int count = pages.size()-1; count >= 0; count--) {
    		// Every page's gift is reset first. A gift from an earlier filtering pass therefore
    		// never survives on a page that is now hidden or has different visible neighbours.
    		pages.get(count).setGiftedTimeDelay(0);
    		
    		boolean was_filtered = pages.get(count).getFilteredByHostname();
    		
    		// The cached snapshot is dropped both before and after the page changes its filter
    		// state. Any read of getWebPages() in between therefore builds a new view instead of
    		// reusing the old one.
    		this._filtered_pages_snapshot = null;
    		pages.get(count).setFilteredHostnames(hosts);
    		this._filtered_pages_snapshot = null;
    		// A page that becomes hidden is reported to listeners as removed (type 2), and one
    		// that becomes visible as added (type 1). Pages whose state does not change fire no
    		// event.
    		if (pages.get(count).getFilteredByHostname()) { // Page is hidden/filtered
    			// Add its delay to a growing pile of delay
    			// that will next be gifted when we structurally unhide a page
    			duration_for_future_nonfiltered_page += pages.get(count).getTimeDelay();
    			// If it wasn't hidden before we fire off an event saying it's gone now
    			if (!was_filtered)
    				notifyListeners(new CompositeEvent(this, pages.get(count), 2));
    		}
    		else { // Page is showing/examined
				pages.get(count).setGiftedTimeDelay(duration_for_future_nonfiltered_page);
				duration_for_future_nonfiltered_page = 0;

    			// If it wasn't shown before
    			if (was_filtered)
       				// Fire off an event
    				notifyListeners(new CompositeEvent(this, pages.get(count), 1));
    			// If it was shown before we just leave it and don't go firing off events
    		}
    	}

    	// The index is recomputed from the remembered page within the new filtered view. If that
    	// page is now hidden, indexOf gives -1 and the page is cleared.
    	setRestartPageIndex(indexOf(this._restart_page));
    	setRuntoPageIndex(indexOf(this._runto_page));
    }
    
    public Object
    internalGetModificationLock()
    {
    	// Every structural change goes through here. A change from a thread other than the
    	// monitored one is therefore logged before the lock is returned.
    	checkConcurrentModification();
    	return getModificationLock();
    }
    
    public Object
    getModificationLock()
    {
    	// The lock is created lazily because the field is transient and clone() nulls it, so a
    	// clone never shares its original's lock.
    	if (this._modification_lock == null) {
    		this._modification_lock = new Object();
    	}
    	return this._modification_lock;
    }
    
	public void
	monitorThreadAccess(Thread thread)
	{
		// This is applied to every page, hidden ones included, so all pages check against the same
		// thread.
		this._exclusively_modified_by  = thread;
		
		List<WebPage> pages = getWebPages(false);
		for (WebPage page: pages) {
			page.monitorThreadAccess(thread);
		}
	}

	public void
	checkConcurrentModification()
	{
		// Only warn once, since this can happen frequently
		if (!_has_warned_about_modification_once && this._exclusively_modified_by != null && Thread.currentThread() != this._exclusively_modified_by) {
			// The flag is static, so only the first such modification in the whole JVM is logged,
			// across all testcases. The stack trace of the new Exception shows where it came from.
			_has_warned_about_modification_once = true;
			Debug.log.out("Unexpected modification from: " + Thread.currentThread() + " - ", new Exception());
		}
	}

	/**
	 * The id under which the repository's item storage knows this object as a referrer; created
	 * on first use and saved with the object.
	 */
	public RepositoryItemID getId()
	{
		if (_repository_item_id == null)
			_repository_item_id = new UuidItemId();
		return _repository_item_id;
	}

	private RepositoryItemID _repository_item_id;

	/**
	 * @return when a virtual user stops repeating the testcase's loop; testcases saved before
	 * conditions existed loop for the test duration.
	 */
	public LoopExitCondition getLoopExitCondition()
	{
		if (_loop_exit_condition == null)
			return LoopForTestDurationCondition.INSTANCE;
		return _loop_exit_condition;
	}

	public void setLoopExitCondition(LoopExitCondition condition)
	{
		_loop_exit_condition = condition;
	}
}
