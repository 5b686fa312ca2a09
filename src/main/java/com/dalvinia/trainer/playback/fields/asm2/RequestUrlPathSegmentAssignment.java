/*
 * Registers an extractor that writes one segment of a transaction's request URL path into the
 * assignment's user variable. The extractor is created in initalizeSourcePrerequisites, after the
 * base class setup, and is attached to the stored source transaction. Equality and hashing rely on
 * the transaction's identity plus the segment index.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RequestUrlPathSegmentExtractor;

/**
 * Assigns a segment of the request path to the user variable
 * 
 *
 */
class RequestUrlPathSegmentAssignment extends UserStateVariableAssignment {

	
	private final TransactionCursor _source_cursor;
	private final HttpTransaction _source_txn;
	private final int _segment_index;

	RequestUrlPathSegmentAssignment(HttpTransaction sourceTransaction,TransactionCursor sourceCursor,int segment) {
		_source_txn = sourceTransaction;
		_source_cursor = sourceCursor;
		_segment_index = segment;
	}

	public HttpTransaction getTransaction() { 
		return _source_txn;
	}
	
	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) { 
		super.initalizeSourcePrerequisites(context);

		// The variable name is resolved from the context at this point, so the extractor writes to
		// the name in force for that context.
		HttpExtractor extractor = new RequestUrlPathSegmentExtractor(_segment_index, getVariableName( context));
		this.addExtractor(extractor, _source_txn);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj)){
			return false;
		}
		if (!(obj instanceof RequestUrlPathSegmentAssignment)) {
			return false;
		}
		RequestUrlPathSegmentAssignment that = (RequestUrlPathSegmentAssignment) obj;
		// The transaction is compared by reference, matching the identity hash in hashCode.
		if(this._source_txn == that._source_txn && this._segment_index == that._segment_index){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_source_txn)+_segment_index;
	}
	

}
