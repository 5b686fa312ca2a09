/*
 * Pairs one field with the cursor of its transaction in the test case, and derives that
 * transaction from the field's enclosing request. The URL is worked out by the base class and kept
 * after the first successful call.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;

public class FieldSource extends BaseTransactionSource implements RequestSource {
	/**
	 * Convenience constructor that accepts a HTTPTestCase and looks up the cursor of the field's transaction in it
	 */
	public FieldSource(FieldFacade field, HTTPTestCase testcase) {
		if (field == null) {
			throw new NullPointerException("field");
		}
		_field = field;
		// _field must already be set here, because getTransaction() finds the transaction through
		// the field's request; the iterator is then seeked to it to obtain the cursor.
		TransactionIterator iterator = new TransactionIterator(testcase);
		iterator.seek(getTransaction());
		_cursor = iterator.getCursor();
	}

	FieldSource(FieldFacade field, TransactionCursor cursor) {
		if (field == null) {
			throw new NullPointerException("field");
		}
		_field = field;
		_cursor = cursor;
	}

	public FieldFacade getField() {
		return _field;
	}

	public HttpRequestFieldFacade getRequest() {
		return FieldFacades.getRequest(getField());
	}

	public HttpTransaction getTransaction() {
		HttpRequestFieldFacade request = getRequest();
		
		// A field with no enclosing request has no transaction, so callers must handle null.
		if (request == null) {
			return null;
		}
		return request.getTransaction();
	}

	public TransactionCursor getCursor() {
		return _cursor;
	}
	
	public URL getUrl() throws MalformedURLException {
		// A failed lookup throws before anything is stored, so the next call tries again; only a
		// non-null result stops later recomputation.
		if (_url == null) {
			_url = super.getUrl();
		}
		return _url;
	}

	// BEGIN FIELDS
	private final FieldFacade _field;
	private URL _url;
	private final TransactionCursor _cursor;
	// END FIELDS
}
