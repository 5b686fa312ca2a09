package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionList;

import java.util.Enumeration;

/**
 * Runs one pass over a test case and collects transactions matching any enabled criterion.
 * Criteria are combined as OR, not AND. A null field or a false flag disables that criterion.
 */
public class MessageSearchEngine
{
	/**
	* Constructor for search engine.
	*/
	public MessageSearchEngine(HTTPTestCase testcase)
	{
		_testcase = testcase;
	}

	/**
	* Starts search for all component messages that match search criteria.
	*/
	public HttpTransactionList findTransactions()
	{
		HttpTransactionList found = new HttpTransactionList();
		// Every direct child of the test case is assumed to be a WebPage; any other child type
		// throws ClassCastException.
		Enumeration pages = _testcase.getChildren();
		while (pages.hasMoreElements()) {
			WebPage page = (WebPage) pages.nextElement();
			findTransactions( page, found );
		}
		// Returns null rather than an empty list when nothing matches, so callers must check for
		// null.
		if (found.size() > 0)
			return (found);

		return (null);
	}

	/**
	* Searches for HttpTransactions by given parameters and places resulting list
	* in HttpTransactionList parameter.
	*/
	public void findTransactions(WebPage page, HttpTransactionList found)
	{
		Enumeration txns = page.getChildren();
		while (txns.hasMoreElements()) {
			// Page children are wrappers, so the transaction is unwrapped before it is checked.
			CompositeWrapper element = (CompositeWrapper) txns.nextElement();
			HttpTransaction txn = (HttpTransaction) element.getWrappedObject();
			// Each enabled criterion is tested on its own and calls addTransaction on its own
			// match. A transaction matching two criteria reaches addTransaction twice.
			if (_header_id != null) {
				if (findByHeader( txn, _header_id )) {
					found.addTransaction( txn );
				}
			}
			if (_param_name != null) {
				if (findByParameterName( txn, _param_name )) {
					found.addTransaction( txn );
				}
			}
			if (_param_value != null) {
				if (findByParameterValue( txn, _param_value )) {
					found.addTransaction( txn );
				}
			}
			if (_field_value != null) {
				if (findByFormFieldValue( txn, _field_value )) {
					found.addTransaction( txn );
				}				
			}
			if (_basic_auth) {
				if (findByBasicAuth( txn )) {
					found.addTransaction( txn );
				}
			}
			if (_ntlm_auth) {
				if (findByNtlmAuth( txn )) {
					found.addTransaction( txn );
				}				
			}
		}
	}

	/**
	* Searches for Post HttpTransaction that has form field of a given value.
	* 
	* @param txn Checked HttpTransaction.
	* @param name Name of the form field value.
	* @return true if match is found, false otherwise.
	*/
	private boolean findByFormFieldValue(HttpTransaction txn, String name)
	{
		// Only POST requests are examined; any other method returns false before the body is
		// parsed.
		if (txn.getRequest().getRequestLine().getMethod() != HttpRequestMethod.POST) {
			return (false);
		}
		BodyFieldMap field_map = BodyFieldMap.getMap( txn.getRequest() );
		// The argument is compared against field values, not field names, despite the parameter
		// name.
		int index = field_map.findFieldByValue( name );
		if (index != -1) {
			return (true);
		}
		return (false);
	}

	/**
	* Searches for HttpTransaction that has query parameter of a given value.
	* @param txn Checked HttpTransaction.
	* @param param_value Name of the value.
	* @return true if match is found, false otherwise.
	*/
	private boolean findByParameterValue(HttpTransaction txn, String param_value)
	{
		int index = txn.getRequest().getRequestLine().getUrl().findQueryParameterValue( param_value );
		if (index != -1) {
			return (true);
		}
		return (false);
	}

	/**
	* Searches for HttpTransaction that has query parameter by a given name.
	* @param txn Checked HttpTransaction.
	* @param param_name Name of the query parameter.
	* @return true if match is found, false otherwise.
	*/
	private boolean findByParameterName(HttpTransaction txn, String param_name)
	{
		int index = txn.getRequest().getRequestLine().getUrl().findQueryParameter( param_name );
		if (index != -1) {
			return (true);
		}
		return (false);
	}

	/**
	* Searches for HttpTransaction that has prespecified header.
	* @param txn Checked HttpTransaction.
	* @param id Searched HeaderID.
	* @return true if match is found, false otherwise.
	*/
	private boolean findByHeader(HttpTransaction txn, HeaderID id)
	{
		int index = txn.getRequest().getHeaders().findHeaderByID( id );
		if (index != -1) {
			return (true);
		}
		return (false);
	}

	/**
	* Searches for HttpTransaction that uses basic authentication.
	* @param txn Checked HttpTransaction.
	* @return true if match is found, false otherwise.
	*/
	private boolean findByBasicAuth(HttpTransaction txn)
	{
		// Only the request's Authorization header is inspected; a missing header means no match.
		String strHeader = txn.getRequest().getHeaders().getHeaderValueByID( HeaderID.AUTHORIZATION );
		if (strHeader == null)
			return (false);

		// The scheme prefix is compared case-insensitively, so "Basic" and "BASIC" both match.
		return (strHeader.toLowerCase().startsWith( "basic" ));
	}

	/**
	* Searches for HttpTransaction that uses NTLM authentication.
	* @param txn Checked HttpTransaction.
	* @return true if match is found, false otherwise.
	*/
	private boolean findByNtlmAuth(HttpTransaction txn)
	{
		String strHeader = txn.getRequest().getHeaders().getHeaderValueByID( HeaderID.AUTHORIZATION );
		if (strHeader == null)
			return (false);

		// The scheme prefix is compared case-insensitively, the same as the BASIC check.
		return (strHeader.toLowerCase().startsWith( "ntlm" ));
	}

	/**
	* Search for HttpTransaction by HeaderID.
	* @return List of the matching HttpTransactions.
	*/
	public static HttpTransactionList findByHeader(HTTPTestCase testcase, HeaderID header_id)
	{
		// Each static helper builds a fresh engine with exactly one criterion enabled, so the OR
		// of criteria never applies here. Like findTransactions, it returns null when nothing
		// matches.
		MessageSearchEngine engine = new MessageSearchEngine( testcase );
		engine.setHeaderID( header_id );
		return (engine.findTransactions());
	}

	/**
	* Set header ID for search.
	* @param header_id Header ID of interest.
	*/
	public void setHeaderID(HeaderID header_id)
	{
		_header_id = header_id;
	}

	/**
	* Search for HttpTransaction by query parameter.
	* @return List of the matching HttpTransactions.
	*/
	public static HttpTransactionList findByQueryParameterName(HTTPTestCase testcase, String name)
	{
		MessageSearchEngine engine = new MessageSearchEngine( testcase );
		engine.setParameterName( name );
		return (engine.findTransactions());
	}

	/**
	* Set query parameter name for search.
	* @param name Query parameter name.
	*/
	public void setParameterName(String name)
	{
		_param_name = name;
	}

	/**
	* Search for HttpTransaction by query parameter value.
	* @return List of the matching HttpTransactions.
	*/	
	public static HttpTransactionList findByQueryParameterValue(HTTPTestCase testcase, String value)
	{
		MessageSearchEngine engine = new MessageSearchEngine( testcase );
		engine.setParameterValue( value );
		return (engine.findTransactions());
	}

	/**
	* Set query parameter value for search.
	* @param value Query parameter value.
	*/
	public void setParameterValue(String value)
	{
		_param_value = value;
	}

	/**
	* Search for HttpTransaction by form field value.
	* @return List of the matching HttpTransactions.
	*/	
	public static HttpTransactionList findByFormFieldValue(HTTPTestCase testcase, String value)
	{
		MessageSearchEngine engine = new MessageSearchEngine( testcase );
		engine.setFormFieldValue( value );
		return (engine.findTransactions());
	}

	/**
	* Set form field value for search.
	* @param value Form field value.
	*/
	public void setFormFieldValue(String value)
	{
		_field_value = value;
	}

	/**
	* Searches for HttpTransaction that use BASIC authentication.
	*/
	public static HttpTransactionList findByBasicAuth(HTTPTestCase testcase)
	{
		MessageSearchEngine engine = new MessageSearchEngine( testcase );
		engine.setBasicAuthentication( true );
		return (engine.findTransactions());
	}

	/**
	* Sets BASIC authentication option for search engine.
	* @param enabled true to search for transactions using BASIC authentication.
	*/
	public void setBasicAuthentication(boolean enabled)
	{
		_basic_auth = enabled;
	}

	/**
	* Searches for HttpTransactions that use NTLM authentication.
	* @return same as findTransactions()
	*/
	public static HttpTransactionList findByNtlmAuth(HTTPTestCase testcase)
	{
		MessageSearchEngine engine = new MessageSearchEngine( testcase );
		engine.setNtlmAuthentication( true );
		return (engine.findTransactions());
	}
	
	/**
	* Set NTLM authentication option for search engine.
	* @param enabled true to search for transactions using NTLM authentication.
	*/
	public void setNtlmAuthentication(boolean enabled)
	{
		_ntlm_auth = enabled;
	}

	/**
	* Finds total number of stored filters in given testcase.
	* 
	* @return number of filters in the testcase.
	*/
	public static int countFilters(HTTPTestCase testcase)
	{
		// The local class keeps a running total across enumerator callbacks, because the adapter
		// callback returns nothing.
		class Counter extends TestCaseEnumerationAdapter
		{
			int num_filters = 0;
			public void transaction(HttpTransaction txn, int number)
			{
				// Adds this transaction's filter count; the total is the sum over every
				// transaction the enumerator visits.
				num_filters += txn.getFilters().size();
			}
		};

		Counter counter = new Counter();
		new TestCaseEnumerator( testcase, counter ).enumerate();
		return (counter.num_filters);
	}

	/**
	* Finds total number of stored extractors in given testcase.
	* 
	* @return number of extractors in the testcase.
	*/
	public static int countExtractors(HTTPTestCase testcase)
	{
		class Counter extends TestCaseEnumerationAdapter
		{
			int num_extractors = 0;
			public void transaction(HttpTransaction txn, int number)
			{
				// Sums extractor counts over every visited transaction, the same pattern as
				// countFilters.
				num_extractors += txn.getExtractors().size();
			}
		}

		Counter counter = new Counter();
		new TestCaseEnumerator( testcase, counter ).enumerate();
		return (counter.num_extractors);
	}

	private HeaderID _header_id = null;
	private String _param_name = null;
	private String _param_value = null;
	private String _field_value = null;
	private HTTPTestCase _testcase = null;
	private boolean _basic_auth = false;
	private boolean _ntlm_auth = false;
}
