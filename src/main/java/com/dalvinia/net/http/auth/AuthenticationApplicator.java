package com.dalvinia.net.http.auth;

import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.List;
import java.util.ListIterator;

/**
 * Takes a previously recorded test case and adds server and proxy authentication
 * to its requests.
 */
public class AuthenticationApplicator extends TestCaseEnumerationAdapter 
{
	
	
	/**
	 * called for each transaction
	 */
	@Override
	public void transaction(HttpTransaction txn, int number) {
		// Kept for getInsertionPoint and findObjectiveIndexForHeader, which read it while this
		// transaction is being processed.
		_txn = txn;
		
		//get the request info to manipulate
		HttpRequestFieldFacade request = new HttpRequestFieldFacade(txn);
		HeaderSetFacade headers = request.getHeaderSet();
		
		//add any authentication headers required for the request
		applyAuthenticationHeaders(headers, HttpAuthenticationType.SERVER);
		applyAuthenticationHeaders(headers, HttpAuthenticationType.PROXY);
		
		//see if we need to adjust the Content-Length
		FieldFacade body = request.getBody();
		// Only requests with a body are touched. Every Content-Length value becomes the byte
		// length of the body's current source, so it follows any dynamic change to the body.
		if (body != null) {
			List<NameValueFieldFacade> length_headers = headers.getHeadersById(HeaderID.CONTENT_LENGTH);
			for (NameValueFieldFacade length : length_headers)
				length.getValue().setSource(new TransformedDataSource<>(
						DataSourceInitializer.createAutomaticContext(), 
						body.getCurrentSource(true), ByteLengthTransform.INSTANCE), false,
						DataSourceReplacementConflictHandler.REPLACE_ALL);
		}
	}
	
	private final DataSourceInitializer _source_init = 
		DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
	
	
	/**
	 * Apply authentication headers, if needed.
	 */
	private void applyAuthenticationHeaders(HeaderSetFacade headers, HttpAuthenticationType authtype) {
		//check whether the transaction has this header type now
		List<NameValueFieldFacade> authheaders = headers.getHeadersById(authtype.request_header);
		// With no header of this type, a new dynamic one is inserted. When headers already exist,
		// they are replaced in place instead.
		if (authheaders.isEmpty()) {
			//new authentication header(s) need to be added - poll in a source for it
			DataSource source = headers.getCurrentSource(false);
			
			//special case - check to see if a previous source merge on pass-through of the replaced header already included
			// this as its auth source - prune the dup source if so
			for(AuthenticationDataSource ds: DataSourceAnalyzer.findReferencedDataSourcesOfType(source, AuthenticationDataSource.class)) {
				// An authentication source of this type is already referenced, so inserting
				// another would duplicate the header.
				if (ds.getAuthenticationType() == authtype) return;
			}
			
			//otherwise, insert a new authentication header
			if (source instanceof PartitionableDataSource) {
				PartitionableDataSource partsource = (PartitionableDataSource)source;
				// A zero-length region at the insertion point with INSERT_BEFORE adds the new
				// source without overwriting any existing bytes.
				PartitionableDataSource inserted = partsource.replaceRegion(
						getInsertionPoint(authtype.request_header), 0, 
						new AuthenticationDataSource(_source_init, authtype),
						DataSourceReplacementConflictHandler.INSERT_BEFORE);
				headers.setSource(inserted, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
			} else {
				// A source that cannot be partitioned is left unchanged. This log line is the only
				// trace.
				Debug.log.out("AuthenticationApplicator - unable to insert authentication header into source "+source);
			}
		} else {
			//one or more headers exist, we need to fix them as applicable
			for(NameValueFieldFacade authheader: authheaders) {
				try {
					//make sure it isn't a bearer token
					DataSource recordedSource = authheader.getValue().getRecordedSource();
					// Prefer the recorded source's text and fall back to the current string value.
					// Either one may be null.
					String authValue = (recordedSource != null) ? recordedSource.toString() : 
					                     authheader.getValue().getStringValue();
					
					//debug logging of the auth header, without its value
					Debug.log.out("AuthenticationApplicator - checking auth header value: " + 
					    (authValue != null ? authValue.length() + " characters" : "null"));
					
					if (authValue != null) {
						String normalizedValue = authValue.trim().toLowerCase();
						// The match is case-insensitive after trimming, so "  Bearer abc" counts.
						// Bearer values are kept exactly as recorded.
						boolean isBearerToken = normalizedValue.startsWith("bearer ") || 
						    (normalizedValue.startsWith("authorization:") && 
						     normalizedValue.contains("bearer "));
						
						if (isBearerToken) {
							//preserve bearer tokens
							continue;
						}
					}
					
					//replace authorization header with dynamic data
					authheader.setSource(new AuthenticationDataSource(_source_init, authtype), 
							false, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
				} catch (DataSourceReplacementException ex) {
					// A failed replacement is logged, and the loop goes on with the remaining
					// headers.
					Debug.log.out("AuthenticationApplicator - unable to apply authentication header source", ex);
				}
			}
		}
	}

	//the following members are used for iterating/creating request headers
	private HttpTransaction _txn;
	
	
	//get the proper insertion point for the specified new header
	private int getInsertionPoint(HeaderID header) {
		HeaderSet reqheaders = _txn.getRequest().getHeaders();
		// Precondition: only called when the request lacks this header, which
		// applyAuthenticationHeaders checks first.
		if (reqheaders.findHeaderByID(header) >= 0)
			throw new IllegalArgumentException("trying to insert a header that already exists");  //should never happen in this context
		
		//find the insertion point in the original source for the un-changed request
		// the basic rule here is to find the header's position in the latest
		// intercepted transaction that has it.
		int headerindex = findObjectiveIndexForHeader(header);
		// If no intercepted transaction has the header, it is inserted at offset 0.
		if (headerindex < 0) return 0;
		
		//we have an objective index in the target source - insert before the number below, if valid,
		// or at the end of the header list if an invalid insertion index was found
		HeaderSetMap map = reqheaders.getMap();
		int numheaders = map.getNumberHeaders();
		// An index past the last header means append after it. For example, with 3 headers and
		// index 5, the result is the start of header 2 plus its length.
		if (headerindex >= numheaders && numheaders > 0) {
			int lastheader = numheaders - 1;
			return map.getHeaderStartIndex(lastheader) + map.getHeaderLength(lastheader);
		} else {
			return map.getHeaderStartIndex(headerindex);
		}
	}
	
	
	/**
	 * Finds the index of the header in the latest intercepted transaction containing it
	 * @param header
	 * @return the header index, or -1 if not found
	 */
	private int findObjectiveIndexForHeader(HeaderID header) {
		List<HttpTransaction> intercepts = _txn.getInterceptedTransactions();
		if (intercepts == null) return -1;
		int match;
		// Walk backward from the end, so the latest intercept that has the header decides the
		// index.
		ListIterator<HttpTransaction> li = intercepts.listIterator(intercepts.size());
		while (li.hasPrevious()) {
			HttpTransaction intercept = li.previous();
			match = intercept.getRequest().getHeaders().findHeaderByID(header);
			if (match >= 0) return match;
		}
		
		//no header found - return -1
		return -1;
	}

}
