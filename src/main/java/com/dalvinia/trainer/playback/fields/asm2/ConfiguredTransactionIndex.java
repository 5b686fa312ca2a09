/*
 * Indexes recorded HTTP transactions by cursor so field detectors can look up earlier responses.
 * indexTransaction is called once per transaction: it appends the cursor to a master list and
 * groups it under its normalized response content type. For text/html bodies it also copies input
 * value attributes and anchor query-string values into a value-to-cursors map.
 * getRelevantTransactions walks the master list backwards and yields only cursors ordered before
 * the field's own cursor. findTransactionsContainingValue and hasValue answer exact-string lookups
 * against the extracted values.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ConfiguredTransactionIndex
{
		
	/**
	 * A null cursor or transaction throws NullPointerException before anything is recorded. A
	 * transaction with no response still goes into the master list but into no other index. A
	 * response without a Content-Type header is not grouped, and because its type stays null, no
	 * values are extracted from it.
	 */
	public void indexTransaction (final TransactionCursor cursor,
								  final HttpTransaction trx)
	{
		if (cursor == null)
			throw new NullPointerException ("cursor");
		if (trx == null)
			throw new NullPointerException ("transaction");
		
		this._all_transactions.add (cursor);
		final HttpResponse response = trx.getResponse ();
		if (response != null) {
			final String content_type_header = response.getHeaders ().getHeaderValueByID (HeaderID.CONTENT_TYPE);
			String indexed_ctype = null;
			if (content_type_header != null) {
				indexed_ctype = normalizeContentType (content_type_header);
				List<TransactionCursor> bytype_list = this._by_content_type.get (indexed_ctype);
				if (bytype_list == null) {
					bytype_list = new ArrayList<TransactionCursor> ();
					this._by_content_type.put (indexed_ctype, bytype_list);
				}
				bytype_list.add (cursor);
			}
			// Receives the normalized type, which may be null; extraction runs only when that type
			// equals text/html.
			extractAndIndexValues (cursor, response, indexed_ctype);
		}
	}
	
	/**
	 * The size is captured when the iterator is created, so cursors indexed later are not visited,
	 * though entries are read from the live list by index on each advance. The first match is
	 * primed in the initializer, so hasNext is accurate before any call to next.
	 */
	public Iterator<TransactionCursor> getRelevantTransactions (final FieldSource fieldsource)
	{
		int snapshotSize = _all_transactions.size();
		final TransactionCursor limit = fieldsource.getCursor();
		
		return new Iterator<>() {
			private int index = snapshotSize - 1; // Scan backwards for newest first
			private TransactionCursor _next;
			
			{
				advance();
			}
			
			private void advance() {
				_next = null;
				while (index >= 0) {
					TransactionCursor candidate = _all_transactions.get(index--);
					// The comparison is strict, so a candidate equal to the field's own cursor is
					// skipped.
					if (candidate.compareTo(limit) < 0) { // Before limit
						_next = candidate;
						break;
					}
				}
			}
			
			@Override
			public boolean hasNext() {
				return _next != null;
			}
			
			@Override
			public TransactionCursor next() {
				if (_next == null) 
					throw new NoSuchElementException();
				
				TransactionCursor result = _next;
				advance();
				return result;
		}
		    @Override
		    public void remove() {
		    	throw new UnsupportedOperationException();
			}
		};
	}
	public int size ()
	{
		return this._all_transactions.size ();
	}
	
	/**
	 * Returns a fresh copy that callers may modify, ordered by when each cursor first produced the
	 * value. The lookup is exact and case-sensitive, so "ABC" does not find "abc".
	 */
	public List<TransactionCursor> findTransactionsContainingValue (final String value)
	{
		if (value == null)
			return Collections.<TransactionCursor>emptyList();
		
		final LinkedHashSet<TransactionCursor> trans = this._value_to_transactions.get (value);
		if (trans == null)
			return Collections.<TransactionCursor>emptyList();
		
		return new ArrayList<TransactionCursor>(trans);
	}
	
	public boolean hasValue (final String value)
	{
		if (value == null)
			return false;
		return _value_to_transactions.containsKey (value);
	}
	/**
	 * The comparison is exact, so "True" or "YES" are still indexed.
	 */
	private static final Set<String> COMMON_VALUES = new HashSet<String> ();
	/**
	 * Passes through, in source order, only cursors strictly before the limit. It looks ahead one
	 * element, so constructing it already consumes from the source.
	 */
	private static class FilteredIterator implements Iterator<TransactionCursor> {
		private final Iterator<TransactionCursor> _source;
		private final TransactionCursor _limit;
		private TransactionCursor _next;
		
		public FilteredIterator(final Iterator<TransactionCursor> source,
								final TransactionCursor limit) {
			this._source = source;
			this._limit = limit;
			advance();
		}
		
		@Override
		public boolean hasNext() {
			return _next != null;
		}
		
		@Override
		public TransactionCursor next() {
			if (_next == null) {
				throw new NoSuchElementException();
		}
			
			TransactionCursor result = _next;
			advance();
			return result;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
			        
		private void advance() {
			_next = null;
			while (_source.hasNext()) {
				TransactionCursor candidate = _source.next();
				if (candidate.compareTo(_limit) < 0) {
					_next = candidate;
			        break;
			    }
			}
		}
	}
		
	
	static {
		COMMON_VALUES.add ("true");
		COMMON_VALUES.add ("false");
		COMMON_VALUES.add ("0");
		COMMON_VALUES.add ("1");
		COMMON_VALUES.add ("yes");
		COMMON_VALUES.add ("no");
	}
	
	/**
	 * Drops everything after the first ';', trims and lowercases, so " Text/HTML; charset=UTF-8"
	 * becomes "text/html".
	 */
	private String normalizeContentType (final String content_type)
	{
		int param_start = content_type.indexOf (';');
		String ctype_raw = content_type;
		if (param_start >= 0)
			ctype_raw = ctype_raw.substring (0, param_start);
		return ctype_raw.trim ().toLowerCase ();
	}
	
	private void extractAndIndexValues (final TransactionCursor cursor,
										final HttpResponse response,
										final String indexed_ctype)
	{
		if (response == null || response.getContent () == null)
			return;
		
		if (indexed_ctype == null || !indexed_ctype.equals ("text/html"))
			return;
		
		final String page_text = response.getTextContent ();
		if (page_text == null || page_text.isEmpty ())
			return;
							
		extractFormInputValues (page_text, cursor);
		extractUrlParameterValues (page_text, cursor);
	}
	
	/**
	 * Each "<input" match is cut at the next '>', and only a double-quoted value attribute is
	 * read; the search is case-sensitive, so "<INPUT" and value='x' are missed. For <input
	 * name="t" value="abc123"> the offset of 7 skips past value=" and "abc123" is indexed, while
	 * value="" fails value_end > value_pos and is ignored.
	 */
	private void extractFormInputValues (final String html,
										 final TransactionCursor cursor)
	{
		int pos = 0;
		while ((pos = html.indexOf ("<input", pos)) >= 0) {
			int end_tag = html.indexOf ('>', pos);
			// An unterminated tag near the end of the page stops the scan.
			if (end_tag < 0) {
				break;
			}
			
			String tag = html.substring (pos, end_tag + 1);
			int value_pos = tag.indexOf ("value=\"");
			if (value_pos >= 0) {
				value_pos += 7;
				int value_end = tag.indexOf ('"', value_pos);
				if (value_end > value_pos) {
					String value = tag.substring (value_pos, value_end);
					if (!isCommonValue (value) && !isValueTooLong (value)) {
						indexValue (value, cursor);
					}
				}
			}
			pos = end_tag + 1;
		}
	}
	
	/**
	 * Reads only anchors written as "<a " with a double-quoted href. The query after the first '?'
	 * is split on '&', and each value after the first '=' is taken. For
	 * href="/p?id=42&x=&sid=a%20b", "42" and "a b" are indexed, while "x=" is skipped because its
	 * '=' is the last character; a nameless "=v" is skipped the same way.
	 */
	private void extractUrlParameterValues (final String html,
										    final TransactionCursor cursor)
	{
		int pos = 0;
		while ((pos = html.indexOf ("<a ", pos)) >= 0) {
			int end_tag = html.indexOf ('>', pos);
			if (end_tag < 0) {
				break;
			}
			
			String tag = html.substring (pos, end_tag + 1);
			int href_pos = tag.indexOf ("href=\"");
			if (href_pos >= 0) {
				href_pos += 6;
				int href_end = tag.indexOf ('"', href_pos);
				if (href_end > href_pos) {
					String href = tag.substring (href_pos, href_end);
					int query_pos = href.indexOf ('?');
					if (query_pos >= 0) {
						String query = href.substring (query_pos + 1);
						int start = 0;
						while (start < query.length()) {
							int end = query.indexOf ('&', start);
							if (end == -1) {
								end = query.length ();
							}
							String param = query.substring (start, end);
							int eq_pos = param.indexOf ('=');
							if (eq_pos > 0 && eq_pos < param.length () - 1) {
								String value = param.substring (eq_pos + 1);
								// Decode URL-encoded values
								if (value.indexOf ('%') >= 0) {
									value = urlDecode (value);
								}
								if (!isCommonValue (value) && !isValueTooLong (value)) {
									indexValue (value, cursor);
								}
							}
							// A trailing '&' leaves start equal to the length, which ends the
							// loop.
							start = end + 1;
						}
					}
				}
			}
			pos = end_tag + 1;
		}
	}
	
	/**
	 * Decoding also turns '+' into a space, but it only runs when a '%' is present. A malformed
	 * escape such as "%zz" makes the decoder throw, and the raw value is kept.
	 */
	private String urlDecode (final String value)
	{
		try {
			return URLDecoder.decode (value, "UTF-8");
		} catch (Exception e) {
			return value; // Return original if decoding fails
		}
	}
	/**
	 * The LinkedHashSet keeps one entry per cursor for each value, so a value repeated on one page
	 * records the cursor once.
	 */
	private void indexValue (final String value,
		    					 final TransactionCursor cursor)
	{
		LinkedHashSet<TransactionCursor> trans = this._value_to_transactions.get (value);
		if (trans == null) {
			trans = new LinkedHashSet<TransactionCursor>();
			this._value_to_transactions.put (value, trans);
		}
		trans.add (cursor);
	}
	
	private boolean isCommonValue (final String value)
	{
		if (value == null || value.isEmpty ())
			return true;
		return COMMON_VALUES.contains (value);
	}
	
	private boolean isValueTooLong (final String value)
	{
		// A value of exactly 1024 characters is still indexed.
		return value.length () > 1024;
	}
	/**
	 * An ArrayList does not deduplicate, so a cursor indexed twice appears twice in its type's
	 * list.
	 */
	private volatile Map<String,List<TransactionCursor>> _by_content_type = new HashMap<String,List<TransactionCursor>> ();
	private volatile List<TransactionCursor> _all_transactions = new ArrayList<TransactionCursor> ();
	private volatile Map<String,LinkedHashSet<TransactionCursor>> _value_to_transactions = new HashMap<String,LinkedHashSet<TransactionCursor>> ();
}
