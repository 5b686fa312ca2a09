package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/**
 * Error that occurred while playing back a HTTPTestCase.
 * 
 */
public class PlaybackError extends com.aldelix.util.Error
{

	/**
	 * Creates a PlaybackError instance.
	 * 
	 * @param <code>time</code>System time at occurrence.
	 * @param <code>strError</code>String description of error.
	 * @param <code>metric_set_id</code>Identifier of the HttpTransaction in
	 *            the load test result.
	 */
	public PlaybackError( long time, String strError, int metric_set_id )
	{
		super( time, strError );
		_metric_set_id = metric_set_id;
	}

	/**
	 * Finds transaction of the error.
	 * 
	 * @return url of the HttpTransaction.
	 */
	public String getURL( LoadtestResult result )
	{
		HttpTransaction txn = result.findTransaction( _metric_set_id );
		if( txn == null )
			return TextFactory.getText( "PlaybackError.deleted_url" );

		return txn.getRequest().getFullURL( txn.isSecure() );
	}

	public String getTxnTitle( LoadtestResult result )
	{
		HttpTransaction txn = result.findTransaction( _metric_set_id );
		if( txn == null )
			return "";

		HTTPTestCase testcase = result.getTestcase( _metric_set_id );
		if( testcase == null )
			return null;
		// Returns "" when the transaction is gone but null when its test case is gone, so callers
		// must handle both.
		return ( testcase.getTitle( txn ) );
	}

	/**
	 * @return true if information is available.
	 */
	public boolean hasDetailedPageInformation()
	{
		return ( getRequest() != null || getResponse() != null );
	}

	/**
	 * Clears stored last request and response information.
	 */
	public void clearDetailedPageInformation()
	{
		_req = null;
		_resp = null;
	}

	/**
	 * Returns the response.
	 * 
	 * <P>
	 * 
	 * @return HttpResponse
	 */
	public HttpResponse getResponse()
	{
		return _resp;
	}

	public void setResponse( HttpResponse resp )
	{
		_resp = resp;
	}

	/**
	 * Returns the request.
	 * 
	 * <P>
	 * 
	 * @return HttpRequest
	 */
	public HttpRequest getRequest()
	{
		return _req;
	}

	/**
	 * Sets the request.
	 * 
	 * <P>
	 * 
	 * @param req
	 *            the request
	 */
	public void setRequest( HttpRequest req )
	{
		_req = req;
	}

	public HttpTransaction[] getTransactionChain()
	{
		return _transaction_chain;
	}

	/**
	 * Sets the chain of page transactions. The first transaction should be the
	 * root page.
	 * 
	 * @param txns
	 *            list of linked HttpTransactions starting with the root.
	 */
	public void setTransactionChain( HttpTransaction... txns )
	{
		// Stores the caller's array itself, so later changes to that array show through
		// getTransactionChain.
		_transaction_chain = txns;
	}

	/**
	 * Sets an ID of this error. This field should map exactly to the name of
	 * the metric set.
	 */
	public void setMetricSetId( int id )
	{
		_metric_set_id = id;
	}

	public int getMetricSetId()
	{
		return _metric_set_id;
	}

	public boolean equals( Object o )
	{
		if( !super.equals( o ) )
			return ( false );

		try
		{
			PlaybackError that = (PlaybackError)o;

			// Request and response are compared only by presence, not content, so two errors with
			// different captured messages can be equal.
			return _metric_set_id == that._metric_set_id
				&& ( getRequest() != null ) == ( that.getRequest() != null )
				&& ( getResponse() != null ) == ( that.getResponse() != null );
		} catch( ClassCastException cce )
		{
			return ( false );
		}
	}

	public int hashCode()
	{
		// Only the metric set ID is mixed in, which stays consistent with equals ignoring request
		// and response content.
		return super.hashCode() ^ _metric_set_id;
	}

	/**
	 * De-serialization for ensuring version compatibility.
	 */
	private void readObject( java.io.ObjectInputStream stream ) throws IOException, ClassNotFoundException
	{
		// Reading by field name lets streams that lack a field still load, with a default value
		// instead of a failure.
		ObjectInputStream.GetField getter = stream.readFields();
		_resp = (HttpResponse)getter.get( CAPTURED_RESPONSE, null );
		_req = (HttpRequest)getter.get( CAPTURED_REQUEST, null );
		// A stream without this field gets METRIC_SET_ID_UNKNOWN (-1), not the in-memory default
		// of 0.
		_metric_set_id = getter.get( METRIC_SET_ID, METRIC_SET_ID_UNKNOWN );
		_transaction_chain = (HttpTransaction[])getter.get( CAPTURED_TRANSACTION_CHAIN, null );
		// Legacy streams stored the exception in this class; it is moved into the superclass
		// through setException.
		Throwable exception = (Throwable)getter.get( LEGACY_EXCEPTION_FIELD_NAME, null );
		if( exception != null )
			setException( exception );
	}

	/**
	 * Serialization for de-serialization compatibility.
	 */
	private void writeObject( ObjectOutputStream stream ) throws IOException
	{
		// The legacy exception field is never put, so it is written with its null default.
		ObjectOutputStream.PutField putter = stream.putFields();
		putter.put( CAPTURED_RESPONSE, _resp );
		putter.put( CAPTURED_REQUEST, _req );
		putter.put( METRIC_SET_ID, _metric_set_id );
		putter.put( CAPTURED_TRANSACTION_CHAIN, _transaction_chain );
		stream.writeFields();
	}

	private static final String CAPTURED_REQUEST = "_req";
	private static final String CAPTURED_RESPONSE = "_resp";
	private static final String CAPTURED_TRANSACTION_CHAIN = "_transaction_chain";
	private static final String METRIC_SET_ID = "_metric_set_id";
	private static final String LEGACY_EXCEPTION_FIELD_NAME = "_exception";

	private HttpResponse _resp;
	private HttpRequest _req;
	private int _metric_set_id = 0;
	private HttpTransaction[] _transaction_chain;

	/**
	 * Changing this breaks reading of errors that were already serialized.
	 */
	public static final int METRIC_SET_ID_UNKNOWN = -1;
	/**
	 * Required for serialization of Java objects.
	 */
	private static final long serialVersionUID = -55136005676181406L;

	/**
	 * Serialized field layout, including the legacy exception field.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
		{
			new ObjectStreamField( "_resp", HttpResponse.class ),
			new ObjectStreamField( "_req", HttpRequest.class ),
			new ObjectStreamField( "_metric_set_id", int.class ),
			new ObjectStreamField( "_transaction_chain", HttpTransaction[].class ),
			new ObjectStreamField( LEGACY_EXCEPTION_FIELD_NAME, Throwable.class ) };
}
