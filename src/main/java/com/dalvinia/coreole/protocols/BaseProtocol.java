/*
 * Serves a URL download to a protocol sink. Start reads the bind flags and picks an executor: a
 * shared single daemon thread for asynchronous binds, a synchronous executor otherwise. It then
 * keeps an AddRef'd sink and posts a StreamInitializerEvent, which reports FINDINGRESOURCE and
 * then calls the subclass's initializeDataStream. The subclass hands its data to a setInput
 * overload, which installs the single InputChannel, may write a cache file, and posts progress and
 * data-ready events; Read then pulls from that channel. _hrResult stays E_PENDING until the first
 * setErrorCode fixes it. Each event borrows the sink through getSink and releases it after firing;
 * Abort, Terminate and UnlockRequest close the channel and release the sink.
 */
package com.dalvinia.coreole.protocols;

import com.aldelix.browser.InternetExplorer;
import com.aldelix.util.Debug;
import com.dalvinia.com.Apartment;
import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.client.IInternetBindInfo;
import com.dalvinia.com.client.IInternetProtocolSink;
import com.dalvinia.com.server.Internet;
import com.dalvinia.com.server.InternetProtocol;
import com.dalvinia.com.server.InternetProtocolAdapter;
import com.dalvinia.com.server.InternetProtocolRoot;
import com.dalvinia.com.server.SharedObject;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.threads.DecoratedThreadFactory;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.SynchronousExecutor;
import com.dalvinia.windows.inet.CacheEntry;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * InternetProtocol implementation base class. The {@link #Start} method handles most of
 * the complex state management using protected abstract methods to provide data and initiate
 * communication.
 */
public abstract class BaseProtocol extends SharedObject implements InternetProtocol
{
	public BaseProtocol( IUnknown clientObject )
	{
		super( clientObject );
	}

	public BaseProtocol()
	{
		super();
	}

	@Override // SharedObject
	protected void createAdapters()
	{
		createProtocolAdapter();
	}

	protected void createProtocolAdapter()
	{
		new InternetProtocolAdapter<InternetProtocol>( InternetProtocol.DEFINITION, this );
	}

	@Override
	protected void dispose()
	{
		// The input channel and sink are released before the shared object itself is disposed.
		releaseResources();
		super.dispose();
	}

	/**
	 * Subclasses override this to parse; returning false makes Start skip keeping the sink and
	 * posting the initializer, so no stream is ever set up.
	 */
	protected synchronized boolean initializeUrl( String urlToParse )
	{
		_url = urlToParse;
		return true;
	}

	/**
	 * Reads the bind flags, selects the event dispatcher and, if the url is accepted, posts a
	 * {@link StreamInitializerEvent} which reports progress to the sink and then initializes the data stream.
	 * @param url to parse
	 * @param sink that receives the callbacks as content data is downloaded
	 * @param bindInfo supplies the bind flags
	 * @param grfPI parameters for the protocol
	 * @return the error from GetBindInfo, otherwise the current result (E_PENDING while running)
	 */
	@Override
	public synchronized int Start( String url, IInternetProtocolSink sink, IInternetBindInfo bindInfo, int grfPI )
	{
		AtomicInteger bindf = new AtomicInteger();
		// On failure the HRESULT is returned as is, with no bind flags stored and no dispatcher
		// chosen.
		int hr = bindInfo.GetBindInfo( bindf );
		if ( hr != S_OK )
		{
			return hr;
		}
		_grfBindf = bindf.get();
		if ( BaseProtocolFactory.DEBUG_PROTOCOL )
		{
			Debug.log.out( this + ".Start(): " + url + " grfPI="
				+ ClassUtils.getFlags( InternetProtocolRoot.class, "PI_", true, grfPI )
				+ ", BindInfoFlags=" + ClassUtils.getFlags( IInternetBindInfo.class, "BINDF_", true, _grfBindf ) );
		}
		// Must follow storing _grfBindf, since the dispatcher choice tests BINDF_ASYNCHRONOUS.
		initEventDispatcher();
		if ( initializeUrl( url ) )
		{
			// The AddRef is balanced by the Release in releaseResources.
			sink.AddRef(); // released in releaseResources()
			_sink = sink;
			// On the asynchronous thread this event needs the monitor through getSink, so it waits
			// until Start returns.
			new StreamInitializerEvent( BINDSTATUS_FINDINGRESOURCE, url ).post();
		}
		// Still E_PENDING unless setErrorCode has already run.
		return _hrResult;
	}

	/**
	 * Reads data from the current input into the buffer.
	 *
	 * @param buffer receives the data read.
	 * @return S_OK if data was read and stored in the buffer;
	 * S_FALSE if the end of the data was reached;
	 * E_PENDING if no data is currently available;
	 * any of the INET_E_? constants on failure.
	 */
	@Override
	public int Read( BinaryBuffer buffer )
	{
		int result = 0;
		try
		{
			InputChannel input;
			// Only the field read is locked; the possibly blocking read runs outside the monitor,
			// so Terminate, LockRequest and the events are not stalled by it.
			synchronized ( this )
			{
				input = _input;
			}
			if ( input != null )
			{
				result = input.read( buffer );
				if ( result == S_FALSE )
				{
					// End of data records S_OK as the result, but only if no result was fixed
					// earlier.
					setErrorCode( 0 );
				}
			}
			else
			{
				// No channel has been installed yet, or terminateInput already cleared it.
				result = INET_E_DATA_NOT_AVAILABLE;
			}
		}
		catch ( IOException e )
		{
			/* Return this result when the call fails. call setErrorCode */
			Debug.log.out( this + ".Read unable to read data from input", e );
			result = INET_E_DOWNLOAD_FAILURE;
			setErrorCode( result );
		}
		if ( BaseProtocolFactory.DEBUG_PROTOCOL_VERBOSE )
		{
			Debug.log.out( this + ".Read: up to " + buffer.getCapacity() + " bytes, completed with "
				+ buffer.getBytesTransferred() + " bytes, and result " + lookupReadResult( result ) );
		}
		return result;
	}

	/**
	 * Records the abort reason and releases resources if the content can be cancelled.
	 *
	 * @param hrReason specifies the reason for the abort.
	 * @param grfAbortBindf specifies the behavior abort should take.
	 * @return S_OK if resources were released, E_PENDING if the content could not be cancelled.
	 */
	@Override
	public int Abort( int hrReason, int grfAbortBindf )
	{
		if ( BaseProtocolFactory.DEBUG_PROTOCOL )
		{
			Debug.log.out( this + ".Abort( " + lookupInetErrorCode( hrReason ) + ", " + grfAbortBindf + ")" );
		}
		// The first non-pending code wins, so an abort after completion keeps the earlier result.
		setErrorCode( hrReason );
		int result = S_OK;
		// With the asynchronous dispatcher the content is not cancellable, so resources stay and
		// E_PENDING is returned.
		if ( cancelContent() )
		{
			releaseResources();
		}
		else
		{
			result = E_PENDING;
		}
		return result;
	}

	protected boolean cancelContent()
	{
		// Only content dispatched through something other than the shared asynchronous executor
		// counts as cancellable; subclasses may override this.
		return (_event_dispatcher != ASYNC_EXECUTOR);
	}

	protected synchronized boolean isRunning()
	{
		return _hrResult == E_PENDING;
	}

	/**
	 * Releases resources now, or on unlock while a lock is held.
	 *
	 * @param grfSecurityProblem specifies the reason for the terminate.
	 * @return S_OK if the call succeeded, E_FAIL if termination is already pending.
	 */
	@Override
	public synchronized int Terminate( int grfSecurityProblem )
	{
		if ( BaseProtocolFactory.DEBUG_PROTOCOL )
		{
			Debug.log.out( this + ".Terminate" );
		}
		// A second Terminate while one is waiting for unlock fails with E_FAIL.
		if ( _terminate_on_unlock )
		{
			return E_FAIL; // can't terminate on unlock after already requesting it
		}
		// While LockRequest holds the lock, the release is deferred to UnlockRequest.
		if ( _locked )
		{
			_terminate_on_unlock = true;
		}
		else
		{
			releaseResources();
		}
		return S_OK;
	}

	@Override
	public synchronized int LockRequest( int dwOptions )
	{
		if ( BaseProtocolFactory.DEBUG_PROTOCOL )
		{
			Debug.log.out( this + ".LockRequest" );
		}
		// Locks do not nest: a second LockRequest fails until UnlockRequest.
		if ( _locked )
		{
			return E_FAIL;
		}
		_locked = true;
		return S_OK;
	}

	@Override
	public synchronized int UnlockRequest()
	{
		if ( BaseProtocolFactory.DEBUG_PROTOCOL )
		{
			Debug.log.out( this + ".UnlockRequest" );
		}
		if ( !_locked )
		{
			return E_FAIL;
		}
		_locked = false;
		if ( _terminate_on_unlock )
		{
			// The terminate flag stays set afterwards, so any later Terminate returns E_FAIL.
			releaseResources();
		}
		return S_OK;
	}

	protected void releaseResources()
	{
		cancelContent();
		terminateInput();
		synchronized ( this )
		{
			if ( _sink != null )
			{
				_sink.Release();
				_sink = null;
			}
		}
	}

	protected void terminateInput()
	{
		InputChannel data;
		synchronized ( this )
		{
			// The swap under the lock hands the channel to only one caller; closing happens
			// outside the monitor.
			data = _input;
			_input = null;
		}
		if ( data != null )
		{
			releaseStream( data );
		}
	}

	protected void releaseStream( Closeable data )
	{
		try
		{
			data.close();
		}
		catch ( IOException e )
		{
			Debug.log.out( this + ".releaseStream", e );
			// A close failure becomes the result only if no result was fixed yet.
			setErrorCode( INET_E_DOWNLOAD_FAILURE );
		}
	}

	@Override
	public int Continue( int grfContinueFlags )
	{
		if ( BaseProtocolFactory.DEBUG_PROTOCOL )
		{
			Debug.log.out( this + ".Continue" );
		}
		return E_NOTIMPL;
	}

	public synchronized boolean dataStreamCompleted( int hrError, int httpReason, String message )
	{
		// Only the first completion posts a ResultEvent; later calls return false without changing
		// anything.
		if ( _posted_result != null )
		{
			return false;
		}
		setErrorCode( hrError );
		_posted_result = new ResultEvent( hrError, httpReason, message );
		_posted_result.post();
		return true;
	}

	protected synchronized int setErrorCode( int hResult )
	{
		// Once set, the result is frozen: setErrorCode(INET_E_DOWNLOAD_FAILURE) followed by
		// setErrorCode(0) leaves the failure.
		if ( _hrResult == E_PENDING )
		{
			_hrResult = hResult;
		}
		return _hrResult;
	}

	protected synchronized IInternetProtocolSink getSink()
	{
		if ( _sink != null )
		{
			// The caller owns the added reference and must Release it, as ProtocolEvent.run does;
			// after releaseResources this returns null.
			_sink.AddRef();
		}
		return _sink;
	}

	protected Executor getEventDispatcher()
	{
		return _event_dispatcher;
	}

	private void initEventDispatcher()
	{
		// An asynchronous bind always selects the shared executor; otherwise the synchronous one
		// is set only when none was chosen yet, so an earlier asynchronous choice is kept.
		if ( testBindFlag( BINDF_ASYNCHRONOUS ) )
		{
			_event_dispatcher = ASYNC_EXECUTOR;
		}
		else if ( _event_dispatcher == null )
		{
			_event_dispatcher = SynchronousExecutor.INSTANCE;
		}
	}

	/**
	 * Receives the URL through the initializer's status text; NoSuchElementException is reported
	 * as INET_E_OBJECT_NOT_FOUND with status 404, and IOException as INET_E_DOWNLOAD_FAILURE with
	 * status 0.
	 */
	protected abstract void initializeDataStream( String text ) throws NoSuchElementException, IOException;

	protected boolean isCacheFileRequired()
	{
		// A cache file is needed when the binder asks for one or when
		// InternetExplorer.isIeNativeRenderableMimeType rejects the MIME type.
		return testBindFlag( BINDF_NEEDFILE ) || !InternetExplorer.isIeNativeRenderableMimeType( getMimeType() );
	}

	protected abstract String getMimeType();

	protected void sendHeaders() throws IOException
	{
		String mime_type = getMimeType();
		if ( mime_type != null )
		{
			// A null MIME type sends no progress report.
			reportProgress( BINDSTATUS_MIMETYPEAVAILABLE, mime_type );
		}
	}

	protected void reportProgress( int ulStatusCode, String szStatusText )
	{
		new ProgressEvent( ulStatusCode, szStatusText ).post();
	}

	protected final void setInput( InputChannel data ) throws IOException
	{
		synchronized ( this )
		{
			// Only the first channel is kept; a later one is closed and IllegalStateException is
			// thrown, both outside the lock.
			if ( _input == null )
			{
				_input = data;
				return;
			}
		}
		data.close();
		throw new IllegalStateException( "Input already initialized" );
	}

	protected abstract CacheEntry createCacheEntry( int size ) throws IOException;

	protected void setInput( byte[] data ) throws IOException
	{
		setInput( data, data.length );
	}

	protected synchronized void setInput( byte[] data, int size ) throws IOException
	{
		// The channel is installed first, so a second setInput throws before any cache file is
		// written.
		setInput( new BufferedChannel( data, size ) );
		CacheEntry cache_entry = null;

		if ( isCacheFileRequired() )
		{
			// createCacheEntry may return null, which falls through to the uncached report.
			cache_entry = createCacheEntry( size );
		}
		if ( cache_entry != null )
		{
			File file = cache_entry.getFile();
			// The whole buffer is written and the stream is closed even if the write fails; only
			// then is the entry typed, committed and its path reported.
			FileOutputStream out_stream = new FileOutputStream( cache_entry.getFile() );
			try
			{
				out_stream.write( data, 0, size );
			}
			finally
			{
				out_stream.close();
			}
			cache_entry.setCacheEntryType( NORMAL_CACHE_ENTRY );
			cache_entry.commit();
			reportProgress( BINDSTATUS_CACHEFILENAMEAVAILABLE, file.getAbsolutePath() );
		}
		else
		{
			reportProgress( 48, UNCACHED );
		}
		// A fresh event starts with FIRSTDATANOTIFICATION and adds LAST and DATAFULLYAVAILABLE, so
		// the sink gets a single ReportData of first, last and fully available data with size as
		// both progress and maximum.
		new DataReadyEvent().reportProgress( BSCF_LASTDATANOTIFICATION | BSCF_DATAFULLYAVAILABLE, size );
	}

	protected synchronized void setInput( File file ) throws IOException
	{
		// The data-ready report follows installation, so a Read triggered by it finds the channel.
		setInput( new StreamInput( new FileInputStream( file ) ) );
		new DataReadyEvent().reportProgress( BSCF_LASTDATANOTIFICATION | BSCF_DATAFULLYAVAILABLE, (int)file.length() );
	}

	private boolean _locked = false;
	private boolean _terminate_on_unlock = false;
	private String _url;
	private int _hrResult = E_PENDING;
	private int _grfBindf;
	private IInternetProtocolSink _sink = null;
	private volatile Executor _event_dispatcher = null;
	private ResultEvent _posted_result = null;
	private InputChannel _input = null;

	protected static String lookupReadResult( int read_result )
	{
		switch ( read_result )
		{
			case S_OK:
				return "S_OK";
			case S_FALSE:
				return "S_FALSE";
			case E_PENDING:
				return "E_PENDING";
			default:
				return lookupInetErrorCode( read_result );
		}
	}

	protected static String lookupInetErrorCode( int iet_error_code )
	{
		return ClassUtils.findConstant( Internet.class, "INET_E_", iet_error_code );
	}

	protected final synchronized boolean testBindFlag( int grfTest )
	{
		return (_grfBindf & grfTest) == grfTest;
	}

	protected final synchronized int getBindFlags()
	{
		return _grfBindf;
	}

	public static final int ASYNC_EVENT_EXECUTION_THREAD_PRIORITY = 4;

	private static final ExecutorService ASYNC_EXECUTOR;

	/**
	 * A single thread runs every asynchronous event and submitted task of all protocol instances,
	 * in submission order.
	 */
	static
	{
		SimpleThreadFactory thread_factory = new SimpleThreadFactory();
		thread_factory.setDaemon( true );
		thread_factory.setPriority( ASYNC_EVENT_EXECUTION_THREAD_PRIORITY );
		thread_factory.setThreadGroup( CoreThreadUtils.getWpiCoreThreadGroup() );
		thread_factory.setThreadNamePrefix( "Async Internet Protocol Event Loop " );
		// COINIT_MULTITHREADED | COINIT_DISABLE_OLE1DDE | COINIT_SPEED_OVER_MEMORY
		ASYNC_EXECUTOR = Executors.newSingleThreadExecutor( new DecoratedThreadFactory( thread_factory,
			new Apartment( 12 ) ) );
	}

	/**
	 * Tasks share the event thread, so a long task delays every protocol's callbacks.
	 */
	public static <R> Future<R> submitProtocolTask( Callable<R> task )
	{
		return ASYNC_EXECUTOR.submit( task );
	}

	public static Future<?> submitProtocolTask( Runnable task )
	{
		return ASYNC_EXECUTOR.submit( task );
	}

	abstract class ProtocolEvent implements Runnable
	{
		@Override
		public void run()
		{
			IInternetProtocolSink sink = getSink();
			// When the sink is already released, the event is dropped silently.
			if ( sink == null )
			{
				return;
			}
			try
			{
				fire( sink );
			}
			finally
			{
				// Releases the reference getSink added, even if fire throws.
				sink.Release();
			}
		}

		protected abstract void fire( IInternetProtocolSink sink );

		public void post()
		{
			Executor executor = getEventDispatcher();
			// Before Start picks a dispatcher, posting does nothing.
			if ( executor != null )
			{
				executor.execute( this );
			}
		}
	}

	protected class ProgressEvent extends ProtocolEvent
	{
		private final int _status_code;
		protected final String _status_text;

		public ProgressEvent( int status_code, String status_text )
		{
			_status_code = status_code;
			_status_text = status_text;
		}

		@Override
		protected void fire( IInternetProtocolSink sink )
		{
			int result = sink.ReportProgress( _status_code, _status_text );
			if ( BaseProtocolFactory.DEBUG_PROTOCOL )
			{
				Debug.log.out( "ProgressEvent(" + BaseProtocol.this + ").fire - result "
					+ CoreOlePlugin.lookupComError( result ) + " from ReportProgress to sink: "
					+ ClassUtils.findConstant( IInternetProtocolSink.class, "BINDSTATUS_", _status_code ) + ", " + _status_text );
			}
		}
	}

	protected class StreamInitializerEvent extends ProgressEvent
	{
		public StreamInitializerEvent( int status_code, String status_text )
		{
			super( status_code, status_text );
		}

		@Override
		public void run()
		{
			// Progress is reported first, then the stream is initialized on the same thread; its
			// failures become a ResultEvent through dataStreamCompleted.
			super.run();
			try
			{
				initializeDataStream( _status_text );
			}
			catch ( NoSuchElementException e )
			{
				dataStreamCompleted( INET_E_OBJECT_NOT_FOUND, 404, e.getMessage() );
			}
			catch ( IOException e )
			{
				dataStreamCompleted( INET_E_DOWNLOAD_FAILURE, 0, e.getMessage() );
			}
		}
	}

	protected class DataReadyEvent extends ProtocolEvent
	{
		public DataReadyEvent() {}

		@Override
		protected void fire( IInternetProtocolSink sink )
		{
			int grfBscf;
			int bytes;
			// Locks the event itself rather than the protocol, so pending flags can change while
			// other protocol calls proceed.
			synchronized ( this )
			{
				// A cleared queued flag means an earlier fire already delivered the merged state.
				if ( !_queued )
				{
					return;
				}
				grfBscf = _grfBscf;
				// After the first delivery, later reports start from INTERMEDIATE instead of
				// FIRST.
				_grfBscf = BSCF_INTERMEDIATEDATANOTIFICATION;
				bytes = _bytes;
				_queued = false;
			}
			int result = sink.ReportData( grfBscf, bytes, bytes );
			if ( BaseProtocolFactory.DEBUG_PROTOCOL )
			{
				Debug.log.out( "DataReadyEvent(" + BaseProtocol.this + ").fire - ReportData to sink (grfBscf="
					+ ClassUtils.getFlags( IInternetProtocolSink.class, "BSCF_", true, grfBscf )
					+ ", bytes=" + bytes + "), result=" + CoreOlePlugin.lookupComError( result ) );
			}
		}

		public void reportProgress( int grfBscf, int bytes )
		{
			boolean post;
			synchronized ( this )
			{
				// Reports are coalesced: only the one that finds nothing queued posts, and later
				// ones merge flags and overwrite the byte count until fire consumes them.
				post = !_queued;
				_queued = true;
				_grfBscf |= grfBscf;
				// FIRST or LAST excludes INTERMEDIATE; after a fire resets the flags to
				// INTERMEDIATE, adding LAST leaves just LAST.
				checkAndDisable( BSCF_FIRSTDATANOTIFICATION | BSCF_LASTDATANOTIFICATION,
					BSCF_INTERMEDIATEDATANOTIFICATION );
				// A fully available download cannot also report an unknown size.
				checkAndDisable( BSCF_DATAFULLYAVAILABLE, BSCF_AVAILABLEDATASIZEUNKNOWN );
				_bytes = bytes; // todo: increment by bytes since last notification when this is not the end of the document
			}
			if ( post )
			{
				post();
			}
		}

		private void checkAndDisable( int test_mask, int disable_mask )
		{
			if ( (_grfBscf & test_mask) != 0 )
			{
				_grfBscf &= ~disable_mask;
			}
		}

		private boolean _queued = false;
		private int _grfBscf = BSCF_FIRSTDATANOTIFICATION;
		private int _bytes; /* total bytes received */
	}

	class ResultEvent extends ProtocolEvent
	{
		private final int _hResult;
		private final int _status;
		private final String _message;

		ResultEvent( int hResult, int status, String message )
		{
			_hResult = hResult;
			_status = status;
			_message = message;
		}

		@Override
		protected void fire( IInternetProtocolSink sink )
		{
			// Sends the result code, the status (404 or 0 from the initializer, or the caller's
			// value) and the message to the sink.
			int result = sink.ReportResult( _hResult, _status, _message );
			if ( BaseProtocolFactory.DEBUG_PROTOCOL )
			{
				Debug.log.out( "ResultEvent(" + BaseProtocol.this + ").fire - ReportResult to sink (hResult="
					+ ClassUtils.findConstant( Internet.class, "INET_E_", _hResult ) + ", status=" + _status
					+ ", message=" + _message + "), result=" + CoreOlePlugin.lookupComError( result ) );
			}
		}
	}

	public String getUrl()
	{
		return _url;
	}

	@Override
	public String toString()
	{
		// Falls back to the default object text while Start has not stored a URL.
		String url = _url;
		if ( url == null )
		{
			url = super.toString();
		}
		return url;
	}

	/**
	 * Status text sent when no cache entry is written.
	 */
	protected static final String UNCACHED = "no-store";
}
