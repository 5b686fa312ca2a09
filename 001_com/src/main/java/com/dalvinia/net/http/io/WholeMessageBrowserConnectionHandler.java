package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;

/**
 * Handles whole (Assembler-buffered) HttpRequests as an HTTP client
 * and sends them over a channel and receives their HttpResponses.
 */
public class WholeMessageBrowserConnectionHandler extends BrowserConnectionHandler
{
	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------

	/**
	 * Construct with an owning IOChannelRunner.
	 * @param runner the IOChannelRunner which will run this instance
	 */
	public WholeMessageBrowserConnectionHandler(IOChannelRunner runner, ChannelConnection cn)
	{
		super(runner, cn);
	}

	//--------------------------------------------------------------------------
	// BrowserConnectionHandler template hooks
	//--------------------------------------------------------------------------

	protected void handleOutputComplete() { responseCompleted(); }

	/**
	 * Data remains to be written exactly while the assembler has not finished its current message.
	 */
	protected boolean haveDataToWrite()
	{
		return !_assembler.isComplete();
	}

	/**
	 * Any current transaction counts as a response to write. Whether it has already started is
	 * tracked separately in _response_in_progress.
	 */
	protected boolean haveResponseToWrite()
	{
		if (_current_txn == null) return false;
		return true;
	}

	protected void startResponse()
	{
		// Requires a non-null _current_txn, which haveResponseToWrite() checks before this is
		// called.
		_assembler.setMessage(_current_txn.getResponse(), _current_txn);
		_response_in_progress = true;
	}

	protected boolean responseInProgress() { return _response_in_progress; }

	/**
	 * The flag and the assembler message are cleared after the base handling, so the next
	 * startResponse() begins with an empty assembler.
	 */
	protected void responseCompleted()
	{
		super.responseCompleted();
		_response_in_progress = false;
		_assembler.setMessage(null, null);
	}

	protected int fillOutputBuffer(ByteBuffer buffer)
	{
		// Once the message is complete, 0 is returned without touching the buffer.
		if (_assembler.isComplete())
			return 0;

		int bytes_written = _assembler.writeBytes(buffer);
		if (_debug_progress)
			Debug.log.out("WholeMessageBrowserConnectionHandler.fillOutputBuffer(): # bytes written to buffer = " + bytes_written);
		return bytes_written;
	}

	/**
	 * On HTTP 401 responses, rebuilds the response with its headers passed
	 * through addProxySupportHeader(); other responses are returned unchanged.
	 */
	public HttpResponse filterResponseForProxy(HttpResponse response)
	{
		// Only status 401 is rebuilt; every other response is returned as the same object.
		if (response.getStatusLine().getStatusCode() != 401)
			return response;

		return new HttpResponse(response.getStatusLine(),
			addProxySupportHeader(response.getHeaders()), response.getBody());
	}

	//--------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------

	protected HttpAssembler<? super HttpResponse> _assembler = new SimpleAssembler();
	private boolean _response_in_progress = false;
}
