package com.aldelix.net;

import com.aldelix.util.Debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a remote file via HTTP and writes the file to the specified OutputStream. Provides facilities for deciding
 *  how to interpret the results based on the HTTP response status code and/or the HttpURLConnection.
 * Ignores any error message delivered in the response body.
 */
public class HttpFileDownloader {
	private URL _source_url;
	private OutputStream _outstream;
	private HttpURLConnection _connection;
	private IOException _exception;
	private String _response_message;

	public HttpFileDownloader(URL source_url, OutputStream outstream){
		_source_url = source_url;
		_outstream = outstream;
	}

	public void download() throws IOException {
		int attempt = 0;
		while(attempt < _attempt_limit){
			attempt++;
			try {
				URLConnection urlConn = _source_url.openConnection();
				urlConn.connect();
				if(urlConn instanceof HttpURLConnection){
					_connection = (HttpURLConnection)urlConn;
					int response_code = _connection.getResponseCode();
					if(response_code != HttpURLConnection.HTTP_OK){										// Was it an HTTP status code other than 200 (OK)?
						_response_message = _connection.getResponseMessage();
						throw new IOException(String.format("Unable to download %s. HTTP response status was: %d %s", _source_url.toExternalForm(), response_code, _response_message));
					}
				} else if(! urlConn.getClass().getCanonicalName().contains("FileURLConnection"))
					throw new IOException("Expected an HttpURLConnection, but got a "+urlConn.getClass().getSimpleName());
				InputStream is = urlConn.getInputStream();
				// The output stays open after a failed copy, so a later attempt can still write to it; a
				// file output is emptied first, so no part of the broken transfer stays in front.
				StreamUtils.copyAndCloseInput(is, _outstream);
				_outstream.close();
				return;
			} catch(IOException e){
				_exception = e;
				if(_outstream instanceof FileOutputStream)
					try { ((FileOutputStream)_outstream).getChannel().truncate(0); } catch (IOException ignored) { }
				Debug.log.out(String.format("HttpFileDownloader.download() - Unable to download %s (%s). This was attempt #%d", _source_url, _exception.getMessage(), attempt));
				// Pause between attempts
				try { Thread.sleep(3000); } catch (InterruptedException ignored) { Debug.log.out("Interrupted from sleep between download attempts :("); Thread.currentThread().interrupt(); break; }
			}
		}
		try { _outstream.close(); } catch (IOException ignored) { }
		throw _exception;
	}

	public HttpURLConnection getConnection(){
		return _connection;
	}

	public Exception getException(){
		return _exception;
	}

	public String getResponseMessage(){
		return _response_message;
	}

	/**
	 * If the file download attempt fails, this class will try more times. The default attempt limit is one (at most).
	 *  Note that if any file data was received, it is not cleared, so it may end up in the output file!
	 * @param limit The maximum number of download attempts to make.
	 */
	public void setAttemptLimit(int limit){
		if(limit < 1) throw new IllegalArgumentException("limit cannot be less than 1");
		_attempt_limit = limit;
	}
	private int _attempt_limit = 1;
}
