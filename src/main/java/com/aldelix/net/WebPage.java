package com.aldelix.net;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.trainer.model.HostnameFilter;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.FilteredList;
import com.aldelix.util.Timeable;
import com.aldelix.util.iCloneable;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalTarget;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The WebPage is a basic container object for aggregating a collection of
 * {@link HttpTransaction} objects.
 * <p/>
 * It implements the {@code iComposite} interface often found in container
 * classes.
 */
public class WebPage extends Timeable implements Serializable, iCloneable, iComposite, PerformanceGoalTarget, com.dalvinia.trainer.playback.ITestcaseStep {

    /**
     * Construct a {@code WebPage} for the specified {@link HttpTransaction}.
     * <p/>
     * This is the only way to construct a {@code WebPage}.
     * 
     * @param http_transaction
     *            {@code HttpTransaction} to wrap.
     */
    public WebPage(HttpTransaction http_transaction) {
        setStartTime(System.currentTimeMillis());
        add(new CompositeWrapper(http_transaction));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object deepClone() throws CloneNotSupportedException {
        WebPage clone = (WebPage) super.clone();
        // super.clone copies every field, including the listener dispatcher and the modification
        // lock; the listener fields are cleared so events on the clone do not reach the original's
        // listeners.
        clone._listeners = null;
        clone._listener = null;
        // Cleared so the clone never returns the original's cached list.
        clone._filtered_transactions_snapshot = null;
        clone._transactions = new ArrayList<CompositeWrapper>();
        // A new list, but the goal objects themselves are shared with the original.
        clone._performance_goals = new ArrayList<PerformanceGoal>();
        clone._performance_goals.addAll(_performance_goals);
        // Iterates the unfiltered list so transactions hidden by hostname are cloned too.
        for (HttpTransaction transaction : getTransactions(false)) {
            if (transaction == null) {
                Debug.log.out("deepClone: null pointer, skipping");
                continue;
            }
            HttpTransaction newclone = HttpTransactionFactory.cloneTransaction(transaction);
            // The test id is set explicitly so findTransactionIndexByTestId finds the cloned
            // transaction under the same id.
            newclone.setTestId(transaction.getTestId());
            clone.internalGetUnfilteredHttpTransactions().add(new CompositeWrapper(newclone));
        }
        clone.setStartTime(getStartTime());
        clone.setStopTime(getStopTime());
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WebPage clone = (WebPage) super.clone();
        clone._listeners = null;
        clone._listener = null;
        // Shallow: the clone gets its own list holding the same wrapper objects.
        clone._transactions = new ArrayList<CompositeWrapper>(internalGetUnfilteredHttpTransactions());
        clone._performance_goals = new ArrayList<PerformanceGoal>();
        clone._performance_goals.addAll(_performance_goals);
        return clone;
    }

    /**
     * Return the index of the specified {@code HttpTransaction}.
     * 
     * @param http_transaction
     *            to look for.
     * @return the index; -1 if not found
     */
    public int findTransaction(HttpTransaction http_transaction) {
        int n_elements = getCompositeSize();
        for (int i = 0; i < n_elements; i++) {
            // Identity comparison over the filtered view; indexOf(HttpTransaction) uses equals
            // instead.
            if (http_transaction == getTransaction(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the index of the {@code HttpTransaction} with the given test id.
     * 
     * @param test_id
     *            to look for; must not be 0.
     * @return the index; -1 if not found
     */
    public int findTransactionIndexByTestId(int test_id) {
        // 0 is rejected outright with IllegalArgumentException.
        if (test_id == 0) {
            throw new IllegalArgumentException();
        }
        // Searches from the end, so with duplicate test ids the last match wins.
        for (int i = getCompositeSize() - 1; i >= 0; i--) {
            if (getTransaction(i).getTestId() == test_id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return {@code HttpTransaction} that represents the page.
     * 
     * @return the transaction that represents the page.
     */
    public HttpTransaction getPageTransaction() {
        // Returns null when the stored page index is out of range for the filtered view.
        return getTransaction(findPageTransaction());
    }

    /**
     * Returns the index of the transaction that represents the page.
     * 
     * @return the index of the transaction that represents the page.
     */
    public int findPageTransaction() {
        return _page_url_index;
    }

    /**
     * Re-analyze the page transaction, assuming the {@code HttpTransaction}s in
     * the list beginning at {@code start_index} have all changed somehow.
     */
    public void reAnalyzePageTransaction(int start_index) {
        synchronized (internalGetModificationLock()) {
            List<HttpTransaction> transactions = getTransactions();
            // A start_index at or past the end of the filtered list falls back to a full forward
            // analysis; a negative start_index makes previous() throw NoSuchElementException.
            if (transactions.size() <= start_index) {
                reAnalyzePageTransaction();
                return;
            }
            // The iterator starts just past start_index, so the first previous() returns the
            // element at start_index and the scan walks toward index 0.
            ListIterator<HttpTransaction> iter = transactions.listIterator(start_index + 1);
            int best_index = start_index;
            PrimaryPageAnalysis best_score = analyzeAsPrimaryTransaction(iter.previous());
            while (iter.hasPrevious() && best_score != PrimaryPageAnalysis.IS_WEBPAGE) {
                HttpTransaction t = iter.previous();
                PrimaryPageAnalysis next_score = analyzeAsPrimaryTransaction(t);
                // Only a strictly better score replaces the best, so on a tie the later (higher)
                // index wins in this backward scan.
                if (next_score.compareTo(best_score) > 0) {
                    best_score = next_score;
                    // After previous(), nextIndex() is the index of the element just returned;
                    // e.g. with start_index 3 the second previous() returns index 2 and
                    // nextIndex() is 2.
                    best_index = iter.nextIndex();
                }
            }
            _page_url_index = best_index;
        }
    }

    /**
     * All of the {@code HttpTransaction}s in the {@code WebPage} have changed.
     */
    public void reAnalyzePageTransaction() {
        synchronized (internalGetModificationLock()) {
            ListIterator<HttpTransaction> iter = getTransactions().listIterator();
            if (!iter.hasNext()) {
                // An empty page keeps index 0, which getTransaction maps to null.
                _page_url_index = 0;
                return;
            }
            PrimaryPageAnalysis best_score = analyzeAsPrimaryTransaction(iter.next());
            int best_index = 0;
            while (iter.hasNext() && best_score != PrimaryPageAnalysis.IS_WEBPAGE) {
                HttpTransaction t = iter.next();
                PrimaryPageAnalysis next_score = analyzeAsPrimaryTransaction(t);
                if (next_score.compareTo(best_score) > 0) {
                    best_score = next_score;
                    // After next(), previousIndex() is the index of the element just returned; on
                    // a tie the earlier index is kept in this forward scan.
                    best_index = iter.previousIndex();
                }
            }
            _page_url_index = best_index;
        }
    }

    /**
     * Determines, while analyzing whether the {@code HttpTransaction} is
     * probably the primary page transaction, does it constitute a {@link WebPage}, is
     * just a primary transaction of a different type, or not a primary
     * transaction at all.
     */
    private enum PrimaryPageAnalysis {
        /**
         * compareTo ranks these by declaration order, so the order NOT_PRIMARY < TEXT < IS_WEBPAGE
         * is the scoring scale; reordering the constants changes which transaction becomes the
         * page transaction.
         */
        NOT_PRIMARY, TEXT, IS_WEBPAGE
    }

    /**
     * Analyze whether the {@code HttpTransaction} is probably the primary page
     * transaction.
     * 
     * @param http_transaction
     *            to analyze.
     * @return a {@code PrimaryPageAnalysis} value describing the likelihood
     *         that the {@code HttpTransaction} is probably the primary page
     *         transaction.
     */
    private static PrimaryPageAnalysis analyzeAsPrimaryTransaction(HttpTransaction http_transaction) {
        if (WebPageGrouper.isWebPage(http_transaction)) {
            return PrimaryPageAnalysis.IS_WEBPAGE;
        }
        HttpResponse response = http_transaction.getResponse();
        // A null response, or response type 300, is never scored as TEXT.
        if (response != null && HttpTypeClassifier.getResponseType(response) != 300) {
            HeaderValueAttributesMap content_type_header = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
            if (content_type_header != null) {
                String content_type = content_type_header.getBaseValue();
                // Substring match on the base content type, so any value containing "text" counts.
                if (content_type.contains("text")) {
                    return PrimaryPageAnalysis.TEXT;
                }
            }
        }
        return PrimaryPageAnalysis.NOT_PRIMARY;
    }

    /**
     * Return the contained object cast to the {@code HttpTransaction} type.
     * 
     * @param i
     *            the index of the {@code HttpTransaction}.
     * @return The {@code HttpTransaction} with the particular index, or null
     *         if the index is out of range.
     */
    @Deprecated
    public HttpTransaction getTransaction(int i) {
        // The index is into the hostname-filtered view, not the unfiltered list.
        if (i < getCompositeSize() && i >= 0)
            return (HttpTransaction) internalGetHttpTransactions().get(i).getWrappedObject();
        return null;
    }

    /**
     * Return the toplevel url of the {@code WebPage}. This is done by finding
     * the url marked as the toplevel {@code HttpTransaction}. Return an empty
     * string if {@code getCompositeSize() == 0}.
     * 
     * @return the url of the top level {@code HttpTransaction}.
     */
    public String getURL() {
        if (getCompositeSize() == 0)
            return "";
        HttpTransaction pageTransaction = (HttpTransaction) internalGetHttpTransactions().get(findPageTransaction())
            .getWrappedObject();
        return pageTransaction.getRequest().getFullURL(pageTransaction.isSecure());
    }

    /**
     * Estimate the duration of the {@code WebPage}. The result is the sum of
     * the estimated durations of the contained {@code HttpTransaction}s plus
     * the average think time supplied by the {@code ThinkTimeGenerator}.
     * 
     * @param noclip
     *            passed to the estimate of each {@code HttpTransaction}.
     * @param capacity_factor
     *            passed to the estimate of each {@code HttpTransaction}.
     * @param think_time_generator
     *            generator of think times for this session.
     * @return the estimated time duration of this calling object.
     */
    public long estimateDuration(double noclip, double capacity_factor, ThinkTimeGenerator think_time_generator) {
        if (getCompositeSize() < 1)
            return 0;
        long duration = 0;
        Enumeration<CompositeWrapper> enumerator = internalGetHttpTransactions().elements();
        while (enumerator.hasMoreElements()) {
            HttpTransaction transaction = (HttpTransaction) enumerator.nextElement().getWrappedObject();
            duration += transaction.estimateDuration(noclip, capacity_factor);
        }
        // Think time is based on the page's own delay, excluding the gifted delay; an empty page
        // returns 0 with no think time.
        return duration + think_time_generator.getAverageThinkTime(_lTimeDelay);
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberStats() {
        // One statistic per transaction plus one for the page itself.
        return getCompositeSize() + 1;
    }

    /**
     * {@inheritDoc}
     */
    public long getElapsedTime() {
        return getDuration();
    }

    /**
     * {@inheritDoc}
     */
    public long getSize() {
        return getTotalSize();
    }

    /**
     * Returns the total bytes transferred. Note that this will not correspond
     * to the byte transfer's done by the last web server in the case proxy
     * servers are used.
     * 
     * @return the total bytes transferred by the contained
     *         {@code HttpTransaction}s.
     */
    public long getTotalSize() {
        long totalSize = 0;

        Enumeration<CompositeWrapper> enumerator = internalGetHttpTransactions().elements();
        while (enumerator.hasMoreElements()) {
            HttpTransaction transaction = (HttpTransaction) enumerator.nextElement().getWrappedObject();

            totalSize += transaction.getMetrics().getSize();
        }

        return totalSize;
    }

    /**
     * Throws a {@code NullPointerException} if the composite wraps no
     * transaction.
     * 
     * @param composite
     *            to be checked as being non-null.
     */
    private static void checkAdd(iComposite composite) {
        if (((CompositeWrapper) composite).getWrappedObject() == null)
            throw new NullPointerException("WP Cannot have null URLs");
    }

    /**
     * {@inheritDoc}
     */
    public void add(iComposite composite) {
        _filtered_transactions_snapshot = null;
        synchronized (internalGetModificationLock()) {
            checkAdd(composite);
            // The start time is reset when the first transaction is added.
            if (internalGetHttpTransactions().size() == 0)
                setStartTime(System.currentTimeMillis());
            internalGetHttpTransactions().add((CompositeWrapper)composite);
            _filtered_transactions_snapshot = null;
            reAnalyzePageTransaction();
        }
        // Listeners are notified after the lock is released.
        notifyListeners(new CompositeEvent(this, composite, 1));

    }

    /**
     * {@inheritDoc}
     */
    public void add(iComposite composite, int index) {
        _filtered_transactions_snapshot = null;
        synchronized (internalGetModificationLock()) {
            checkAdd(composite);
            // The index is relative to the hostname-filtered view.
            internalGetHttpTransactions().add(index, ((CompositeWrapper) composite));
        }
        reAnalyzePageTransaction();
        notifyListeners(new CompositeEvent(this, composite, 1, Integer.valueOf(index)));
    }

    /**
     * {@inheritDoc}
     */
    public void remove(iComposite composite) {
    	_filtered_transactions_snapshot = null;
    	synchronized (internalGetModificationLock()) {
    		internalGetHttpTransactions().remove(composite);
            reAnalyzePageTransaction();
		}
    	// Listeners are notified even if the composite was not present.
    	postRemove(composite);
    }

    public void remove(HttpTransaction feedBack) {

    	_filtered_transactions_snapshot = null;
        iComposite theElement = null;
        synchronized (internalGetModificationLock()) {
            // Looks up by equals; a transaction not in the filtered view throws
            // NoSuchElementException.
            int index = indexOf(feedBack);
        	if (index < 0)
        		throw new NoSuchElementException();
            theElement = doRemoveByIndex(index);
		}
        postRemove(theElement);
    }

    public iComposite remove(int theIndex) {
        _filtered_transactions_snapshot = null;
   		
        iComposite theElement = null;
        theElement = doRemoveByIndex(theIndex);
        
        postRemove(theElement);
    	
    	return theElement;
    }
    
    private iComposite doRemoveByIndex(int theIndex) {
        iComposite theElement;
        _filtered_transactions_snapshot = null;
        synchronized (internalGetModificationLock()) {
            // The element is fetched before removal so it can be returned and reported to
            // listeners.
            theElement = internalGetHttpTransactions().get(theIndex);
        	internalGetHttpTransactions().remove(theIndex);
            reAnalyzePageTransaction();
		}
		return theElement;
	}

	private void postRemove(iComposite theElement) {
		// Event type 2 is the same code setFilteredHostnames sends when a transaction becomes
		// filtered out.
		notifyListeners( new CompositeEvent(this, theElement, 2));
	}

	/**
     * {@inheritDoc}
     */
    public Enumeration getChildren() {
        return internalGetHttpTransactions().elements();
    }

    /**
     * {@inheritDoc}
     */
    public iComposite childAt(int index) {
        return internalGetHttpTransactions().get(index);
    }

    /**
     * {@inheritDoc}
     */
    public int indexOf(iComposite composite) {
        return internalGetHttpTransactions().indexOf(composite);
    }
    
    public int indexOf(HttpTransaction transaction) {
    	for (int i = 0; i <  getCompositeSize(); ++i) {
    		if (transaction.equals(getTransaction(i)))
    			return i;
    	}
    	return -1;
    }

    /**
     * {@inheritDoc}
     */
    public int getCompositeSize() {
        // Counts only transactions not filtered out by hostname; after the first call this reads
        // the cached snapshot.
        return getTransactions().size();
    }

    /**
     * Return an empty string if no error.
     * 
     * @return error message concatenated by any contained error.
     */
    public String getErrors() {
        StringBuffer message = new StringBuffer();

        Enumeration<CompositeWrapper> enumerator = internalGetHttpTransactions().elements();
        while (enumerator.hasMoreElements()) {
            HttpTransaction transaction = (HttpTransaction) enumerator.nextElement().getWrappedObject();
            com.aldelix.util.Error error = transaction.getError();
            if (error != null)
                message.append(error.getDescription());
        }
        return message.toString();
    }

    /**
     * Return the number of errors by querying all {@code HttpTransaction}s.
     * 
     * @return the number of errors contained in the {@code WebPage}.
     */
    public int getErrorCount() {

        int count = 0;

        Enumeration<CompositeWrapper> enumerator = internalGetHttpTransactions().elements();
        while (enumerator.hasMoreElements()) {
            HttpTransaction transaction = (HttpTransaction) enumerator.nextElement().getWrappedObject();
            if (transaction.getError() != null)
                count++;
        }

        return count;
    }

    /**
     * If there exists an {@code iCompositeListener}, notify it with the
     * specified {@code CompositeEvent}.
     * 
     * @param evt
     *            to be delegated.
     */
    protected void notifyListeners(CompositeEvent evt) {
        if (_listener != null)
            _listener.compositeEventOccurred(evt);
    }

    /**
     * Add an {@code iCompositeListener} to the {@code WebPage}.
     * 
     * @param l
     *            to be added.
     */
    public void addCompositeListener(iCompositeListener l) {
        // The dispatcher is created lazily because the listener fields are transient and null
        // after deserialization or cloning.
        if (_listeners == null) {
            _listeners = new ConcurrentMethodDispatcher(iCompositeListener.class);
            _listener = (iCompositeListener) MethodDispatcher.getImplementation(_listeners);
        }
        _listeners.addTarget(l);
    }

    /**
     * Remove previously added {@code iCompositeListener}.
     * 
     * @param l
     *            to be removed.
     */
    public void removeCompositeListener(iCompositeListener l) {
        if (_listeners != null) {
            _listeners.removeTarget(l);
        }
    }

    /**
     * Set the cumulative time delay before the {@code WebPage} should be
     * loaded. Any gifted time delay is subtracted from it, unless the delay is
     * smaller than the gifted delay, in which case the gifted delay is reset.
     * 
     * @param timeDelay
     *            cumulative time delay before the {@code WebPage} should be
     *            loaded.
     */
    public void setTimeDelay(long timeDelay) {
        // A negative timeDelay is meaningless
        if (timeDelay < 0)
            timeDelay = 0;

        // Example: gifted 300 and timeDelay 1000 give _lTimeDelay 700 and getTimeDelay 1000;
        // timeDelay 200 resets gifted to 0 and gives _lTimeDelay 200.
        if (timeDelay < _gifted_time_delay)
            _gifted_time_delay = 0;
        _lTimeDelay = timeDelay - _gifted_time_delay;
    }

    /**
     * Return a cumulative time delay of the {@code WebPage}: its own delay plus
     * the gifted time delay.
     * 
     * @return cumulative time delay of the {@code WebPage}.
     */
    public long getTimeDelay() {
        return _lTimeDelay + _gifted_time_delay;
    }

    /**
     * Record the {@code _gifted_time_delay} that is added to the current
     * {@code WebPage} time delay.
     * 
     * @param timeDelay
     *            the gifted time delay.
     */
    public void setGiftedTimeDelay(long timeDelay) {
        // Not subtracted from _lTimeDelay until setTimeDelay runs again, so call this before
        // setTimeDelay for the gift to be taken out of the page's own delay.
        _gifted_time_delay = timeDelay;
    }

    /**
     * Set an user defined title for the page.
     * 
     * @param title
     *            "human" to be associated with the {@code WebPage}.
     */
    public void setUserDefinedTitle(String title) {
        _title = title;
    }

    /**
     * Return an user defined title for the page.
     * 
     * @return the "human" associated with the {@code WebPage}. If not set,
     *         return null.
     */
    public String getUserDefinedTitle() {
        return _title;
    }

    /**
     * {@inheritDoc}
     */
    public List<PerformanceGoal> getGoals() {
        // Guards against a null list, which deserialization can leave since field initializers do
        // not run then.
        if (_performance_goals == null) {
            _performance_goals = new ArrayList<PerformanceGoal>();
        }
        return _performance_goals;
    }

    /**
     * Get the performance goal associated with the {@code WebPage}.
     * 
     * @return The performance goal.
     */
    public PageDurationGoal getPerformanceGoal() {
        if (_performance_goals == null) {
            _performance_goals = new ArrayList<PerformanceGoal>();
        }
        return PageDurationGoal.find(_performance_goals);
    }

    /**
     * Associate a performance goal with the {@code WebPage}.
     * 
     * @param performance_goal
     *            associated with it
     */
    public void setPerformanceGoal(PageDurationGoal performance_goal) {
        if (_performance_goals == null) {
            _performance_goals = new ArrayList<PerformanceGoal>();
        }
        // Replaces all goals, including any that are not page duration goals.
        _performance_goals.clear();
        _performance_goals.add(performance_goal);
    }

    ///
    /// begin composite stuff
    ///
    @Deprecated
    private FastVector _vecContained = null;

    /**
     * Container for the transactions.
     */
    private List<CompositeWrapper> _transactions = null;

    /**
     * Cache of getTransactions(true); every change to the transactions or their filter flags must
     * null it, otherwise getCompositeSize and getTransaction return stale results.
     */
    private transient List<HttpTransaction> _filtered_transactions_snapshot = null;

    private transient MethodDispatcher _listeners = null;

    private transient iCompositeListener _listener = null;

    /**
     * Changing this breaks reading previously serialized pages.
     */
    static final long serialVersionUID = 1527556915302718178L;

    /**
     * Expected time delay.
     */
    private long _lTimeDelay;

    /**
     * User given title.
     */
    private String _title = null;

    /**
     * The index of the transaction that represents the page.
     */
    private int _page_url_index = 0;

    /**
     * Performance goals.
     */
    private List<PerformanceGoal> _performance_goals = new ArrayList<PerformanceGoal>();

    /**
     * Whether all transactions have been filtered by hostname.
     */
    private boolean _is_filtered_by_hostname;

    private long _gifted_time_delay;

    /**
     * This lock will be returned by getModificationLock(). You should probably
     * call that method instead of using this field directly.
     */
    private transient Object _modification_lock = null;

    /**
     * If other than null, then a debugging routine warns if this WebPage is
     * modified by any thread other than this one.
     */
    private transient Thread _exclusively_modified_by = null;

    /**
     * Whether a concurrent modification warning was already logged. Used only
     * to avoid spamming the log file.
     */
    private static boolean _has_warned_about_modification_once = false;

    /**
     * A new FilteredList view over the unfiltered list is built on every call; its indices skip
     * transactions filtered out by hostname.
     */
    private FilteredList<CompositeWrapper> internalGetHttpTransactions() {
        return new FilteredList<CompositeWrapper>(internalGetUnfilteredHttpTransactions(),
            new HostnameFilter());
    }

    /**
     * Return a copy of the transactions. This is a shallow copy; the
     * individual objects are not copied.
     * 
     * @param complete
     *            {@code true} to return only the transactions not filtered out
     *            by hostname; {@code false} to return all transactions.
     * @return copy of transactions.
     */
    public List<HttpTransaction> getTransactions(boolean complete) {
        // Only the filtered request is cached; the unfiltered request always builds a new list.
        if (complete && _filtered_transactions_snapshot != null) {
            return _filtered_transactions_snapshot;
        }
        ArrayList<HttpTransaction> list = new ArrayList<HttpTransaction>();
        for (Iterator iter = (complete ? internalGetHttpTransactions() : internalGetUnfilteredHttpTransactions())
            .iterator(); iter.hasNext();) {
            final CompositeWrapper w = (CompositeWrapper) iter.next();
            list.add((HttpTransaction) w.getWrappedObject());
        }
        if (complete) {
            _filtered_transactions_snapshot = list;
        }
        return Collections.unmodifiableList(list);
    }

    public List<HttpTransaction> getTransactions() {
        return getTransactions(true);
    }

    /**
     * Return unfiltered list of contained {@code HttpTransaction}s, building it
     * from the legacy {@code _vecContained} if needed.
     * 
     * @return the list of wrappers of the contained {@code HttpTransaction}s.
     * 
     */
    private List<CompositeWrapper> internalGetUnfilteredHttpTransactions() {
        // _transactions is built once, from _vecContained when present; elements that are neither
        // CompositeWrapper nor HttpTransaction are dropped.
        if (_transactions == null) {
            _transactions = new ArrayList<CompositeWrapper>();
            // _vecContained is read only here and is left unchanged after the copy.
            if (_vecContained != null) {
                for (Enumeration en = _vecContained.elements(); en.hasMoreElements();) {
                    Object obj = en.nextElement();
                    if (obj instanceof CompositeWrapper) {
                        _transactions.add((CompositeWrapper) obj);
                    } else {
                        if (obj instanceof HttpTransaction) {
                            _transactions.add(new CompositeWrapper(obj));
                        }
                    }
                }
            }
        }
        return _transactions;
    }
    ///
    /// end composite stuff
    ///

    ///
    /// Filtering hostnames
    ///
    /**
     * Set filtering using list of {@code Hostnames}.
     * 
     * @param hostnames
     *            Set of hostnames to filter with.
     */
    public void setFilteredHostnames(final Set<String> hostnames) {
        boolean is_all_filtered = true;
        synchronized (internalGetModificationLock()) {
            final List<CompositeWrapper> unfiltered_transactions = internalGetUnfilteredHttpTransactions();
            for (final CompositeWrapper wrapper : unfiltered_transactions) {
                final HttpTransaction transaction = (HttpTransaction) wrapper.getWrappedObject();
                final boolean old_filtered = transaction.getFilteredByHostname();
                // A transaction is filtered out when its recorded hostname is in the set; an empty
                // page leaves is_all_filtered true.
                final boolean filtered = hostnames.contains(transaction.getRequest().getRecordedHostname());
                transaction.setFilteredByHostname(filtered);
                // The snapshot is cleared for each transaction before reanalysis and notification,
                // so both see the new filter state rather than a cached list.
                _filtered_transactions_snapshot = null;
                is_all_filtered &= filtered;
                if (old_filtered != filtered) {
                    // Reanalysis runs before each notification so listeners see the current page
                    // transaction.
                    reAnalyzePageTransaction();
                    // 2 signals a removal, 1 an addition
                    notifyListeners(new CompositeEvent(this, wrapper, (filtered ? 2
                        : 1)));   
                }
            }
            reAnalyzePageTransaction();
        }
        // All-filtered status is recorded once the whole list has been scanned.
        _is_filtered_by_hostname = is_all_filtered;
        _filtered_transactions_snapshot = null;
    }

    /**
     * Get filtered status.
     * 
     * @return {@code true} if all items have been filtered by hostname.
     */
    public boolean getFilteredByHostname() {
        return _is_filtered_by_hostname;
    }

    /**
     * Set filtered status.
     * 
     * @param is_filtered
     *            {@code true} if all items have been filtered by hostname.
     */
    public void setFilteredByHostname(boolean is_filtered) {
        _is_filtered_by_hostname = is_filtered;
    }
    
    /**
     * Provide the lock that should be observed while modifying the Web Page. This
     * will be an object that you should synchronize on while holding as few
     * other locks as possible.
     * <p>
     * Note: calling this method checks for concurrent modification, and
     * returns the same thing as getModificationLock().
     * 
     * @return Object lock
     */
    private Object internalGetModificationLock() {
        // Every modifying method passes through here, so each runs the thread check.
        checkConcurrentModification();
        return getModificationLock();
    }
    
    /**
     * Return the lock that must be observed for anything that would release
     * this WebPage for modification by another Thread.
     * <p>
     * The method is public and may be used by other threads to acquire
     * exclusive access to the contents of this WebPage.
     * 
     * @return the lock. Never returns null.
     */
    public Object getModificationLock() {
        // Created lazily because the field is transient and null after deserialization.
        if (_modification_lock == null) {
            _modification_lock = new Object();
        }
        return _modification_lock;
    }
    
    /**
     * Replace the lock that must be held while modifying the contained
     * transactions, and set the thread expected to modify them.
     * <p>
     * Subsequently getModificationLock() returns this new lock.
     * 
     * @param new_lock
     *            An object that must be synchronized on while modifying the
     *            transactions
     * @param concurrency_thread
     *            Thread which will exclusively access these transactions.
     *            Access from other threads logs a warning. No check is made if
     *            this is null.
     */
    public void setModificationLock(Object new_lock, Thread concurrency_thread) {
        // Later calls to getModificationLock return this object instead of the previous lock.
        _modification_lock = new_lock;
        monitorThreadAccess(concurrency_thread);
    }
    
    /**
     * Provide the Thread that will exclusively access this WebPage.
     * 
     * @param concurrency_thread
     *            Thread which will exclusively access this WebPage. Access from
     *            other threads logs a warning. No check is made if this is
     *            null.
     */
    public void monitorThreadAccess (Thread concurrency_thread) {
        _exclusively_modified_by = concurrency_thread;
    }
    
    /**
     * Developer use only. Logs a warning, once, if the current thread is not
     * {@code _exclusively_modified_by} (when that is set).
     */
    public void checkConcurrentModification () {
        // The flag is static, so at most one warning is logged per JVM across all pages.
        if (!_has_warned_about_modification_once && _exclusively_modified_by != null && Thread.currentThread() != _exclusively_modified_by) {
            _has_warned_about_modification_once = true;
            // The Exception is created only to capture the stack trace of the unexpected caller.
            Debug.log.out("Unexpected modification from: " + Thread.currentThread() + " - ", new Exception());
        }
    }

}
