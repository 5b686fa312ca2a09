package com.dalvinia.net.http.auth;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.io.RedirectInterceptor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Detects transactions that are part of an authentication chain.
 */
abstract class AuthenticationDetector extends TokenAnalyzer 
{

	public AuthenticationDetector(HTTPTestCase testcase, boolean ignore_simulated_txns) {
		_iterator = new TransactionIterator(testcase);
		// This flag lets isSuccessor accept a transaction directly after txn1 on the same page,
		// skipping the token, status and body checks.
		_upgrade_41_testcase = ignore_simulated_txns;
	}
	
	
	/**
	 * Runs the detector.
	 */
	public void run() {
		// Every transaction is tried as a chain start, so one transaction can be examined both as
		// a start and as another chain's successor.
		_iterator.seekToBeginningOfTestcase();
		while (_iterator.next()) {
			findSuccessors();
		}
	}

	
	/**
	 * Returns the HTTPTestCase being iterated.
	 */
	protected HTTPTestCase getTestcase() {
		return _iterator.getTestcase();
	}
	
	
	/**
	 * Called when a valid successor has been found in the chain.  Subclass implementations
	 * can chose whether or not to continue looking then return the appropriate value.
	 * 
	 * @param iter the TransactionIterator used for traversing the chain - this is where the match was found
	 * @param lastreq the core request of the chain, or null
	 * 
	 * @return true to continue looking for successors of any type; false otherwise
	 */
	protected abstract boolean shouldFindAnotherSuccessor(TransactionIterator iter, HttpTransaction lastreq);


	//the iterator used for traversing the testcase
	protected final TransactionIterator _iterator;
	
	
	/**
	 * @param response
	 * @return the needed authentication type for the response, or null if 
	 * authentication isn't needed
	 */
	protected static HttpAuthenticationType getAuthTypeRequested(
			HttpResponse response) 
	{
		int statuscode = response.getStatusLine().getStatusCode();
		// The first type whose status code matches wins. Null means no authentication type uses
		// this status.
		for(HttpAuthenticationType type: AUTHTYPES) {
			if (type.response_status_code == statuscode) return type;
		}
		return null;
	}


	private static interface ChainMatcher {

		/**
		 * Called on successive transactions to test whether they
		 * are a valid successor.
		 * @param txn2
		 * @param cursor the position of txn2, or null
		 */
		public boolean isSuccessor(HttpTransaction txn2, TransactionCursor cursor);


		/**
		 * Returns the chain's core request, or null if there is none.
		 */
		public HttpTransaction getCoreRequest();

	}
	
	
	/**
	 * Returns a ChainMatcher for transactions that validly follow the specified one
	 * (CONNECT tunneling, redirect or authentication), or null if there is no such chain.
	 * 
	 * @param txn
	 * 
	 * @param oldmatcher a followup matcher for a previous transaction when there
	 * would otherwise be a break in the chain - this allows transparent linking
	 * of the various chaining methods, such as connect/auth, redirect/connect, etc.
	 * 
	 * @param cursor the position of txn, or null
	 */
	private ChainMatcher getFollowupMatcher(HttpTransaction txn,
			ChainMatcher oldmatcher, TransactionCursor cursor) 
	{
		//process intercepts - these require special handling, as the final match needs to be reported as a match,
		// but the request, for example, may actually be the first in the intercept chain rather than the last
		List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
		if (intercepts != null && !intercepts.isEmpty()) {
			Iterator<HttpTransaction> it = intercepts.iterator();
			
			//use recursion to treat the immediately-intercepted transaction as the primary one, linking back to the detection chain
			// by passing the matcher that formed this chain as an ancestormatcher;
			
			//the base recursion has no cursor, but instead uses null to indicate that a non-directly-connected transaction (i.e. the first
			// intercept) may be specified in this instance, allowing processing to continue through the chain uninterrupted
			
			oldmatcher = getFollowupMatcher(it.next(), oldmatcher, null);
			
			//since we didn't have a previous transaction in the current mechanism, we need to manually check
			// that each following intercept is a valid successor to oldmatcher
			while (it.hasNext()) {
				HttpTransaction intercept = it.next();
				// If any later intercept does not continue the chain, the whole intercept group
				// yields no matcher.
				if (oldmatcher == null || !oldmatcher.isSuccessor(intercept, null)) {
					Debug.log.out("AuthenticationDetector.getFollowMatcher() - discovered intercept that appears to not belong within the current transaction chain - possibly chained by a future version of Load Tester?");		//$NON-NLS-1$
					return null;
				}
				oldmatcher = getFollowupMatcher(intercept, oldmatcher, null);
			}
			// The matcher built for the last intercept continues the outer chain.
			return oldmatcher;
		}
		
		//otherwise, get the response type and handle
		switch (HttpTypeClassifier.getResponseType(txn)) {
		// Only CONNECT requests start a chain on success. getConnectMatcher returns null for other
		// methods.
		case HttpConstants.STATUS_GROUP_SUCCESS:
			return getConnectMatcher(txn);
		case HttpConstants.STATUS_GROUP_REDIRECTION:
			return getRedirectMatcher(txn, oldmatcher);
		case HttpConstants.STATUS_GROUP_CLIENT_ERROR:
			return getAuthenticationMatcher(txn, oldmatcher, cursor);
		default:
			return null;
		}
	}
	
	
	/**
	 * Returns true if the specified message has an empty body (i.e. null or zero-length).
	 * @param message
	 */
	static boolean hasEmptyBody(HttpMessage message) {
		MessageBody body = message.getBody();
		if (body == null || body.getLength() == 0) return true;
		else return false;
	}
	

	/**
	 * Returns an authentication matcher that tests for a response-correlating
	 * authentication header, or null if the current transaction is not pending
	 * authentication.
	 * @param txn1 
	 * @param ancestormatcher 
	 * @param txn1cursor
	 */
	@SuppressWarnings("all")
	private ChainMatcher getAuthenticationMatcher(HttpTransaction txn1, 
			ChainMatcher ancestormatcher, final TransactionCursor txn1cursor) 
	{
		//get the type of authentication being requested; if this is null, it means authentication
		//isn't needed or no correlation can be found; either way, return null
		HttpResponse response = txn1.getResponse();
		final HttpAuthenticationType neededtype = getAuthTypeRequested(response);
		if (neededtype == null) return null;
		
		//setup matching pattern to return - we keep both the needed response tokens and the
		//tokens already in the request - the former need to be used as the indicator of 
		//valid progress to the position in the transaction chain, while the latter are used
		//to help adjust matching behavior
		final ResponseTokenSet neededtokens = getResponseTokens(txn1, neededtype);
		// Without response tokens nothing can correlate an authenticated retry, so no chain starts
		// here.
		if (neededtokens.isEmpty()) return null;
		final RequestTokenSet existingtokens = getRequestTokens(txn1, neededtype);
		
		return new ChainMatcher() {

			//checks for:
			// 1) same request line
			// 2) same Host header
			// 3) same TLS usage
			// 4) new matched authentication header
			// 5) different response status code or different authentication header
			// 6) request body equivalent to that of the core request, with the
			//    exception described below
			
			@SuppressWarnings("boxing")
			public boolean isSuccessor(HttpTransaction txn2, TransactionCursor txn2cursor) {
				HttpRequest rq1 = txn1.getRequest();
				HttpRequest rq2 = txn2.getRequest();
				
				//check the basic request-line and hostname - they must match
				if (!StartLine.isEqual(rq1.getRequestLine(), rq2.getRequestLine())) return false;
				if (!areHeadersEqual(rq1, rq2, HeaderID.HOST)) return false;
				
				//must use same TLS
				if (txn1.isSecure() != txn2.isSecure()) return false;
				
				//if we're upgrading a 4.1 testcase, adjacent transactions are allowed
				if (_upgrade_41_testcase && txn1cursor != null && txn2cursor != null
						&& txn1cursor.page_index == txn2cursor.page_index
						&& txn2cursor.txn_index - txn1cursor.txn_index == 1)
						return true;

				//make sure the correct authentication header is found - the tokens of txn2 that
				//were not already in txn1 must be a valid response to the needed tokens
				RequestTokenSet appliedtokens = getRequestTokens(txn2, neededtype).without(existingtokens);
				if (!appliedtokens.isValidResponseTo(neededtokens)) return false;
				
				//the status code needs to change after authentication, or else we would be looping on the
				//same request
				int successorstatus = txn2.getResponse().getStatusLine().getStatusCode();
				int sourcestatus = txn1.getResponse().getStatusLine().getStatusCode();
				// A request is rejected only when both the status and the authentication header
				// value are unchanged. A repeated status with a new header value still advances
				// the chain.
				if (sourcestatus == successorstatus
						&& areHeadersEqual(rq1, rq2, neededtype.request_header)) return false;
				
				//request body needs to be equivilent to that of the core request as well
				HttpTransaction coretxn = getCoreRequest();
				if (coretxn != null) {
					HttpRequest corereq = coretxn.getRequest();
					if (!isEquivilent(corereq.getBody(), rq2.getBody())) {
						//bodies not equivilent - accept anyway if new tokens were applied,
						// txn2 still gets the authentication status code and its body is empty
						if (appliedtokens.isEmpty() || successorstatus != neededtype.response_status_code
								|| !hasEmptyBody(rq2)) return false;
					}
				}
				
				return true;
			}
			
			
			/**
			 * Returns true if the the request bodies of the specified requests are logically equivilent
			 * @param b1
			 * @param b2
			 */
			private boolean isEquivilent(MessageBody b1, MessageBody b2) {
				//get both bodies as byte buffers
				byte[] buf1 = null, buf2 = null;
				if (b1 != null) buf1 = b1.peekBytes();
				if (b2 != null) buf2 = b2.peekBytes();
				
				int len1 = 0, len2 = 0;
				
				// A null body and null bytes both compare as empty, so a missing body equals a
				// zero-length one. The lengths come from getLength(), not from the array size.
				if (buf1 == null) buf1 = ByteArrayUtils.EMPTY_DATA;
				else len1 = b1.getLength();
				
				if (buf2 == null) buf2 = ByteArrayUtils.EMPTY_DATA;
				else len2 = b2.getLength();
				
				return ByteArrayUtils.equals(buf1, 0, len1, buf2, 0, len2);
			}


			public HttpTransaction getCoreRequest() {
				// The ancestor's core request takes precedence, so across linked matchers the
				// earliest core request found is used.
				if (ancestormatcher != null) {
					HttpTransaction ancestorcore = ancestormatcher.getCoreRequest();
					if (ancestorcore != null) return ancestorcore;
				}
				
				if (existingtokens.isEmpty()) {
					return txn1;
				} else {
					//with existing tokens, txn1 is not to be interpreted as a core request
					//if its body is empty
					if (hasEmptyBody(txn1.getRequest()))
						return null;
					else return txn1;
				}
			}
			
		};
	}
	
	
	/**
	 * Returns a ChainMatcher that matches subsequent non-CONNECT requests to the
	 * destination of the specified CONNECT request, or null if the request
	 * is not a CONNECT.
	 * @param txn1
	 */
	private static ChainMatcher getConnectMatcher(HttpTransaction txn1) {
		//format the given request line into a known destination
		RequestLine requestline = txn1.getRequest().getRequestLine();
		if (!HttpRequestMethod.CONNECT.equals(requestline.getMethod())) {
			return null;
		}
		// This is compared against the host and port of each later request.
		final String destination = requestline.getUrlString();
		
		//return a matcher that matches any subsequent non-CONNECT method request
		//against this destination
		return new ChainMatcher() {

			public boolean isSuccessor(HttpTransaction txn2,
					TransactionCursor cursor) {
				HttpRequest rq2 = txn2.getRequest();
				
				//check for host match
				if (!destination.equals(rq2.getHeaders().getHostPort(txn2.isSecure()))) {
					return false;
				}
				
				//if CONNECT method reappears here, the chain is broken and should stop on txn1
				if (HttpRequestMethod.CONNECT.equals(rq2.getRequestLine().getMethod()))
					return false;
				
				//all good, it's a successor
				return true;
			}

			public HttpTransaction getCoreRequest() {
				// A tunnel has no core request, so an authentication matcher chained after it
				// falls back to its own txn1.
				return null;
			}
			
		};
	}
	
	
	/**
	 * Returns a ChainMatcher that matches a GET request to the location the redirect
	 * response of the specified transaction points to.  Returns null if the response
	 * cannot be handled as a dynamic redirect.
	 * @param txn1
	 * @param ancestormatcher 
	 */
	private static ChainMatcher getRedirectMatcher(HttpTransaction txn1,
			ChainMatcher ancestormatcher) 
	{
		//check default config - dynamic redirect support must be set to true
		if (!SystemProperties.getInstance().getDynamicRedirectSupport()) return null;
		
		//make sure we can handle our destination redirect characteristics
		if (!RedirectInterceptor.canHandleAsDynamicRedirect(txn1.getResponse()))
			return null;
		
		
		//convert the given destination into a known location
		ByteBuffer destination_bytes = RedirectInterceptor.getSanitizedLocation(
				txn1.getResponse().getHeaders());
		// No usable Location value means no redirect chain.
		if (destination_bytes == null) return null;
		String destination = HttpConstants.getDefaultHeaderCharset().decode(
				destination_bytes.asReadOnlyBuffer()).toString();
		
		
		//resolve the destination against the URL of the original request
		String location;
		try {
			URL origin = new URL(txn1.getRequest().getFullURL(txn1.isSecure()));
			URL target = new URL(origin, destination);
			location = target.toExternalForm();
		} catch (MalformedURLException mue) {
			Debug.log.out("AuthenticationDetector.getRedirectMatcher - unable to resolve relative URL", mue); //$NON-NLS-1$
			return null;
		}
		
		//return a matcher that returns true if the specified request URL is equal
		//to the sanitized location of the given response
		return new ChainMatcher() {

			public boolean isSuccessor(HttpTransaction txn2,
					TransactionCursor cursor) {
				String url = txn2.getRequest().getFullURL(txn2.isSecure());
				// Only a GET request to exactly the resolved URL string counts as the redirect
				// target.
				if (!location.equals(url)) return false;
				if (txn2.getRequest().getRequestLine().getMethod() == HttpRequestMethod.GET) return true;
				else return false;
			}

			public HttpTransaction getCoreRequest() {
				HttpTransaction txn = null;
				// With no core request from the ancestor, the redirecting transaction itself is
				// the core request.
				if (ancestormatcher != null) txn = ancestormatcher.getCoreRequest();
				if (txn == null) txn = txn1;
				return txn;
			}
			
		};
	}


	/**
	 * Follows the chain of successor transactions (authentication, redirect and
	 * CONNECT tunneling) starting at the transaction pointed to by the iterator.
	 * 
	 * @return true if any successor was found
	 */
	protected boolean findSuccessors() {
		HttpTransaction txn = _iterator.getTransaction();
		TransactionIterator successor_finder = new TransactionIterator(_iterator);
		boolean successors_found = false;
		ChainMatcher matcher = null;
		HttpTransaction nextmatch;
		TransactionCursor matchcursor, srccursor = _iterator.getCursor();
		// Each successor becomes the new chain head, and its matcher receives the previous matcher
		// as ancestor. The loop ends when no followup matcher exists.
		while ((matcher = getFollowupMatcher(txn, matcher, srccursor)) != null) {
			while (true) {
				// The search moves forward from the last match and never restarts. Non-matching
				// transactions in between are skipped, and reaching the end ends the whole search.
				if (!successor_finder.next()) return successors_found;
				nextmatch = successor_finder.getTransaction();
				matchcursor = null;
				
				//make sure to use the first transaction of any intercept chain for any determinations
				List<HttpTransaction> intercepts = nextmatch.getInterceptedTransactions();
				// For an intercept group the cursor stays null, so the 4.1 adjacency rule cannot
				// apply to it.
				if (intercepts != null && !intercepts.isEmpty()) {
					nextmatch = intercepts.get(0);
				} else {
					matchcursor = successor_finder.getCursor();
				}
				
				if (matcher.isSuccessor(nextmatch, matchcursor)) {
					successors_found = true;
					if (!shouldFindAnotherSuccessor(successor_finder,
							matcher.getCoreRequest())) return successors_found;
					txn = successor_finder.getTransaction();
					srccursor = matchcursor;
					break;
				}
			}
		}
		
		return successors_found;
	}
	

	
	
	/**
	 * Returns true if the specified headers are equal in both messages
	 * @param msg1
	 * @param msg2
	 * @param id
	 */
	static boolean areHeadersEqual(HttpMessage msg1, HttpMessage msg2, HeaderID id) {
		HeaderSet hs1 = msg1.getHeaders(), hs2 = msg2.getHeaders();
		int h1idx = hs1.findHeaderByID(id), h2idx = hs2.findHeaderByID(id);
		// Occurrences are compared in order, and both messages must have the same count; two Host
		// headers against one fails. A header absent from both counts as equal.
		while (h1idx >= 0) {
			if (h2idx < 0) return false;
			if (!ByteArrayUtils.equals(hs1.peekBytes(), hs1.getHeaderValueStart(h1idx), hs1.getHeaderValueLength(h1idx),
				hs2.peekBytes(), hs2.getHeaderValueStart(h2idx), hs2.getHeaderValueLength(h2idx))) {
				return false;
			}
			h1idx = hs1.findHeaderByID(id, h1idx);
			h2idx = hs2.findHeaderByID(id, h2idx);
		}
		if (h2idx >= 0) return false;
		return true;
	}
	
	

	protected static final HttpAuthenticationType[] AUTHTYPES = HttpAuthenticationType.values();
	final boolean _upgrade_41_testcase;
}
