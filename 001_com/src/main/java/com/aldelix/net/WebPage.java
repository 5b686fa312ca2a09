/*
 * Groups the HTTP transactions of one recorded web page, each held in a CompositeWrapper, and
 * tracks one primary ("page") transaction among them. Reads go through a hostname-filtered view
 * built over a single unfiltered list. A cached list of the filtered transactions serves repeated
 * reads until a mutation clears it. Adds and removals run under a modification lock and rerun the
 * primary-transaction analysis so the stored index stays valid, then send a CompositeEvent to
 * registered listeners. The page also carries performance goals, a title, a think-time delay split
 * into own and gifted parts, and duration estimates built from its transactions.
 */
package com.aldelix.net;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.model.iFilteredComposite;
import com.aldelix.trainer.model.HostnameFilter;
import com.aldelix.trainer.model.replay.RecordedTTG;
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
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.trainer.playback.ITestcaseStep;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.UILockableObject;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Indexes taken or returned by these methods are positions in the hostname-filtered view, unless a
 * parameter is named unfiltered_index.
 */
public class WebPage extends Timeable implements Serializable, iCloneable, iComposite, PerformanceGoalTarget,
		UILockableObject, iFilteredComposite, ITestcaseStep
{
	/**
	 * Ranks how well a transaction fits as the page transaction; the analysis compares constants
	 * by declaration order, so a later constant outranks an earlier one.
	 */
	private enum PrimaryPageAnalysis
	{
		NOT_PRIMARY,
		TEXT,
		IS_WEBPAGE
	}

	/**
	 * Static, so it is shared by all pages: the concurrent-modification warning is logged at most
	 * once per process, not once per page.
	 */
	private static boolean _has_warned_about_modification_once = false;

	/**
	Legacy storage of the contained HttpTransactions
	*/
	@Deprecated
	private FastVector _vecContained = null;
	/**
	 * Unfiltered storage that owns the wrappers; it stays null until first use, when it is created
	 * empty or filled from the legacy vector.
	 */
	private List<CompositeWrapper> _transactions = null;
	/**
	 * Cached filtered transactions; each mutation sets it to null so the next read rebuilds it,
	 * and being transient it also starts null after deserialization.
	 */
	private transient List<HttpTransaction> _filtered_transactions_snapshot = null;
	/**
	 * Dispatcher that fans events out to every added listener, with _listener as its proxy; both
	 * stay null until the first listener is added, so events sent before then go nowhere.
	 */
	private transient MethodDispatcher _listeners = null;
	private transient iCompositeListener _listener = null;
	private static final long serialVersionUID = 1527556915302718178L;

	private long _lTimeDelay;

	// Title defined by the user for display
	private String _title = null;
	/**
	 * Position of the page transaction in the filtered view, not in the unfiltered list; every
	 * reanalysis overwrites it.
	 */
	private int _page_url_index = 0;
	
	/**
	 * The live list handed out by getGoals; each clone gets its own copy so goal lists are not
	 * shared.
	 */
	private List<PerformanceGoal> _performance_goals = new ArrayList<PerformanceGoal>();

	// Flag as to whether this page element should be excluded
	private boolean _is_filtered_by_hostname;

	// Gifted portion of the time delay
	private long _gifted_time_delay;

	// Web page analysis may determine that a particular request is the primary transaction for
	// the page.
	// Any user-specified primary transaction for the page is stored here in order to overrule that decision.
	private HttpTransaction _user_specified_page_transaction;


	// Required for concurrency
	private transient Object _modification_lock = null;
	/**
	 * When set, any modification through internalGetModificationLock from a different thread
	 * triggers the one-time warning.
	 */
	private transient Thread _exclusively_modified_by = null; 
	
	// Hints used to predict the duration of the page
	private transient HTTPTestCaseHints _testcase_hints =  null;
	
	/**
	 * The start time set here is stamped again by add, which resets it whenever the filtered view
	 * is empty before the insert.
	 */
	public WebPage(HttpTransaction txn)
	{
		this.setStartTime(System.currentTimeMillis());
		this.add(new CompositeWrapper(txn));
	}
	
	/**
	 * Builds a page for a replacement transaction that keeps the other page's title and its
	 * PageDurationGoal; other goal kinds are not carried over.
	 */
	public WebPage(HttpTransaction txn, long start_time, WebPage original_page)
	{
		if (original_page.getPerformanceGoal() != null)
		{
			this._performance_goals = new ArrayList<PerformanceGoal>();
			this._performance_goals.add(original_page.getPerformanceGoal());
		}
		this.setUserDefinedTitle(original_page.getUserDefinedTitle());
		
		this.add(new CompositeWrapper(txn));
		
		// Must come after add, because add stamps the current time when the filtered view is empty
		// and would overwrite start_time.
		this.setStartTime(start_time);
	}

	/**
	 * Copies every transaction, hostname-filtered ones included, into fresh wrappers so the clone
	 * shares no transaction objects; listeners and the snapshot are cleared so events and cached
	 * reads never cross between copies.
	 */
	@Override
	public Object deepClone() throws CloneNotSupportedException
	{
		WebPage wp = (WebPage) super.clone();

		wp._listeners = null;
		wp._listener = null;

		wp._transactions = new ArrayList<CompositeWrapper>();
		wp._filtered_transactions_snapshot = null;

		wp._performance_goals = new ArrayList<PerformanceGoal>();
		wp._performance_goals.addAll(this._performance_goals);

		for (HttpTransaction mine : this.getTransactions(false))
		{
			if (mine == null)
			{
				Debug.log.out("deepClone: null pointer, skipping");
			} else
			{
				HttpTransaction copy = HttpTransactionFactory.cloneTransaction(mine);
				// The copy's test id is set to the source's transaction id, which is what
				// findTransactionIndexByTestId matches when mapping a copy back to its source.
				copy.setTestId(mine.getTransactionId());
				// Writes straight to the unfiltered list and bypasses add, so copying triggers no
				// start-time stamp, reanalysis or event; the times are copied below instead.
				wp.internalGetUnfilteredHttpTransactions().add(new CompositeWrapper(copy));
			}
		}

		wp.setStartTime(this.getStartTime());
		wp.setStopTime(this.getStopTime());
		return wp;
	}
	
	/**
	 * Shallow copy: the clone gets its own list but holds the same wrapper and transaction
	 * objects, so a change to a transaction shows in both pages.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		WebPage wp = (WebPage) super.clone();
		
		wp._listeners = null;
		wp._listener = null;

		wp._transactions = new ArrayList<CompositeWrapper>(this.internalGetUnfilteredHttpTransactions());
		wp._filtered_transactions_snapshot = null;
		
		wp._performance_goals = new ArrayList<PerformanceGoal>();
		wp._performance_goals.addAll(this._performance_goals);

		return (wp);
	}

	/**
	@return The index of the specified transaction, or -1.
	*/
	public int findTransaction(HttpTransaction txn)
	{
		int num_urls = this.getCompositeSize();
		for (int url_index = 0; url_index < num_urls; url_index++)
		{
			HttpTransaction current_transaction = this.getTransaction(url_index);
			if (txn == current_transaction)
			{
				return (url_index);
			}
		}
		return (-1);		
	}
	
	/**
	 * Zero is rejected outright. The scan runs from the end, so with duplicate ids the last match
	 * wins, and when nothing matches the loop leaves idx at -1, which is returned.
	 */
	public int findTransactionIndexByTestId(int test_id)
	{
		if (test_id == 0) throw new IllegalArgumentException();

		int idx;
		for (idx = this.getCompositeSize() - 1; idx >= 0; idx--)
		{
			if (this.getTransaction(idx).getTransactionId() == test_id) break;
		}
		return idx;
	}
	
	/**
	 * Returns null for an empty page, because the stored index 0 is out of range and
	 * getTransaction maps that to null.
	 */
	public HttpTransaction getPageTransaction()
	{
		return getTransaction(findPageTransaction());
	}
	
	/**
	@return The index of the home page or primary transaction.
	*/
	public int findPageTransaction()
	{
		return this._page_url_index;
	}

	/**
	 * Searches backward from preferred_index toward the start for the best-ranked transaction and
	 * stops early at a true web page. Ties keep the later index, so the result stays as close as
	 * possible to the preferred one. Example: ranks [TEXT, IS_WEBPAGE, NOT_PRIMARY] with preferred
	 * 2 start at NOT_PRIMARY, move to index 1, stop there and store 1. A user-specified page
	 * transaction is ignored unless preferred_index is out of range.
	 */
	public void reAnalyzePageTransaction(int preferred_index)
	{
		synchronized (this.internalGetModificationLock())
		{
			List<HttpTransaction> transactions = getTransactions();

			// An index past the end falls back to the forward analysis, which also honours the
			// user choice.
			if (transactions.size() <= preferred_index)
			{
				reAnalyzePageTransaction();
				return;
			}

			// Starting the iterator one past preferred_index makes the first previous() return the
			// preferred transaction itself.
			ListIterator<HttpTransaction> li = transactions.listIterator(preferred_index + 1);
			PrimaryPageAnalysis bestanalysis = analyzeAsPrimaryTransaction(li.previous());
			int bestindex = preferred_index;
			while (li.hasPrevious() && bestanalysis != PrimaryPageAnalysis.IS_WEBPAGE)
			{
				PrimaryPageAnalysis nextanalysis = analyzeAsPrimaryTransaction(li.previous());
				if (nextanalysis.compareTo(bestanalysis) > 0)
				{
					bestanalysis = nextanalysis;
					// After previous(), nextIndex() is the index of the element just returned.
					bestindex = li.nextIndex();
				}
			}

			_page_url_index = bestindex;
		}
	}

	// Heeds the user-specified page transaction if possible.
	public void reAnalyzePageTransaction()
	{
		synchronized (this.internalGetModificationLock())
		{
			List<HttpTransaction> txns = getTransactions();

			// A user choice wins while it is still in the filtered view; once filtering or removal
			// has hidden it, indexOf gives -1, the choice is cleared and automatic analysis runs.
			if (this._user_specified_page_transaction != null)
			{
				_page_url_index = txns.indexOf(_user_specified_page_transaction);
				if (_page_url_index >= 0) return;
				
				_user_specified_page_transaction = null;
			}

			ListIterator<HttpTransaction> li = this.getTransactions().listIterator();

			// pick the first transaction with the best primary page analysis
			if (li.hasNext() == false)
			{
				// An empty filtered view still stores 0, which getTransaction and
				// getPageTransaction turn into null.
				_page_url_index = 0;
				return;
			}
			PrimaryPageAnalysis bestanalysis = analyzeAsPrimaryTransaction(li.next());
			int bestindex = 0;
			// Only a strictly higher rank replaces the best, so the first of equal ranks is kept;
			// an IS_WEBPAGE hit ends the scan. Example: [NOT_PRIMARY, TEXT, TEXT] yields index 1.
			while (li.hasNext() && bestanalysis != PrimaryPageAnalysis.IS_WEBPAGE)
			{
				PrimaryPageAnalysis nextanalysis = analyzeAsPrimaryTransaction(li.next());
				if (nextanalysis.compareTo(bestanalysis) > 0)
				{
					bestanalysis = nextanalysis;
					// After next(), previousIndex() is the index of the element just returned.
					bestindex = li.previousIndex();
				}
			}

			_page_url_index = bestindex;
		}
	}

	
	
	/**
	 * Ranks one transaction. Anything WebPageGrouper accepts as a web page ranks highest. A
	 * response whose classifier type is not 300 and whose Content-Type base value contains "text"
	 * ranks TEXT. A missing response or Content-Type ranks NOT_PRIMARY.
	 */
	private static PrimaryPageAnalysis analyzeAsPrimaryTransaction(HttpTransaction txn)
	{
		if (WebPageGrouper.isWebPage(txn))
		{
			return PrimaryPageAnalysis.IS_WEBPAGE;
		}
		
		HttpResponse response = txn.getResponse();

		if (response == null) return PrimaryPageAnalysis.NOT_PRIMARY;

		if (HttpTypeClassifier.getResponseType(response) != 300)
		{
			HeaderValueAttributesMap contenttype = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);

			if (contenttype != null && contenttype.getBaseValue().contains("text"))
				return PrimaryPageAnalysis.TEXT;
		}

		return PrimaryPageAnalysis.NOT_PRIMARY;
	}
	
	/**
	Get a HttpTransaction
	*/
	@Deprecated
	public HttpTransaction getTransaction(int index)
	{
		// Out-of-range indexes, negative ones included, yield null rather than an exception.
		if ((index >= this.getCompositeSize()) || (index < 0))
		{
			return (null);
		}
		return ((HttpTransaction)((CompositeWrapper) this.internalGetHttpTransactions().get(index)).getWrappedObject());
	}

	/**
	 * Get the main URL of a web page
	*/
	public String getURL()
	{
		// An empty filtered view gives an empty string instead of failing on the page index.
		if (this.getCompositeSize() == 0) return (""); 

		HttpTransaction txn = (HttpTransaction) ((CompositeWrapper) this.internalGetHttpTransactions().get(this.findPageTransaction())).getWrappedObject();
		HttpRequest req = txn.getRequest();
		return req.getFullURL(txn.isSecure());
	}

	/**
	 * Returns null, meaning no prediction, until hints exist and report a configured testcase.
	 * Otherwise it estimates with the same rate for current and recorded speed, the hinted
	 * connection count and a RecordedTTG generator.
	 */
	@Override
	protected Long predictDuration()
	{
		if (this._testcase_hints != null && this._testcase_hints.testcaseHasBeenConfigured())
		{
			return this.estimateDuration(1e6, 1e6, this._testcase_hints.numberOfConcurrentConnections(), new RecordedTTG());
		} else
		{
			return null;
		}
	}

	/**
	Predict the duration of the page based on the transactions, connection speed and parallelism.
	@param speed Bytes Per Second
	@param recorded_speed Bytes Per Second
	@param parallelism 
	@param generator
	@return Duration in milliseconds
	*/
	public long estimateDuration(double speed, double recorded_speed, int parallelism, ThinkTimeGenerator generator)
	{
		int num_txns = this.getCompositeSize();
		if (num_txns < 1) return 0;
		// Transactions up to and including the page transaction are summed into max_duration as a
		// serial chain; each later one raises it only when it is longer than that value. The total
		// of all durations, divided by parallelism with long integer division, is then added, so a
		// parallelism of 0 throws ArithmeticException. Example: durations 100, 200 (page), 50, 400
		// with parallelism 2 give a chain of 300, raised to 400, plus 750 / 2 = 375, for 775.
		long total_duration = 0;
		long max_duration = 0;
		boolean has_visited_key_transaction = false;

		for (Enumeration<CompositeWrapper> e = this.internalGetHttpTransactions().elements(); e.hasMoreElements();)
		{
			HttpTransaction txn = (HttpTransaction) e.nextElement().getWrappedObject();
			long txn_duration = txn.estimateDuration(speed, recorded_speed);
			if (has_visited_key_transaction)
			{
				max_duration = Math.max(max_duration, txn_duration);
			} else
			{
				max_duration += txn_duration;
			}
			total_duration += txn_duration;
			// Set after the current transaction has been added, so the page transaction itself
			// joins the serial sum; the match is by identity.
			has_visited_key_transaction |= (txn == this.getPageTransaction());
		}
		long result = max_duration + (total_duration / parallelism);
		return result;
	}

	/**
	 * One more than the number of visible transactions.
	 */
	public int getNumberStats()
	{
		return (this.getCompositeSize() + 1);
	}

	@Override
	public long getElapsedTime()
	{
		return (this.getDuration());
	}

	/**
	 * Alias of getTotalSize()
	 */
	public long getSize()
	{
		return this.getTotalSize();
	}

	/**
	 * Return the total size of this web page in bytes
	 */
	public long getTotalSize()
	{
		// Sums the metric size of the visible transactions only; hostname-filtered ones are not
		// counted.
		long lSize = 0;

		for (Enumeration<CompositeWrapper> e = this.internalGetHttpTransactions().elements(); e.hasMoreElements();)
		{
			HttpTransaction txn = (HttpTransaction) e.nextElement().getWrappedObject();
			lSize += txn.getMetrics().getSize();
		}

		return lSize;
	}

	/**
	 * Only CompositeWrapper elements are accepted; any other iComposite fails the cast with
	 * ClassCastException, and a wrapper around null is rejected with NullPointerException before
	 * anything changes.
	 */
	private static void checkAdd(iComposite c)
	{
		CompositeWrapper wrapper = (CompositeWrapper) c;
		if (wrapper.getWrappedObject() == null)
			throw new NullPointerException("WP Cannot have null URLs");
	}

	@Override
	public void add(iComposite c)
	{
		synchronized (this.internalGetModificationLock())
		{
			checkAdd(c);

			this._filtered_transactions_snapshot = null;

			// Tests the filtered view, so a page whose existing transactions are all
			// hostname-filtered also gets its start time reset here.
			if (this.internalGetHttpTransactions().size() == 0)
			{
				// set start time on add child
				this.setStartTime(System.currentTimeMillis());
			}

			this.internalGetHttpTransactions().add((CompositeWrapper)c);

			// Analyze and set the page transaction 
			this.reAnalyzePageTransaction();
		}

		// Event type 1 marks an addition; it is sent only after the lock is released.
		CompositeEvent event = new CompositeEvent(this, c, 1);
		notifyListeners(event);
	}

	@Override
	public void add(iComposite c, int i)
	{
		synchronized (this.internalGetModificationLock())
		{
			checkAdd(c);

			this._filtered_transactions_snapshot = null;
			
			// The index i is a position in the filtered view, and the event below reports that
			// same index.
			this.internalGetHttpTransactions().add( i, (CompositeWrapper) c);
		}
		// Analyze and set the page transaction 
		this.reAnalyzePageTransaction();

		CompositeEvent event = new CompositeEvent(this, c, 1, i);
		notifyListeners(event);
	}

	@Override
	public void storeElement(int unfiltered_index, iComposite element)
	{
		// Validated before locking, so a bad element throws without touching the list.
		checkAdd(element);

		CompositeWrapper wrapper = (CompositeWrapper) element;

		synchronized (this.internalGetModificationLock())
		{
			this._filtered_transactions_snapshot = null;
			
			// Unlike add, the index here counts hostname-filtered entries too.
			this.internalGetUnfilteredHttpTransactions().add(unfiltered_index, wrapper);

			// Analyze and set the page transaction 
			this.reAnalyzePageTransaction();
		}

		// Listeners see only the filtered view, so an element inserted while hidden produces no
		// event; its filtered index is looked up after the insert.
		int filtered_index = this.indexOf(element);

		if (filtered_index < 0) return;

		CompositeEvent event = new CompositeEvent(this, element, 1, filtered_index);
		notifyListeners(event);
	}

	@Override
	public void remove(iComposite c)
	{
		// No index is looked up here, so the event below is sent without an index argument.
		this._filtered_transactions_snapshot= null;
		synchronized (this.internalGetModificationLock())
		{
			this.internalGetHttpTransactions().remove(c);
			
			// Analyze and set the page transaction 
			this.reAnalyzePageTransaction();
		}
		this.sendRemovalNotification(c, -1);
	}

	public void remove(HttpTransaction txn)
	{
		this._filtered_transactions_snapshot= null;
		
		iComposite comp = null;
		int idx;
		
		synchronized (this.internalGetModificationLock())
		{
			// Matching uses equals, not identity; an absent transaction throws
			// NoSuchElementException before anything changes.
			idx = this.indexOf(txn);
	
			if (idx < 0) throw new NoSuchElementException();
			
			comp = this.doRemoveByFilteredIndex(idx);
		}

		this.sendRemovalNotification(comp, idx);
	}


	public iComposite remove(int idx)
	{
		this._filtered_transactions_snapshot= null;
		
		// idx is a filtered position; the removed element and that index go into the event.
		iComposite result = this.doRemoveByFilteredIndex(idx); 

		this.sendRemovalNotification(result, idx);
		
		return result;
	}

	private iComposite doRemoveByFilteredIndex(int idx)
	{
		this._filtered_transactions_snapshot = null;
		
		iComposite comp;

		synchronized (this.internalGetModificationLock())
		{
			// The element is read before removal so it can be returned and reported.
			comp = this.internalGetHttpTransactions().get(idx);
			this.internalGetHttpTransactions().remove(idx);
			// Analyze and set the page transaction 
			this.reAnalyzePageTransaction();
		}

		return comp;
	}
	
	@Override
	public iComposite unstoreElement(int unfiltered_index)
	{
		iComposite element;
		int filtered_index;

		synchronized (this.internalGetModificationLock())
		{
			List<CompositeWrapper> unfiltered_list = this.internalGetUnfilteredHttpTransactions();
			
			element = unfiltered_list.get(unfiltered_index);
			// The filtered index has to be taken before the removal, while the element is still
			// listed; -1 means it was hidden, and listeners are then not told.
			filtered_index = this.indexOf(element);
			
			unfiltered_list.remove(unfiltered_index);
			
			this._filtered_transactions_snapshot = null;
			
			// Analyze and set the page transaction 
			this.reAnalyzePageTransaction();
		}

		if (filtered_index >= 0) this.sendRemovalNotification(element, filtered_index);

		return element;
	}

	@Override
	public boolean unstoreElement(iComposite element)
	{
		int filtered_index;

		synchronized (this.internalGetModificationLock())
		{
			filtered_index = this.indexOf(element);

			List<CompositeWrapper> unfiltered_list = this.internalGetUnfilteredHttpTransactions();

			// Returns false, with no reanalysis or event, when the element is not in the
			// unfiltered list.
			if (!unfiltered_list.remove(element)) return false;

			this._filtered_transactions_snapshot = null;
			
			// Analyze and set the page transaction 
			this.reAnalyzePageTransaction();
		}

		if (filtered_index >= 0) this.sendRemovalNotification(element, filtered_index);

		return true;
	}
	
	
	/**
	 * Event type 2 marks a removal; a negative index leaves the event without an index argument.
	 */
	private void sendRemovalNotification(iComposite comp, int index)
	{
		CompositeEvent event = new CompositeEvent(this, comp, 2);
		if (index >= 0) event.setArgs(index);
		notifyListeners(event);
	}

	@Override
	public Enumeration getChildren()
	{
		return (this.internalGetHttpTransactions().elements());
	}

	@Override
	public List<CompositeWrapper> getAllElements(boolean filtered)
	{
		// Both results are read-only wrappers, and the filtered one wraps a FilteredList built
		// fresh for this call.
		return Collections.unmodifiableList(filtered ? this.internalGetHttpTransactions() : this.internalGetUnfilteredHttpTransactions());
	}

	@Override
	public iComposite childAt(int index)
	{
		return (iComposite) this.internalGetHttpTransactions().get(index);
	}

	@Override
	public int indexOf(iComposite i)
	{
		// Position within the filtered view, or -1.
		return (this.internalGetHttpTransactions().indexOf(i));
	}

	public int indexOf(HttpTransaction txn)
	{
		for (int idx = 0; idx < this.getCompositeSize(); idx++)
		{
			// Compares each visible transaction by equals; a null txn throws NullPointerException.
			if (txn.equals(this.getTransaction(idx))) return idx;
		}

		return -1;
	}

	/**
	 * Return the number of contained elements.
	 */
	@Override
	public int getCompositeSize()
	{
		// Backed by the cached filtered snapshot, so after the first call, repeated calls do not
		// rebuild the filter.
		return (this.getTransactions().size());
	}

	/**
	 * Return a concatenized set of error messages
	 */
	public String getErrors()
	{
		// Descriptions are appended with no separator, and only for visible transactions.
		StringBuffer sb = new StringBuffer();

		for (Enumeration<CompositeWrapper> e = this.internalGetHttpTransactions().elements(); e.hasMoreElements();)
		{
			HttpTransaction txn = (HttpTransaction) e.nextElement().getWrappedObject();

			com.aldelix.util.Error err = txn.getError();
			if (err != null)
			{
				sb.append(err.getDescription());
			}
		}
		return (sb.toString());
	}

	/**
	 * Return the number of elements with an error code else 0
	 */
	public int getErrorCount()
	{
		int count = 0;
		for (Enumeration<CompositeWrapper> e = this.internalGetHttpTransactions().elements(); e.hasMoreElements();)
		{
			HttpTransaction txn = (HttpTransaction) e.nextElement().getWrappedObject();
			// Counts visible transactions carrying any error object, whatever it holds.
			if (txn.getError() != null) count++;

		}

		return count;
	}

	protected void notifyListeners(CompositeEvent event)
	{
		// Does nothing until a listener has been added; _listener forwards the call through the
		// dispatcher to every registered target.
		if (this._listener != null) this._listener.compositeEventOccurred(event);
	}

	/**
	 * Add a listener
	 */
	@Override
	public void addCompositeListener(iCompositeListener l)
	{
		if (this._listeners == null)
		{
			// The dispatcher and its proxy are created together on the first registration and
			// reused afterwards; being transient, they are built again on the first registration
			// after deserialization.
			this._listeners = new ConcurrentMethodDispatcher(iCompositeListener.class);
			this._listener = (iCompositeListener) MethodDispatcher.getImplementation(this._listeners);
		}
		this._listeners.addTarget(l);
	}
	
	/**
	 * Remove a listener
	 */
	@Override
	public void removeCompositeListener(iCompositeListener l)
	{
		if (this._listeners != null) this._listeners.removeTarget(l);
	}

	/**
	 * Set the time delay value in milliseconds
	 */
	public void setTimeDelay(long l)
	{
		// Negative delays become 0. The gifted part is kept only while it fits inside the new
		// delay, and _lTimeDelay stores the remainder. Example: with a gift of 300, a delay of
		// 1000 stores 700 and getTimeDelay returns 1000; a later delay of 200 drops the gift and
		// stores 200.
		if (l < 0) l = 0;

		if (l < this._gifted_time_delay)
		{
			this._gifted_time_delay = 0;
		}

		this._lTimeDelay = l - this._gifted_time_delay;
	}

	/**
	 * Return the time delay value, including the gifted time delay.
	 */
	public long getTimeDelay()
	{
		return this._lTimeDelay + this._gifted_time_delay;
	}

	public void setGiftedTimeDelay(long l)
	{
		// Changes the total that getTimeDelay reports without touching the own part: with 700
		// stored, a gift of 500 makes the total 1200.
		this._gifted_time_delay = l;
	}

	public void setUserDefinedTitle(String title)
	{
		this._title = title;
	}

	public String getUserDefinedTitle()
	{
		return this._title;
	}
	
	@Override
	public List<PerformanceGoal> getGoals()
	{
		// Null is replaced by an empty list, so callers always receive a list; it is the live
		// list, so changes made through it change this page's goals.
		if (this._performance_goals == null)
		{
			this._performance_goals = new ArrayList<PerformanceGoal>();
		}
		return this._performance_goals;
	}

	public PageDurationGoal getPerformanceGoal()
	{
		if (this._performance_goals == null)
		{
			this._performance_goals = new ArrayList<PerformanceGoal>();
		}
		// Returns whichever PageDurationGoal PageDurationGoal.find picks from the current goals.
		return PageDurationGoal.find(this._performance_goals);
	}

	/**
	 * @see com.dalvinia.datamodel.goals.PageDurationGoal
	 */
	public void setPerformanceGoal(PageDurationGoal duration_goal)
	{
		// Each call counts as a goal-editing use in the session log before the goals are replaced.
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_EDIT_GOALS);
		
		if (this._performance_goals == null)
		{
			this._performance_goals = new ArrayList<PerformanceGoal>();
		}
		
		// All existing goals of any kind are discarded, leaving only the given duration goal.
		this._performance_goals.clear();
		this._performance_goals.add(duration_goal);
	}
	
	public List<HttpTransaction> getTransactions()
	{
		return this.getTransactions(true);
	}
	
	public List<HttpTransaction> getTransactions(boolean filtered)
	{
		// Only the filtered form is cached, and it stays valid until a mutation nulls the field;
		// the unfiltered form is rebuilt on every call.
		if (filtered && this._filtered_transactions_snapshot != null) return this._filtered_transactions_snapshot;

		ArrayList<HttpTransaction> result = new ArrayList<HttpTransaction>();
		
		for (CompositeWrapper wrapped : (filtered ? this.internalGetHttpTransactions() : this.internalGetUnfilteredHttpTransactions()))
		{
			result.add((HttpTransaction) wrapped.getWrappedObject());
		}
		
		if (filtered)
		{
			this._filtered_transactions_snapshot = result;
		}

		return Collections.unmodifiableList(result);
	}
	
	private FilteredList<CompositeWrapper> internalGetHttpTransactions()
	{
		// Builds a new HostnameFilter view over the live unfiltered list on every call rather than
		// keeping one.
		return new FilteredList<CompositeWrapper>(this.internalGetUnfilteredHttpTransactions(), new HostnameFilter());
	}
	
	private List<CompositeWrapper> internalGetUnfilteredHttpTransactions()
	{
		// Creates the storage lazily. When legacy data is present it is migrated here once: bare
		// HttpTransaction entries are wrapped and other element types are dropped. The legacy
		// vector itself is left as it was.
		if (this._transactions == null)
		{
			this._transactions = new ArrayList<CompositeWrapper>();

			// migrate the legacy storage
			if (this._vecContained != null)
			{
				for (Enumeration e = this._vecContained.elements(); e.hasMoreElements(); )
				{
					Object next_element = e.nextElement();
					
					if (next_element instanceof CompositeWrapper)
					{
						this._transactions.add((CompositeWrapper) next_element);
					} else
					if (next_element instanceof HttpTransaction)
					{
						this._transactions.add(new CompositeWrapper(next_element));
					}
				}
			}
		}
		
		return this._transactions;
	}

	// Marks the URLs whose hostname is in the selection as filtered
	public void setFilteredHostnames(Set<String> selection)
	{
		// Starts true and stays true only if every transaction ends up filtered, so a page with no
		// transactions counts as filtered.
		boolean new_is_filtered_by_hostname = true;
		
		synchronized (this.internalGetModificationLock())
		{
			for (CompositeWrapper c : this.internalGetUnfilteredHttpTransactions())
			{
				HttpTransaction t = (HttpTransaction) c.getWrappedObject();
				
				boolean was_filtered = t.getFilteredByHostname();
				// A transaction is filtered exactly when its recorded hostname is in the
				// selection; all others become unfiltered, even if they were filtered before.
				boolean is_filtered = selection.contains(t.getRequest().getRecordedHostname());

				t.setFilteredByHostname(is_filtered);
				
				this._filtered_transactions_snapshot = null;

				new_is_filtered_by_hostname &= is_filtered;
				
				if (was_filtered != is_filtered)
				{
					// Reanalysing on each change keeps the page index valid before the event
					// fires; type 2 reports a transaction leaving the filtered view and type 1 one
					// entering it.
					this.reAnalyzePageTransaction();
					
					CompositeEvent event = new CompositeEvent(this, c, is_filtered ? 2 : 1);
					this.notifyListeners(event);
				}
			}
			
			// This final reanalysis also runs when no flag changed.
			this.reAnalyzePageTransaction();
		}
		
		this._is_filtered_by_hostname = new_is_filtered_by_hostname;
		this._filtered_transactions_snapshot = null;
	}
	
	/**
	 * 
	 * @return true if ALL URLs are filtered.
	 */

	public boolean getFilteredByHostname()
	{
		return this._is_filtered_by_hostname;
	}

	public void setFilteredByHostname(boolean b)
	{
		this._is_filtered_by_hostname = b;
	}

	private Object internalGetModificationLock()
	{
		// Checks the calling thread before handing out the lock, so every internal modification
		// path also performs the thread check.
		this.checkConcurrentModification();
		return this.getModificationLock();
	}

	@Override
	public Object getModificationLock()
	{
		// Created lazily because the field is transient; setModificationLock can replace it with a
		// parent's lock, so parent and page synchronize on the same monitor.
		if (this._modification_lock == null)
		{
			this._modification_lock = new Object();
		}
			
		return this._modification_lock;
	}

	public void setModificationLock(Object parents_lock, Thread exclusively_modified_by)
	{
		this._modification_lock = parents_lock;
		this.monitorThreadAccess(exclusively_modified_by);
	}

	public void monitorThreadAccess(Thread workerThread)
	{
		this._exclusively_modified_by = workerThread;
	}
	
	public void checkConcurrentModification()
	{
		// Warns only when a monitored thread is set and the caller is a different thread, and only
		// once per process; the new Exception only captures the stack trace for the log.
		if (!_has_warned_about_modification_once && this._exclusively_modified_by != null)
		{
			if (Thread.currentThread() != this._exclusively_modified_by) 
			{
				_has_warned_about_modification_once = true;
				Debug.log.out("Unexpected modification from: " + Thread.currentThread() + " - ", new Exception());
			}
		}
	}

	// Methods to set and get the page transaction
	public void setPageTransaction(HttpTransaction txn)
	{
		// Takes the lock without the thread check. A non-null txn must be in the filtered view,
		// otherwise IllegalArgumentException; null clears the user choice and returns selection to
		// the automatic analysis.
		synchronized (this.getModificationLock())
		{
			if (txn != null && !this.getTransactions().contains(txn))
			{
				throw new IllegalArgumentException();
			}
			
			this._user_specified_page_transaction = txn;
			
			this.reAnalyzePageTransaction();
		}
	}
	
	public HttpTransaction getUserSpecifiedPageTransaction()
	{
		return this._user_specified_page_transaction;
	}
	
	public void setTestcaseHints(HTTPTestCaseHints hints)
	{
		// Hints are transient and used only by predictDuration; when none are set, it predicts
		// nothing.
		this._testcase_hints = hints;
	}
}
