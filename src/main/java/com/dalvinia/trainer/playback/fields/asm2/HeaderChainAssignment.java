/*
 * Tracks a header value that is handed along a series of transactions, with each response header
 * feeding a later request. The constructor finds the request header in the first transaction and
 * keeps the field its value came from. initalizeSourcePrerequisites puts an extractor seeded from
 * that field on the first transaction. It then puts one shared extractor, seeded from this
 * variable's own source, on every later transaction. The constructor, suggestVariableName and the
 * first extractor all read the first list entry, so an empty list fails in the constructor.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * User state specifically from headers. This is for tracking values
 * that come from a chain of headers in a series of transactions.
 */
class HeaderChainAssignment extends UserStateVariableAssignment
{
	/**
	 * Request header value in the first transaction, or null when that request lacks the header;
	 * the first extractor then gets a null seed and getDependancies falls back to the superclass.
	 */
	private final FieldFacade _initial_value;
	private final HeaderID _response_header;
	private final List<HttpTransaction> _transactions;

	HeaderChainAssignment(HeaderID response, HeaderID request, String requestHeaderName,
		List<HttpTransaction> transactions, FieldAssignmentHarness harness)
	{
		_response_header = response;
		_transactions = transactions;
		HttpTransaction txn = transactions.get(0);	//  extract the first source value
		_initial_value = getDependantValue(txn, request, requestHeaderName, harness);
	}
		
	private static FieldFacade getDependantValue(HttpTransaction txn, HeaderID requestheader, String requestHeaderName,
		FieldAssignmentHarness harness)
	{
		// CUSTOM headers have no fixed ID, so they are looked up by name; other headers are looked
		// up by ID, and a negative index means the header is absent.
		int headerindex = requestheader.equals(HeaderID.CUSTOM)
			? txn.getRequest().getHeaders().findHeaderByName(requestHeaderName)
			: txn.getRequest().getHeaders().findHeaderByID(requestheader);
		if (headerindex < 0)
			return null;
		HttpRequestFieldFacade requestfield = harness.getRequestField(txn);
		HeaderSetFacade requestheaders = requestfield.getHeaderSet();
		// Relies on the header set facade listing its children in the same order as the raw
		// request headers, so the raw index selects the matching facade child.
		NameValueFieldFacade headerfield = (NameValueFieldFacade)
			requestheaders.getChildren().get(headerindex);
		return headerfield.getValue();
	}
		
	@Override
	protected String suggestVariableName(AssignmentContext context)
	{
		HttpTransaction firsttxn = _transactions.get(0);
		String url = firsttxn.getRequest().getFullURL(firsttxn.isSecure());
		// Appending the first request's full URL gives chains that start at different URLs
		// distinct variable names.
		return super.suggestVariableName(context) + "_" + url;
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		super.initalizeSourcePrerequisites(context);

		// the first transaction gets an extractor seeded with the initial value
		Iterator<HttpTransaction> transactions = _transactions.iterator();
		DataSource initialsource = null;
		if (_initial_value != null)
			initialsource = _initial_value.getCurrentSource(true);
		HeaderValueExtractor last_extractor = new HeaderValueExtractor(_response_header,
			getVariableName(context), initialsource);
		addExtractor(last_extractor, transactions.next());
		// A chain of one transaction needs no shared extractor.
		if (!transactions.hasNext())
			return;

		// the remaining transactions share one extractor that uses the variable's current source
		initialsource = getSource(context);
		HeaderValueExtractor extractor = new HeaderValueExtractor(_response_header,
			getVariableName(context), initialsource);
		prepareExtractor(extractor);
		// A do-while is used because hasNext was already checked above; the same extractor
		// instance is added to each remaining transaction.
		do
		{
			transactions.next().getExtractors().addExtractor(extractor);
		}
		while (transactions.hasNext());
	}

	@Override
	public Set<FieldFacade> getDependancies()
	{
		if (_initial_value != null)
			return Collections.singleton(_initial_value);
		return super.getDependancies();
	}

	@Override
	public int hashCode()
	{
		return (super.hashCode() ^ _transactions.hashCode()
			^ Utils.lookupHash(_initial_value)) + _response_header.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		
		HeaderChainAssignment that = (HeaderChainAssignment)obj;
		if (!_transactions.equals(that._transactions))
			return false;
		if (!_response_header.equals(that._response_header))
			return false;
		// Utils.equal is used because either initial value may be null.
		if (!Utils.equal(_initial_value, that._initial_value))
			return false;
		return true;
	}
}
