package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Pairs a testcase with the transaction that failed in it, for display in reports. Every getter
 * dereferences the transaction, so it must not be null.
 */
public class TestcaseErrorModel {

	private HTTPTestCase _testcase;

	private HttpTransaction _txn;

	/**
	 * Create a new instance that contains the specified testcase
	 *  and the httptransaction that caused the error
	 * @param testcase the testcase
	 * @param txn the transaction with the error
	 */
	public TestcaseErrorModel(HTTPTestCase testcase, HttpTransaction txn) {
		_testcase = testcase;
		_txn = txn;
	}
	
	/**
	 * Get the error type
	 */
	public String getType() {
		String result = "";
		// A validation error takes precedence over the response status, even when a response with
		// a valid status exists.
		if (_txn.getError() instanceof ValidationError) {
			result = TextFactory.getText("TestcaseErrorModel.type.validation");
		} else if (_txn.getResponse() != null) {
			int status = _txn.getResponse().getStatusLine().getStatusCode();
			// A status code of zero or less is classified as a network error rather than an HTTP
			// error.
			if (status > 0) {
				result = TextFactory.getText("TestcaseErrorModel.type.http");
			} else {
				result = TextFactory.getText("TestcaseErrorModel.type.network");
			}
		} else {
			result = TextFactory.getText("TestcaseErrorModel.type.unknown");
		}
		return result;
	}
	
	/**
	 * Get the error description
	 */
	public String getDescription() {
		// Stays empty when there is neither a validation error nor a response. getType() returns
		// the "unknown" text in that case.
		String result = "";
		if (_txn.getError() instanceof ValidationError) {
			result = _txn.getError().getLongDescription();
		} else if (_txn.getResponse() != null) {
			int status = _txn.getResponse().getStatusLine().getStatusCode();
			if (status > 0) {
				// For example, status 404 with reason phrase "Not Found" gives "404 Not Found".
				result = Integer.toString(status) + " " + _txn.getResponse().getStatusLine().getReasonPhrase();
			} else {
				result = _txn.getResponse().getStatusLine().getReasonPhrase();
			}
		}
		return result;
	}
	
	public String getTitle() {
		return _testcase.getTitle(_txn);
	}
}
