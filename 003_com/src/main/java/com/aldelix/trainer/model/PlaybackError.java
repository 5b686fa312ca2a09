/*
 * Describes an error raised while playing back a load test and links it back to what produced it.
 * The error stores the id of the metric set that produced it. Given a LoadtestResult, the lookups
 * resolve that id to the originating definition, and from there to the recorded transaction, the
 * engine and the test case. The captured request, response and transaction chain are kept for
 * detail views. They are serialized through an explicit field list, so older streams, including a
 * legacy exception field, can still be read.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.Iterator;

public class PlaybackError extends com.aldelix.util.Error {
	private HttpResponse _resp;
	private HttpRequest _req;
	
	/**
	 * Id of the metric set that produced this error; any negative value, such as
	 * METRIC_SET_ID_UNKNOWN, makes the test case and definition lookups return null.
	 */
	private int _metric_set_id=0;
	
	//the transaction chain which generated this error
	private HttpTransaction[] _transaction_chain;

	/**
	 * Cache for getOriginatingDefinition; being transient, it is empty after deserialization and
	 * is looked up again on first use.
	 */
	private transient MetricSetDefinition _source_definition=null;
	public static final int METRIC_SET_ID_UNKNOWN=-1;
	private static final long serialVersionUID = -55136005676181406L;

	/**
	 * These strings are the field names written to the stream, so renaming them breaks reading of
	 * previously saved errors.
	 */
	private static final String CAPTURED_REQUEST="_req", CAPTURED_RESPONSE="_resp", CAPTURED_TRANSACTION_CHAIN="_transaction_chain", METRIC_SET_ID="_metric_set_id";

	private static final String LEGACY_EXCEPTION_FIELD_NAME="_exception";
	/**
	 * Fixes the serialized form used by readObject and writeObject; the legacy exception slot
	 * stays listed so it can still be read from older data.
	 */
	private static final ObjectStreamField[] serialPersistentFields={
		new ObjectStreamField(CAPTURED_RESPONSE, HttpResponse.class),
		new ObjectStreamField(CAPTURED_REQUEST, HttpRequest.class),
		new ObjectStreamField(METRIC_SET_ID, int.class),
		new ObjectStreamField(CAPTURED_TRANSACTION_CHAIN, HttpTransaction[].class),
		new ObjectStreamField(LEGACY_EXCEPTION_FIELD_NAME, Throwable.class)
	};

	public PlaybackError(long timestamp, String description, int metric_set_id) {
		super(timestamp, description);
		_metric_set_id=metric_set_id;
	}
	
	/**
	 * Falls back to a localized placeholder when the originating transaction cannot be found in
	 * the result.
	 */
	public String getURL(LoadtestResult result) {
		HttpTransaction txn=findOriginalTransaction(result);
		if (txn==null) return TextFactory.getText("PlaybackError.deleted_url");
		else return txn.getRequest().getFullURL(txn.isSecure());
	}
	public String getEngine(LoadtestResult result) {
		String strName=null;
		EngineMetricSetDefinition engine_def=getEngineDefinition(result);
		if (engine_def!=null) strName=engine_def.getName();
		return strName;
	}
	/**
	 * Returns the first engine whose subsets contain this error's metric set id, or null when none
	 * does.
	 */
	public EngineMetricSetDefinition getEngineDefinition(LoadtestResult result) {
		Iterator iterator=result.getDefinition().getEngineDefinition().getSubsets().iterator();
		while (iterator.hasNext()) {
			EngineMetricSetDefinition engine_def=(EngineMetricSetDefinition)iterator.next();
			if (engine_def.findDefinition(_metric_set_id)!=null) return engine_def;
		}
		return null;
	}
	/**
	 * Engine summaries are searched first, in order, and the master summary only when no engine's
	 * profile entries contain the id; engines without a summary are skipped.
	 */
	public HTTPTestCase getTestcase(LoadtestResult result) {
		if (_metric_set_id<0) return null;

		//find the engine which generated this error
		Iterator iterator=result.getDefinition().getEngineDefinition().getSubsets().iterator();
		while (iterator.hasNext()) {
			EngineMetricSetDefinition e_def=(EngineMetricSetDefinition)iterator.next();

			TestSummaryMetricDefinition definition=e_def.getTestSummaryDefinition();
			if (definition==null) continue;

			//search for this test case in the profile entries
			HTTPTestCase testcase=findTestcase(definition);
			if (testcase!=null) return testcase;
		}
		
		//check the master result
		TestSummaryMetricDefinition master=result.getDefinition().getTestSummaryDefinition();
		return findTestcase(master);
	}
	private HTTPTestCase findTestcase(TestSummaryMetricDefinition definition) {
		Iterator iterator=definition.getProfileEntryDefinitions().iterator();
		//for each profile entry
		while (iterator.hasNext()) {
			ProfileEntryMetricSetDefinition pe_def=(ProfileEntryMetricSetDefinition)iterator.next();
			//if this profile entry contains the metric set which caused this error, return its corresponding test case
			if (pe_def.findDefinition(_metric_set_id)!=null) return pe_def.getProfileEntry().getTestcase();
		}
		return null;		
	}
	/**
	 * Transaction-level definitions give their own transaction and page-level definitions give the
	 * page's main transaction; any other definition, or none, gives null.
	 */
	public HttpTransaction findOriginalTransaction(LoadtestResult result) {
		MetricSetDefinition definition=getOriginatingDefinition(result);
		if (definition instanceof TransactionMetricSetDefinition) 
			return ((TransactionMetricSetDefinition)definition).getTransaction();
		else if (definition instanceof PageMetricSetDefinition) 
			return ((PageMetricSetDefinition)definition).getPage().getPageTransaction();
		else return null;
	}
	/**
	 * Maps the recorded transaction to its counterpart in the given test case by test id, so the
	 * same step can be found in another copy of the test.
	 */
	public HttpTransaction findReplayTransaction(LoadtestResult result, HTTPTestCase testcase) {
		HttpTransaction originalTransaction=findOriginalTransaction(result);
		if (originalTransaction==null) return null;
		else return testcase.findTransactionByTestId(originalTransaction.getTestId());
	}

	/**
	 * 
	 * @return the definition of the metric set which produced this error, or null if it is not available
	 */
	private MetricSetDefinition getOriginatingDefinition(LoadtestResult result) {
		if (_metric_set_id<0) return null;
		// Only a non-null lookup is kept, so a null result is retried on the next call; once
		// cached, the stored definition is returned whichever result is passed.
		if (_source_definition==null) _source_definition=result.getDefinition().findDefinition(_metric_set_id);
		return _source_definition;
	}

	/**
	 * Obtains a label which describes the transaction which generated this error. 
	 * 
	 * @return the <code>String</code> which describes the transaction in the test case, an empty string if the
	 * original transaction cannot be found, or {@code null} if the test case cannot be found
	 */
	public String getTxnTitle(LoadtestResult result) {
		HttpTransaction txn=findOriginalTransaction(result);
		
		//the original transaction has been deleted from the test
		if (txn==null) return "";
		
		HTTPTestCase testcase=getTestcase(result);
		if (testcase==null) return null;		
		else return testcase.getTitle(txn);
	}
	
	@Override
	public boolean hasDetailedPageInformation() {
		HttpRequest req=getRequest();
		HttpResponse resp=getResponse();
		// Detail is available when either a request or a response was captured.
		return (req!=null || resp!=null);				
	}
	public HttpResponse getResponse() {
		return _resp;
	}
	public void setResponse(HttpResponse response) {
		this._resp = response;
	}
	public HttpRequest getRequest() {
		return _req;
	}
	public void setRequest(HttpRequest request) {
		this._req = request;
	}
	public HttpTransaction[] getTransactionChain() {
		return _transaction_chain;
	}
	public void setTransactionChain(HttpTransaction... transaction_chain) {
		this._transaction_chain = transaction_chain;
	}
	public void setMetricSetId(int metric_set_id) {
		_metric_set_id=metric_set_id;
	}
	public int getMetricSetId() {
		return _metric_set_id;
	}

	/**
	 * Beyond the superclass check, requests and responses are compared only for presence, so two
	 * errors with the same id that both hold responses with different content are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) return false;
		
		try {
			// An object that passes super.equals but is not a PlaybackError fails this cast and is
			// treated as unequal.
			PlaybackError err=(PlaybackError)obj;
			return _metric_set_id==err._metric_set_id && ((getRequest()!=null)==(err.getRequest()!=null)) &&
			((getResponse()!=null)==(err.getResponse()!=null));
		}
		catch (ClassCastException ex) {
			return false;
		}		
	}
	@Override
	public int hashCode() {
		// Adds only the metric set id to the superclass hash, a value equals also compares, so
		// equal errors hash alike.
		return super.hashCode() ^ _metric_set_id;
	}

	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields=input.readFields();
		_resp=(HttpResponse)fields.get(CAPTURED_RESPONSE, null);
		_req=(HttpRequest)fields.get(CAPTURED_REQUEST, null);
		// A stream without this field yields -1, the unknown id.
		_metric_set_id=fields.get(METRIC_SET_ID, -1);
		_transaction_chain=(HttpTransaction[])fields.get(CAPTURED_TRANSACTION_CHAIN, null);
		
		//restore the exception stored by older versions
		Throwable ex=(Throwable)fields.get(LEGACY_EXCEPTION_FIELD_NAME, null);
		// A non-null legacy exception is moved into the superclass exception slot.
		if (ex!=null) setException(ex);
	}
	private void writeObject(ObjectOutputStream output) throws IOException {
		ObjectOutputStream.PutField fields=output.putFields();
		fields.put(CAPTURED_RESPONSE, _resp);
		fields.put(CAPTURED_REQUEST, _req);
		fields.put(METRIC_SET_ID, _metric_set_id);
		// The legacy exception slot is never put, so it is written with its default of null.
		fields.put(CAPTURED_TRANSACTION_CHAIN, _transaction_chain);
		//the legacy exception field is not written
		
		output.writeFields();
	}	
}
