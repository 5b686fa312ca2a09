package com.dalvinia.net.http;

import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

public class HttpTransactionFactory
{
	/** Clones the specified transactions, along with its request and
	 * response objects.
	 *
	 * This creates a new HttpTransaction with cloned request and response
	 * objects.
	 * @return New cloned transaction, or NULL if the original transaction
	 * was NULL.
	****/

	public static HttpTransaction cloneTransaction( HttpTransaction txn )
	{
		if ( txn == null )
			return null;

		// The request and response are cloned. The filter, extractor, post-processor and validator
		// lists are new lists built from the original's lists.
		HttpTransaction new_txn = new HttpTransaction();

		new_txn.setRequest( HttpRequestFactory.cloneRequest(txn.getRequest()) );
		new_txn.setResponse( HttpResponseFactory.cloneResponse(txn.getResponse()) );

		// The filter list is bound to new_txn rather than txn. The filter map is reset only after
		// that list is installed.
		new_txn.setFilters( new HttpFilterList(new_txn, txn.getFilters()) );
		new_txn.resetFilterMap();

		new_txn.setExtractors( new HttpExtractorList(txn.getExtractors()) );

		new_txn.setPostProcessors( new TransactionProcessorList(txn.getPostProcessors()) );

		new_txn.setValidators( new HttpValidatorList(txn.getValidators()) );

		new_txn.setFilteredByHostname( txn.getFilteredByHostname() );

		List<HttpTransaction> iterated_transactions = txn.getInterceptedTransactions();
		if ( iterated_transactions != null )
		{
			HttpTransaction[] cloned_transactions = new HttpTransaction[iterated_transactions.size()];
			ListIterator<HttpTransaction> iterator = iterated_transactions.listIterator();
			// The index is evaluated before next(), so nextIndex() gives the position of the
			// element next() returns. Each clone keeps its original slot.
			while ( iterator.hasNext() )
				cloned_transactions[iterator.nextIndex()] = HttpTransactionFactory.cloneTransaction( iterator.next() );
			new_txn.setInterceptedTransactions( cloned_transactions );
		}

		// The data source is shared by reference, not cloned.
		RequestDataSource data_src = txn.peekRequestDataSource();
		if ( data_src != null )
			new_txn.setRequestDataSource( data_src );

		// This assumes the source already has metrics. All metric fields are primitives, so the
		// clone is independent.
		new_txn.setMetrics( txn.getMetrics().clone() );
		new_txn.setSecure( txn.isSecure() );
		new_txn.setError( txn.getError() );
		new_txn.setTitle( txn.getTitle() );

		return new_txn;
	}

	/** Creates a transaction from two files, one with the HTTP request,
	 * one with the HTTP response.
	 * <p>
	 * Creates an HttpTransaction and populates a request and response
	 * object from the two files.
	 *
	 * @param request_file File containing HTTP request data.
	 * @param response_file File containing HTTP response data.
	 * @return A new transaction created from the two files.
	****/

	public static HttpTransaction buildTransactionFromFiles( File request_file, File response_file )
		throws ParsingException, IOException
	{
		HttpRequest request = HttpRequestFactory.createFromFile(request_file);
		HttpResponse response = HttpResponseFactory.createFromFile(response_file);

		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(request);
		txn.setResponse(response);
		txn.setFilters( new HttpFilterList(txn) );
		// This is a millisecond reading of System.nanoTime(), a monotonic clock that is not
		// wall-clock time. Every start_time passed to the metric setters must come from the same
		// clock.
		long current_time_millis = System.nanoTime()/1000000L;
		HttpTransactionFactory.initMetrics(txn, current_time_millis);
		return txn;
	}

	public static void
	initMetrics( HttpTransaction txn, long start_time )
	{
		long response_start = setRequestMetrics(txn,start_time);
		setResponseMetrics(txn,response_start);
	}

	public static void
	setResponseMetrics( HttpTransaction txn, long start_time )
	{
		// Metrics are created on first use, so either setter may run first.
		HttpTransactionMetrics metrics = txn.getMetrics();
		if ( metrics == null )
		{
			metrics = new HttpTransactionMetrics();
			txn.setMetrics(metrics);
		}

		long current_time_millis = System.nanoTime()/1000000L;
		metrics.setResponseDuration( current_time_millis-start_time );
		metrics.setResponseSize( txn.getResponse().getLength() );
	}

	public static long
	setRequestMetrics( HttpTransaction txn, final long start_time )
	{
		HttpTransactionMetrics metrics = txn.getMetrics();
		if ( metrics == null )
		{
			metrics = new HttpTransactionMetrics();
			txn.setMetrics(metrics);
		}

		long current_time_millis = System.nanoTime()/1000000L;
		metrics.setRequestDuration( current_time_millis - start_time );
		metrics.setRequestSize( txn.getRequest().getLength() );

		// The reading taken here is returned, so a caller can use it as the start of the response
		// phase.
		return current_time_millis;
	}
}
