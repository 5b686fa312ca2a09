package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.Clock;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Creates a testcase from events sent by a specified VirtualUser. In the process this
 * clones all of the transactions obtained during the replay.  
 */
public class VUTestcaseBuilder implements VUEventListener {

	private VirtualUser _user;
	private HTTPTestCase _original_testcase;
	private HTTPTestCase _new_testcase;
	private final TestcaseUpdater _updater;


	/**
	 * Construct a builder to create a new testcase from the activities of a specified virtual user.
	 * 
	 * @param user the user whose transactions are to placed in the new testcase.
	 * @param new_testcase the testcase which to update with a new set of transactions and pages.
	 */
	public VUTestcaseBuilder(VirtualUser user, HTTPTestCase new_testcase) {
		_user = user;
		_new_testcase = new_testcase;
		// The updater is started before this builder registers as a listener, so the first events
		// can queue edits right away.
		_updater = new TestcaseUpdater(_new_testcase);
		_updater.start();
		_user.addVUEventListener(this);
	}
	
	/**
	 * Returns the request at the given index, or, if that one is null, the nearest non-null
	 * request before it, or failing that the nearest one after it. Returns null if the index
	 * is out of range or no request is found.
	 */
	private static HttpRequest getBaseRequest(List<HttpRequest> requests, int index) {
		if(index < 0 || index >= requests.size()) return null;
		HttpRequest request = requests.get(index);
		if(request != null) return request; 
		
		// Walk backwards to the nearest captured request.
		ListIterator<HttpRequest> li = requests.listIterator(index);			
		while(li.hasPrevious()) {
			request = li.previous();
			if(request != null)	return request;
		}
		
		// That didn't work. So let's go forwards.
		li = requests.listIterator(index);
		while(li.hasNext()) {
			request = li.next();
			if(request != null) return request;
		}
		
		return null;
	}
	
	private HttpTransaction createTransaction(HttpTransaction original_txn, ChannelConnectionHandler handler, 
														Error error)
	{
		ServerConnectionHandler sch = (ServerConnectionHandler) handler;
		HttpAssembler<?> assembler = sch.getAssembler();
		
		int requestcount = assembler.countHeldMessages();
		List<HttpRequest> requests = new ArrayList<HttpRequest>(requestcount);
		
		// OK! First create a new transaction that is a copy of the one passed in.
		// -- First step, capture the requests:
		for(int i = 0; i < requestcount; i++)
		{
			HttpRequest request = (HttpRequest) assembler.captureWrittenMessage(i);
			requests.add(request);
		}
		
		// -- Get the base request
		int baserequestindex = assembler.captureIndexOfBaseMessage();
		HttpRequest base_request = getBaseRequest(requests, baserequestindex);
		if(base_request == null) {
			// No request was captured. Nothing to record.
			return null;
		}
		HttpTransaction new_txn = new HttpTransaction(original_txn, base_request, sch instanceof ServerConnectionHandlerSSL);
		
		// -- Save the response (taking a copy)
		HttpResponse last_response;
		// Extraction and validation errors still have a real server response, so it is copied. Any
		// other error gets a synthesized error response.
		if(error == null || error instanceof ExtractionError || error instanceof ValidationError) {
			last_response =  HttpResponseFactory.cloneResponse(sch.peekResponse());
		} else {
			last_response =  HttpResponseFactory.createErrorResponse(error, 0, error.getDescription());
		}
		new_txn.setResponse(last_response);
		
		List<HttpResponse> responses = sch.peekInterceptedResponses();		
		if(responses != null && !responses.isEmpty()) {
			responses = new ArrayList<HttpResponse>(responses);
			responses.add(last_response);

			// Intercepted responses plus the final one must pair one-to-one with the captured
			// requests, or no intercepted transactions are recorded. For example, 2 intercepted
			// responses plus the final one make 3, which needs 3 requests.
			if(responses.size() == requests.size()) {
				HttpTransaction[] intercepted = new HttpTransaction[responses.size()];
				for(int i = 0; i < intercepted.length; i++) {
					HttpTransaction intercept = new HttpTransaction();
					// Only requests at or after the base index are marked secure, and only when
					// the transaction is secure.
					intercept.setSecure(new_txn.isSecure() && i >= baserequestindex);
					HttpRequest request = requests.get(i);
					intercept.setRequest(request);
					HttpResponse response = responses.get(i);
					intercept.setResponse(responses.get(i));
					intercepted[i] = intercept;
					
					// Timing metrics for each intercepted transaction.
					HttpTransactionMetrics metrics = _can_metrics_map.remove(response);
					// The final intercept has no CAN entry, so it takes the timing cloned at
					// responseStarted.
					if(metrics == null && i == (intercepted.length - 1)) {
						UrlState url_state = _cloned_timing_measurements.remove(original_txn);
						if(url_state != null) {
							url_state.markComplete();
							metrics = collectTimingMetrics(url_state);
						}
					}
					if(metrics != null) {
						addSizingMetrics(metrics, request, response);
						intercept.setMetrics(metrics);
					}	
				}
				new_txn.setInterceptedTransactions(intercepted);
			}
		}
		new_txn.setError(error);
		
		// Timing measurements. No need to save them off if there
		// were no intercepted transactions, so just get rid of it.
		_cloned_timing_measurements.remove(original_txn);
		
		// The base transaction's timing comes from the handler's live state, not the cloned copy.
		UrlState url_state = _user.getBCState().getUrlState(handler);
		HttpTransactionMetrics metrics = collectTimingMetrics(url_state);
		addSizingMetrics(metrics, base_request, last_response);
		new_txn.setMetrics(metrics);

		return new_txn;
	}
	
	private static HttpTransactionMetrics collectTimingMetrics(UrlState url_state) {
		HttpTransactionMetrics metrics = new HttpTransactionMetrics();
		if(url_state.isRequestCompleted()) metrics.setRequestDuration(url_state.getRequestDurationMs());
		if(url_state.isResponseStarted()) metrics.setTimeToFirstByte(url_state.getTTFBMs());
		if(url_state.isResponseCompleted()) metrics.setResponseDuration(url_state.getResponseDurationMs());
		return metrics;
	}
	
	private void addSizingMetrics(HttpTransactionMetrics metrics, HttpRequest request, HttpResponse response) {
		if(request != null) metrics.setRequestSize(request.getLength());
		if(response != null) metrics.setResponseSize(response.getLength());	
	}
	
	/**
	 * Slots in _current_txns match transaction positions in the original page. Filling a slot
	 * again replaces its transaction. Filling an empty slot inserts the new one after the nearest
	 * filled earlier slot, or passes null if there is none.
	 */
	private void recordTransaction(HttpTransaction new_txn, HttpTransaction original_txn) {
		long time = System.nanoTime();
		if(_current_page == null && _page_start_NT == 0) {
			// No page start time was recorded, so use the current time as the page start instead.
			_page_start_NT = time;
		}
		
		// Record the transaction
		WebPage original_page = lookupActiveOriginalPage();
		int txn_index = original_page.findTransaction(original_txn);
		HttpTransaction former_txn = _current_txns[txn_index];
		_current_txns[txn_index] = new_txn;
		// The first recorded transaction of a page creates the page and queues it.
		if(_current_page == null) {
			_current_page = new WebPage(new_txn, System.currentTimeMillis(), original_page);
			_updater.addPage(_current_page);
			_current_page.start(_page_start_NT, Clock.PROCESSOR_TIME);
		} else {
			// See if we are replacing or adding the transaction to the page.
			if(former_txn != null) {
				_updater.replaceTransaction(_current_page, new_txn, former_txn);
			} else {
				// With slots [a, null, null] and a new transaction at index 3, the search from
				// index 2 down finds a at index 0.
				for(int i = txn_index - 1; i >= 0 && former_txn == null; i--) {
					former_txn = _current_txns[i];
				}
				_updater.addTransaction(_current_page, new_txn, former_txn);
			}
		}		
	}
		
	// ###################################################################
	//                       VUEventListener Interface
	// ###################################################################	
	
	@Override
	public void errorRecorded(Error error) {}

	@Override
	public void paused() {}
	
	@Override
	public void thinking(boolean thinking) {}
	@Override
	public void bcStarted() {}
	@Override
	public void loopStarted() {}	
	@Override
	public void loopEnded(boolean complete) {}
	@Override
	public void bcEnded(boolean complete) {}

	// -- Testcase events

	@Override
	public void started() {
		_stopped = false;
		_original_testcase = (HTTPTestCase) _user.getTestCase();
		_new_testcase.start(System.nanoTime(), Clock.PROCESSOR_TIME);
	}
	
	@Override
	public void stop() {
		_stopped = true;
		if(_current_page != null) {
			finishPage();
		}
		_new_testcase.stop();
		_user.removeVUEventListener(this);
	}

	// -- Page events

	@Override
	public void pageStarted(Object id) {
		// After stop(), page and transaction events are ignored.
		if(_stopped) return;
		// New page. So we have to build up the number of transactions
		// in the page so that we record them.
		WebPage original_page = lookupActiveOriginalPage();
		// One slot per transaction of the original page, indexed by findTransaction.
		_current_txns = new HttpTransaction[original_page.getCompositeSize()];
		
		// Record the time so it can be passed to the thread building the testcase.
		_page_start_NT = System.nanoTime();
		if(_last_page != null) {
			// Former page. Set its time delay now that we know
			// when the new page starts.
			long think_time = _page_start_NT - _last_page.getStopTime(Clock.PROCESSOR_TIME);
			_last_page.setTimeDelay(TimeUnit.NANOSECONDS.toMillis(think_time));
		}
	}
	
	private WebPage lookupActiveOriginalPage() {
		return _original_testcase.getPage(_user.getBCState().getCurrentPageIndex());
	}
	
	@Override
	public void pageEnded(Object id, boolean complete) {
		if(_stopped) return;
		if(_current_page == null) {
			// Nothing was recorded for this page.
			return;
		}
		finishPage();
		_current_page = null;
	}
	
	private void finishPage() {
		// Finished recording page transactions. Stop the page and set its page transaction.
		_current_page.stop();
		WebPage original = lookupActiveOriginalPage();
		int original_page_txn_index = original.findPageTransaction();
		// This is null if no replayed transaction filled the original page-transaction slot.
		HttpTransaction target_txn = _current_txns[original_page_txn_index];
		// This is queued after the page's add and replace updates, so it runs against the full set
		// of transactions.
		_updater.setPageTransaction(_current_page, target_txn);
		_last_page = _current_page;
		_current_page = null;
	}

	// -- Connection handler events
	
	@Override
	public void connectionInitiated(ChannelConnectionHandler handler) {}
	@Override
	public void connectionOpened(ChannelConnectionHandler handler) {}
	@Override
	public void connectionClosed(ChannelConnectionHandler handler, Error error) {}

	// -- Transaction events
	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		// Track the timing of this request. It also needs to be cloned.
		UrlState url_state = _user.getBCState().getUrlState(handler);
		// A copy is kept, keyed by the original transaction. It is removed by a CAN restart or
		// when the transaction is built.
		_cloned_timing_measurements.put(txn, url_state.clone());
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
		ServerConnectionHandler sch = (ServerConnectionHandler) handler;
		// When a transaction has been restarted by a CAN, the previously cloned timings need to 
		// be associated with the intercepted responses. So pop the timings, mark them complete,
		// and associate the collected metrics with the last intercepted response.
		HttpResponse response = (HttpResponse) CollectionUtils.last(sch.peekInterceptedResponses());
		// The metrics are keyed by the last intercepted response object, so createTransaction can
		// match them to that intercept.
		UrlState url_state = _cloned_timing_measurements.remove(txn);
		url_state.markComplete();
		HttpTransactionMetrics timing = collectTimingMetrics(url_state);
		_can_metrics_map.put(response, timing);
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		if(_stopped) return;
		
		HttpTransaction new_txn = createTransaction(txn, handler, null);
		if(new_txn != null) {
			recordTransaction(new_txn, txn);
		}
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
		if(_stopped) return;
		// Error times are made relative before the error is copied into the new transaction.
		if(error != null) _user.getAccumulator().makeErrorTimeRelative(error);
		
		HttpTransaction new_txn = createTransaction(txn, handler, error);
		// createTransaction returns null when no request was captured, and then nothing is
		// recorded.
		if(new_txn != null) {
			recordTransaction(new_txn, txn);
		}
	}
	
	TestcaseUpdater getUpdater() {
		return _updater;
	}
		
	/**
	 * Entries are removed when createTransaction pairs them with an intercepted response.
	 */
	private final Map<HttpResponse, HttpTransactionMetrics> _can_metrics_map = new HashMap<HttpResponse, HttpTransactionMetrics>(); 
	private final Map<HttpTransaction, UrlState> _cloned_timing_measurements = new HashMap<HttpTransaction, UrlState>();
	private long _page_start_NT = System.nanoTime() - 20000;	
	private WebPage _current_page = null;
	private HttpTransaction[] _current_txns = null;
	private boolean _stopped;
	private WebPage _last_page = null;
}
