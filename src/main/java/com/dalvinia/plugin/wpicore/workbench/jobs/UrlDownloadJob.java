package com.dalvinia.plugin.wpicore.workbench.jobs;

import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.Assert;

/**
 * <p> A job that downloads the contents of a URL and copies them into a destination stream. </p>
 * <p> This class encapsulates the basic behavior of downloading a file and writing
 * it somewhere. As such, subclasses must provide the destination output stream
 * and may handle what happens after the download completes. </p>
 */
public abstract class UrlDownloadJob extends Job {
	protected final URL _source;
	
	protected abstract OutputStream openDestinationOutput() throws IOException;
	
	/**
	 * Failures are returned as an ERROR status, not thrown. Non-HTTP connections skip the
	 * response-code check.
	 */
	protected IStatus download() {
		try {
			URLConnection connection = _source.openConnection();
			connection.connect();

			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection)connection;
				int rcode = http.getResponseCode();
				// Any code other than 200 is rejected before the destination is opened, so nothing
				// has been written yet.
				if (rcode != HttpURLConnection.HTTP_OK) {
					return (new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, //$NON-NLS-1$
							TextFactory.getText(
									"URLDownloadJob.wrong_response", //$NON-NLS-1$
									new Object[]{Integer.valueOf(rcode), http.getResponseMessage()}), 
							null));
				}
			}
			InputStream in = connection.getInputStream();
			// The destination is opened only after the response has been accepted.
			OutputStream out;
			try {
				out = openDestinationOutput();
			} catch (IOException ex) {
				in.close();
				throw ex;
			}
      
			/*
			 * An I/O error while copying is remembered so that both streams are
			 * closed before the error is rethrown.
			 */
			IOException ioexcept = null;
			try {
				final int c_buffer_size = 2048;
				byte[] buffer = new byte[c_buffer_size];
				int count;
				// read() returns -1 at end of stream. A zero-byte read writes nothing and loops
				// again.
				while ((count = in.read(buffer)) >= 0) { 
					out.write(buffer, 0, count); 
				}
			} catch(IOException ex) {
				ioexcept = ex;
			}
			try {
				// If close() throws while a copy error is pending, the finally block rethrows the
				// copy error instead.
				try {
					out.close();
				} finally {
					in.close();
				}
			} finally {
				if (ioexcept != null) {
					throw ioexcept;
				}
			}
			// Runs only after a full copy and after both streams are closed. Its IOException
			// becomes the transfer-error status.
			downloadCompleted();
		} catch(IOException ex) {
			return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, //$NON-NLS-1$
					TextFactory.getText("URLDownloadJob.err_transfer"),	//$NON-NLS-1$
					ex);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Called after a successful download.
	 * @throws IOException if handling the downloaded data fails
	 */
	protected void downloadCompleted() throws IOException {
		// nothing
	}
	
	/**
	 * Called with any non-OK status returned by download(). The destination may already hold
	 * partial data.
	 */
	protected void cleanupFromError(IStatus status) {
		// nothing
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(TextFactory.getText("URLDownloadJob.task_name"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
		monitor.subTask(_source.toExternalForm());
		IStatus status = download();
		if (!status.isOK()) {
			cleanupFromError(status);
		}
		monitor.done();
		return status;
	}
	
	/**
	 * Initializes the job for downloading the binary contents of the specified URL.
	 * @param url the URL to download
	 */
	public UrlDownloadJob(URL url) {
		super(TextFactory.getText(
				"URLDownloadJob.job_name", new Object[]{url})); //$NON-NLS-1$
		Assert.isNotNull(url);
		_source = url;
	}
}
