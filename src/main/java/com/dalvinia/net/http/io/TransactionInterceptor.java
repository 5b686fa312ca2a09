package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * TransactionInterceptors sit in the HTTP response stream and may intercept any
 * response with the possiblity of modifying and reissuing the request.
 */
public abstract class TransactionInterceptor
{
	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------

	/**
	 * Construct with a request assembler.
	 * @param assembler the RequestAssembler to use in reissuing the request.
	 * @throws NullPointerException if 'assembler' is null.
	 */
	public TransactionInterceptor(HttpAssemblerAdapter assembler)
	{
		// Every reissue and both getters dereference the assembler, so a null is rejected here
		// instead of on the first response.
		if (assembler == null)
			throw new NullPointerException("assembler");
		_assembler = assembler;
	}

	//--------------------------------------------------------------------------
	// Abstract methods
	//--------------------------------------------------------------------------

	/**
	 * Check the response and possibly modify the request.
	 * To reissue, modify the RequestDataSource from the given request and return it.
	 * To stop modifying, return null.
	 * @param req the RequestDataSource to modify and possibly reissue
	 * @param response the latest HttpResponse received
	 * @return the RequestDataSource to issue or null to stop.
	 * @throws OutOfDataError if a RequestDataSource cannot be modified
	 * @throws TransactionInterceptException if any other error occurs
	 */
	protected abstract RequestDataSource reissueRequest(RequestDataSource req,
		HttpResponse response) throws OutOfDataError, TransactionInterceptException;

	//--------------------------------------------------------------------------
	// Interface methods
	//--------------------------------------------------------------------------

	/**
	 * Restore the request data source to its initial configuration.
	 */
	public abstract void reset();

	/**
	 * Called when an HttpResponse has been received for the current request.
	 * Checks the response and possibly modifies the request.
	 * @param response the latest HttpResponse received
	 * @return true if the request was modified
	 * @throws OutOfDataError if a RequestDataSource cannot be modified
	 * @throws TransactionInterceptException if any other error occurs
	 */
	public boolean reissueRequest(HttpResponse response)
		throws OutOfDataError, TransactionInterceptException
	{
		// The subclass hook picks which source gets modified; by default this is the assembler's
		// base request.
		RequestDataSource req = getRequestToModify();
		req = reissueRequest(req, response);
		// A null from the subclass means no reissue: nothing is pushed and the assembler keeps its
		// current state.
		if (req == null)
		{
			return false;
		}
		// The modified source is pushed before init() is called, so init() runs with it already on
		// the assembler.
		_assembler.pushSource(req);
		_assembler.init();
		return true;
	}

	/**
	 * Get the RequestDataSource which can be modified.
	 * The default implementation returns the base request.
	 */
	protected RequestDataSource getRequestToModify()
	{
		// Subclasses override this to modify something other than the base request.
		return _assembler.getBaseRequest();
	}

	//--------------------------------------------------------------------------
	// Property access
	//--------------------------------------------------------------------------

	public HttpAssemblerAdapter getAssembler() { return _assembler; }
	/**
	 * Gives subclasses the DataSourceAssembler wrapped by the adapter.
	 */
	protected DataSourceAssembler getDataSourceAssembler() { return _assembler.getAssembler(); }

	//--------------------------------------------------------------------------
	// Members	
	//--------------------------------------------------------------------------

	protected final HttpAssemblerAdapter _assembler;
}
