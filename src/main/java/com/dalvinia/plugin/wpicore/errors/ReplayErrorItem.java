/*
 * Holds one replay error in display form: elapsed time, description, URL and a transaction title,
 * together with the transaction that caused it.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

public class ReplayErrorItem {
	long _time;
	String _description;
	String _url;
	
	public ReplayErrorItem(com.aldelix.util.Error error, HttpTransaction txn,HttpTransaction txn_title, HTTPTestCase parent_tc) {
		// Time is given relative to the test case start when the error comes later, so a start of
		// 1000 and an error at 1500 give 500; otherwise the raw time is kept.
		if(parent_tc != null && error.getTime()>parent_tc.getStartTime()) _time = error.getTime() - parent_tc.getStartTime();
		else _time = error.getTime();
		
		if(parent_tc == null) _txn_title = "";
		else if(txn_title == null) _txn_title = parent_tc.getTitle(txn);
		else _txn_title = parent_tc.getTitle(txn_title);
		
		_description = error.toString();
		
		if(txn == null) _url = "";
		else _url = txn.getRequest().getFullURL(txn.isSecure());
		
		_txn = txn;
	}
	
	public String getTxnTitle(){
		return _txn_title;
	}
	
    /**
     * True only when the transaction has a response with a body.
     */
    public boolean containsPage() {
        if (_txn != null) {
            HttpResponse response = _txn.getResponse();
            if (response != null && response.getBody() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean containsHeaders() {
        if (_txn != null && _txn.getRequest() != null) {
            return true;
        }
        return false;
    }
	
    private String _txn_title = "";
    HttpTransaction _txn;
}
