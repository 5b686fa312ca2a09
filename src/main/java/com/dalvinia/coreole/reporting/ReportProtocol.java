/*
 * Serves report URLs under the wpireport scheme by parsing the URL, asking the factory's report
 * manager for a result, and feeding that result into the base protocol's input. File and no-op
 * results are handed over directly. Other results are written by a GenerationTask, either on one
 * of the factory's executors into an AsynchronousChannel or inline into a cache file or memory
 * buffer. A ProgressListener reports progress and finishes the stream once the channel closes. The
 * request, result, cache entry and pending task are shared between the caller and worker threads,
 * so they are read and written under the instance lock.
 */
package com.dalvinia.coreole.reporting;

import com.aldelix.io.DuplicationOutputStream;
import com.aldelix.util.Debug;
import com.dalvinia.coreole.protocols.AsyncDataListener;
import com.dalvinia.coreole.protocols.AsynchronousChannel;
import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.coreole.protocols.BaseProtocolFactory;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.report.NoopReportResult;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportUrlParser;
import com.dalvinia.report.ReportUrlStringParser;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.windows.inet.CacheEntry;
import com.dalvinia.windows.inet.InetCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.Future;

import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Protocol handler for absolute URLs starting with wpireport://. The content is obtained by submitting the request to the ReportManager through the
 * ReportProtocolFactory; file results are served directly, other results are generated either synchronously or on one of the factory's assembly services.
 *
 */
public class ReportProtocol extends BaseProtocol {

	public ReportProtocol(ReportProtocolFactory factory) {
		this._factory = factory;
	}

	public ReportProtocol(IUnknown punkOuter, ReportProtocolFactory factory) {
		super(punkOuter);
		this._factory = factory;
	}

	@Override
	protected synchronized void initializeDataStream(String url) throws NoSuchElementException, IOException {
		// Returning here leaves no headers sent and no completion reported.
		if (!this.isRunning()) { return; // cancelled
		}
		this._report_request = new ReportUrlStringParser(ReportProtocol.PROTOCOL_PREFIX, url);
		this._report_result = this._factory.service(this._report_request);
		// A null from the manager means nothing answers this path, and callers see it as
		// NoSuchElementException carrying the URL.
		if (this._report_result == null) { throw new NoSuchElementException(url); }
		boolean sendcompletion = false;

		if (this._report_result instanceof FileResource) {
			File file = ((FileResource) this._report_result).getFile();
			this.reportProgress(14, file.getAbsolutePath());
			this.setInput(file);
			sendcompletion = true;
		} else if (this._report_result instanceof NoopReportResult) {
			this.setInput(((NoopReportResult) this._report_result).getContent()); // no operation done or required
			sendcompletion = true;
		} else if (this.testBindFlag(1)) {
			// need to asynchronously generate the content
			AsynchronousChannel channel = new AsynchronousChannel(this.getBindFlags(), new ProgressListener());
			this.setInput(channel);
			// Completion is left to the worker. sendcompletion stays false, and
			// ProgressListener.dataStreamClosed finishes the stream once the channel closes.
			// testBindFlag(2) picks the pooled executor over the cached one.
			this._pending_generation_task = this._factory.getAssemblyService(this.testBindFlag(2)).submit(new GenerationTask(channel));
		} else if (this.isCacheFileRequired()) {
			// A null output makes generateReport write only into the cache file it creates through
			// createCacheEntry, whose file then becomes the input.
			sendcompletion = (new GenerationTask(null)).generateReport();
			// On failure GenerationTask has already ended the stream with an error, so headers
			// must not be sent.
			if (!sendcompletion) { return; }
			this.setInput(this._cache_storage.getFile());
			this.commitResult(1);
		} else {
			ByteArrayOutputStream temp_stream = new ByteArrayOutputStream();
			sendcompletion = (new GenerationTask(temp_stream)).generateReport();
			if (!sendcompletion) { return; }
			this.setInput(temp_stream.toByteArray());
		}
		this.sendHeaders();
		if (sendcompletion) {
			this.dataStreamCompletedSuccessfully();
		}
	}

	boolean dataStreamCompletedSuccessfully() {
		return this.dataStreamCompleted(0, 200, HttpConstants._SUCCESS_OK);
	}

	@Override
	protected synchronized String getMimeType() {
		return (this._report_result.getMimeType());
	}

	@Override
	protected CacheEntry createCacheEntry(final int CacheFlags) throws IOException {
		if (this._cache_storage == null) {
			String mimetype = this._report_result.getMimeType();
			// The text after the last slash becomes the cache file's extension, e.g.
			// "application/pdf" gives "pdf". A type with no slash gives -1 + 1 = 0, so the whole
			// string is used.
			int extoffset = mimetype.lastIndexOf('/') + 1;
			// The entry is created once and reused until commitResult clears it.
			this._cache_storage = InetCache.createCacheEntry(this.getUrl(), CacheFlags, mimetype.substring(extoffset, mimetype.length()));
		}
		return this._cache_storage;
	}

	@Override
	protected synchronized void sendHeaders() throws IOException {
		if (this._report_result instanceof ExportResource) {
			this.reportProgress(26, this._report_result.getName());
		}
		super.sendHeaders();
	}

	@Override
	protected boolean cancelContent() {
		boolean cancelled = true;
		synchronized (this) {
			if (this._pending_generation_task != null) {
				cancelled = this._pending_generation_task.cancel(true);
			}
		}
		// The non-short-circuit & makes sure super.cancelContent runs even when cancelling the
		// task fails.
		return cancelled & super.cancelContent();
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();
		synchronized (this) {
			if (this._report_request != null) {
				// A null request afterwards tells handleGenerationError that the protocol is no
				// longer active.
				this._report_request.dispose();
				this._report_request = null;
			}
		}
	}

	synchronized void commitResult(final int CacheEntryType) {
		if (this._cache_storage == null) { return; }
		this._cache_storage.setCacheEntryType(CacheEntryType);
		try {
			this._cache_storage.commit();
		} catch (IOException ioex) {
			Debug.log.out("ReportProtocol.commitResult() - unable to commit required file to cache", ioex);
		}
		// Clearing the entry makes a second commit a no-op and lets createCacheEntry start a fresh
		// one.
		this._cache_storage = null;
	}

	void handleGenerationError(final Throwable error) {
		Properties props;
		synchronized (this) {
			if (this._report_request == null) {
				if (ReportProtocolFactory.DEBUG_REPORT_PROTOCOL) {
					Debug.log.out("ReportProtocol.handleGenerationError - caught error for inactive resource", error);
				}
				return;
			}
			// Only the properties are copied under the lock, so the manager is called without
			// holding this protocol's monitor.
			props = this._report_request.getProperties();
		}
		this._factory._manager.handleGenerationError(props, error);
	}

	class GenerationTask implements Runnable {
		/**
		 * Null for the cache-file-only path, a ByteArrayOutputStream for the in-memory path, or
		 * the AsynchronousChannel for background generation.
		 */
		private final OutputStream _output;

		public GenerationTask(final OutputStream output) {
			this._output = output;
		}

		@Override
		public void run() {
			this.generateReport();
		}

		public boolean generateReport() {
			boolean responded = false;
			OutputStream output = this._output;
			// The result is read through the synchronized getter because run() executes on an
			// executor thread.
			ReportDispatchResult response = getResult();
			try {
				if (response != null) {
					if (isCacheFileRequired()) {
						CacheEntry centry = createCacheEntry(0);
						if (centry != null) {
							File file = centry.getFile();
							OutputStream file_stream = new FileOutputStream(file);
							if (output == null) {
								output = file_stream;
							} else {
								// When both a cache file and a caller stream exist, every byte
								// written goes to both.
								output = new DuplicationOutputStream(file_stream, output);
							}
							reportProgress(14, file.getAbsolutePath()); // report the location of the cache file
						}
					}
					if (output != null) {
						response.writeContent(output);
					}
					// A null response leaves responded false, so the caller sends no headers or
					// completion.
					responded = true; // succeeded, even if response is empty
				}
			} catch (Exception ex) {
				this.handleGenerationError(ex);
			} finally {
				try {
					output.close();
				} catch (Exception inner_ex) {
					this.handleGenerationError(inner_ex);
					// A failed close counts as a failed generation even if the content was
					// written.
					responded = false;
				}
			}
			return (responded);
		}

		private void handleGenerationError(final Exception error) {
			if (BaseProtocolFactory.DEBUG_PROTOCOL) {
				Debug.log.out("ReportProtocol$GenerationTask.handleGenerationError", error);
			}
			// The error message becomes the completion status, and the cache entry is committed
			// with type 65536 only if this completion call returned true.
			boolean completed = ReportProtocol.this.dataStreamCompleted(-2146697208, 1, error.getLocalizedMessage());
			ReportProtocol.this.terminateInput();
			if (completed) {
				ReportProtocol.this.commitResult(65536);
			}
			ReportProtocol.this.handleGenerationError(error);
		}
	}

	class ProgressListener implements AsyncDataListener {
		@Override
		public void dataBlockReady(final int Id, final long availableSize) {
			// The long size is narrowed to int for the progress event.
			this._progress_event.reportProgress(16, (int) availableSize);
		}

		@Override
		public void dataStreamClosed(final long openPosition) {
			this._progress_event.reportProgress(12, (int) openPosition);
			// The cache entry is committed only when the success completion is accepted.
			if (ReportProtocol.this.dataStreamCompletedSuccessfully()) {
				ReportProtocol.this.commitResult(1);
			}
		}

		private final BaseProtocol.DataReadyEvent _progress_event = new BaseProtocol.DataReadyEvent();
	}

	synchronized ReportDispatchResult getResult() {
		return this._report_result;
	}

	synchronized Future<?> getPendingGenerationTask() {
		return this._pending_generation_task;
	}

	/**
	 * Set per request by initializeDataStream and disposed by releaseResources.
	 */
	private ReportUrlParser _report_request = null;
	private ReportDispatchResult _report_result = null;
	/**
	 * Lazily created by createCacheEntry and cleared by commitResult.
	 */
	private CacheEntry _cache_storage = null;
	final ReportProtocolFactory _factory;
	/**
	 * Non-null only on the asynchronous path, so that cancelContent can interrupt the worker.
	 */
	private Future<?> _pending_generation_task = null;

	public static final String PROTOCOL_NAME = "wpireport";
	public static final String PROTOCOL_PREFIX = ReportProtocol.PROTOCOL_NAME + "://";
}
