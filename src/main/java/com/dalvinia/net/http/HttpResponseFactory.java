package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Utility class for creating HttpResponses.
 */
public class HttpResponseFactory
{
	/**
	 * Creates a response from a specified file. <br>
	 * <pre>
	 * The file is expected to contain a HTTP/1.X response.
	 * </pre>
	 * 
	 * @param filename  the file to be parsed
	 * @return  an HttpResponse
	 * @throws IOException  thrown if the file cannot be read
	 * @throws ParsingException  thrown if the file does not have a valid HTTP response
	 */
	public static HttpResponse createFromFile(final String filename) throws IOException, ParsingException
	{
		return createFromRawBytes(FileUtilities.loadFile(filename));
	}

	/**
	 * Creates a response from a specified file. <br>
	 * <pre>
	 * The file is expected to contain a HTTP/1.X response.
	 * </pre>
	 * 
	 * @param file  the file to be parsed
	 * @return  an HttpResponse
	 * @throws IOException  thrown if the file cannot be read
	 * @throws ParsingException  thrown if the file does not have a valid HTTP response
	 */
	public static HttpResponse createFromFile(final File file) throws IOException, ParsingException
	{
		return createFromRawBytes(FileUtilities.loadFile(file));
	}

	/**
	 * Creates a response from a raw array of bytes. <br>
	 * <pre>
	 * The bytes are expected to contain
	 * a HTTP/1.X response.
	 * </pre>
	 * 
	 * @param data  the data to be parsed
	 * @return  an HttpResponse
	 * @throws ParsingException  thrown if the data does not have a valid HTTP response
	 */
	public static HttpResponse createFromRawBytes(final byte[] data) throws ParsingException
	{
		return createFromByteBuffer(ByteBuffer.wrap(data));
	}

	/**
	 * Creates a response from a buffer of bytes. <br>
	 * <pre>
	 * The bytes are expected to contain
	 * a HTTP/1.X response.
	 * </pre>
	 * 
	 * @param data  the data to be parsed
	 * @return  an HttpResponse
	 * @throws ParsingException  thrown if the data does not have a valid HTTP response
	 */
	public static HttpResponse createFromByteBuffer(final ByteBuffer data) throws ParsingException
	{
		// The parser reads the whole buffer first; finish() runs only when every byte was
		// consumed, so a response whose end is known only once input stops can still complete. If
		// bytes remain, finish() is skipped and completion rests on what parseData() accepted
		// alone.
		final Http1xResponseParser parser = new Http1xResponseParser();

		parser.parseData(data);                         // parse the supplied data and see what happens
		if (!data.hasRemaining())
			parser.finish();                            // parse any delayed completion that may have occurred
	
		// An incomplete parse is reported as a ParsingException, so callers never get a partially
		// built response.
		if (!parser.isComplete())
			throw new ParsingException("Unable to parse the complete transaction.");
	
		return parser.peekResponse();
	}

	/**
	 * Creates a simple HTTP response of type "200", with the specified file as the body. <br>
	 * <pre>
	 * The file's content type will be based on the file extension,
	 * using MimeTypeMap.
	 * </pre>
	 * 
	 * @param file  the file used to create the response
	 * @param close_connection  <code>true</code> if this response should be a final response to be sent only once
	 * @return  an HTTP response using the specified file
	 * @throws IOException  thrown if the file cannot be read
	 * @see MimeTypeMap
	 */
	public static HttpResponse createWithFileContent(final File file, final boolean close_connection) throws IOException
	{
		return createWithFileContent(file, 200, null, close_connection);
	}

	/**
	 * Creates a simple HTTP response of the specified type (e.g., 200, 404, 501, etc.), with the specified file as the body. <br>
	 * <pre>
	 * The file's content type will be based on the file extension,
	 * using MimeTypeMap.
	 * </pre>
	 * 
	 * @param file  the file used to create the response message body
	 * @param status  the status code of the response
	 * @param response  the textual description of the status (e.g., "OK", "File Not Found", etc.)
	 * @param close_connection  <code>true</code> if this response should be a final response to be sent only once
	 * @return  an HTTP response using the specified file
	 * @throws IOException  thrown if the file cannot be read
	 * @see MimeTypeMap
	 */
	public static HttpResponse createWithFileContent(final File file, final int status, String response, final boolean close_connection) throws IOException
	{
		// The reason phrase defaults to "OK" whatever the status code is.
		if (response == null)
			response = "OK";
		final StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, Integer.toString(status), response);
		final MessageBody body = new MessageBody(FileUtilities.loadFile(file));
		Header[] headers;
		// The array length must match the headers filled in below; the third slot exists only for
		// Connection: close.
		if (close_connection)
			headers = new Header[3];
		else
			headers = new Header[2];
		String type = MimeTypeMap.getMimeType(file.getName());
		// File names with no known MIME type are served as text/plain.
		if (type == null)
			type = "text/plain";
		headers[0] = new Header(HeaderID.CONTENT_TYPE, type);
		headers[1] = new Header(HeaderID.CONTENT_LENGTH, Integer.toString(body.getLength()));
		if (close_connection)
			headers[2] = new Header(HeaderID.CONNECTION, "close");

		return new HttpResponse(status_line, new HeaderSet(headers), body);
	}

	/**
	 * Streams a response to a file; the file's contents will be the content read from the response.
	 */
	public static void writeToFile(final HttpResponse response, final File file) throws IOException
	{
		final ByteBuffer buffer = ByteBuffer.allocate(1000);
		final byte[] buffer2 = new byte[1000];
		final SimpleAssembler assembler = new SimpleAssembler();
		assembler.setMessage(response);
		final FileOutputStream out_stream = new FileOutputStream(file);
		try
		{
			// The loop ends only when the assembler reports the whole message written.
			while (!assembler.isComplete())
			{
				// Each pass clears the buffer, lets the assembler fill up to 1000 bytes, then flips it
				// so the bytes written can be read back out.
				buffer.clear();
				assembler.writeBytes(buffer);
				buffer.flip();
				final int num_bytes = buffer.remaining();
				buffer.get(buffer2, 0, num_bytes);
				out_stream.write(buffer2, 0, num_bytes);
			}
		}
		finally
		{
			out_stream.close();
		}
	}

	/**
	 * Creates a default HTTP response. <br>
	 * <pre>
	 * A defaulted HTTP response will return code 200 (OK) and have empty other fields.
	 * </pre>
	 */
	public static HttpResponse createDefault()
	{
		StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
		// The header block is a bare CRLF, which ends an empty header section; the body is null.
		return new HttpResponse(status_line, new HeaderSet(ByteUtils.CRLF), null);
	}

	/**
	 * Creates a simple 'hello world' HTTP response.
	 */
	public static HttpResponse createHello()
	{
		byte[] content = "<HTML><BODY><P>hello world!</P></BODY></HTML>".getBytes();
		return createOkBody(content);
	}

	/**
	 * Creates an OK response with the specified body content. <br>
	 * <pre>
	 * The Content-Length header is set from the body content
	 * and the Content-Type header is set to text/html.
	 * </pre>
	 * 
	 * @param body_content  the contents of the body to include in this response
	 */
	public static HttpResponse createOkBody(final byte[] body_content)
	{
		StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
		Header[] headers = new Header[2];
		headers[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(body_content.length));
		headers[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		return new HttpResponse(status_line, new HeaderSet(headers), new MessageBody(body_content));
	}

	/**
	 * Creates a "not found" HTTP 404 response.
	 */
	public static HttpResponse createNotFound(final HttpRequest request)
	{
		final StringBuffer content = new StringBuffer();
		content.append("<HTML><BODY><P>The requested resource was not found:</P><P><PRE>");
		// The request text is escaped so it shows as text inside the PRE block; a null request
		// prints as "null".
		content.append(escapeHtml(String.valueOf(request)));
		content.append("</PRE></P></BODY></HTML>");
		// Content-Length is taken from the encoded bytes, not the character count, so multi-byte
		// characters are counted correctly.
		final byte[] content_bytes = content.toString().getBytes();
		final StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, "404", "not found");
		final Header[] headers = new Header[2];
		headers[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content_bytes.length));
		headers[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		return new HttpResponse(status_line, new HeaderSet(headers), new MessageBody(content_bytes));
	}

	/**
	 * Clones an HTTP response
	 */
	public static HttpResponse cloneResponse(final HttpResponse response)
	{
		// Only the used lengths are copied, so the clone owns its own start-line and header bytes.
		final StatusLine status_line = new StatusLine(ByteArrayUtils.copy(response.getStartLine().peekBytes(), response.getStartLine().getLengthWithLineTerminators()));
		byte[] header_bytes = response.getHeaders().peekBytes();
		// A null header byte array is passed on as null.
		if (header_bytes != null)
			header_bytes = ByteArrayUtils.copy(header_bytes, response.getHeaders().getLength());
		HeaderSet headers = new HeaderSet(header_bytes);
		MessageBody body = response.getBody();
		if (body != null)
			body = (MessageBody)body.clone();
		HttpResponse result = new HttpResponse(status_line, headers, body);
		// The content length is carried over explicitly, since the new response is rebuilt from
		// raw bytes.
		result.setContentLength(response.getContentLength());
		return result;
	}

	/**
	 * Retrieves a copy of the bytes represented by a response.
	 * 
	 * @return  a copy of the bytes represented by the response
	 */
	public static byte[] getBytes(final HttpResponse response)
	{
		final ByteArrayBuffer buffer = new ByteArrayBuffer();
		// Parts are appended in wire order: start line, headers, then body.
		buffer.addBytes(response.getStartLine().peekBytes(), 0, response.getStartLine().getLengthWithLineTerminators());
		buffer.addBytes(response.getHeaders().peekBytes(), 0, response.getHeaders().getLength());
		MessageBody body = response.getBody();
		if (body != null)
			buffer.addBytes(response.getBody().peekBytes(), 0, body.getLength());
		return buffer.getByteArrayCopy();
	}

	/**
	 * Writes the bytes represented by a response into a buffer.
	 */
	public static void putBytes(final HttpResponse response, final ByteBuffer buffer)
	{
		// The buffer must have room for the whole message; ByteBuffer.put throws
		// BufferOverflowException otherwise, and parts already put stay in the buffer.
		buffer.put(response.getStartLine().peekBytes(), 0, response.getStartLine().getLengthWithLineTerminators());
		buffer.put(response.getHeaders().peekBytes(), 0, response.getHeaders().getLength());
		MessageBody body = response.getBody();
		if (body != null)
			buffer.put(response.getBody().peekBytes(), 0, body.getLength());
	}

	public static HttpResponse createErrorResponse(final com.aldelix.util.Error error)
	{
		return createErrorResponse(error, 500, "Internal Server Error");
	}

	public static HttpResponse createErrorResponse(final HttpVersion version, final int status, final String message)
	{
		byte[] content = new StringBuilder("<HTML><BODY><P>").append(message).append("</P></BODY></HTML>").toString().getBytes();
		StatusLine status_line = StatusLine.createStatusLine(version, Integer.toString(status), message);
		// Every error response asks for the connection to be closed.
		Header[] headers = new Header[3];
		headers[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.length));
		headers[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		headers[2] = new Header(HeaderID.CONNECTION.getName(), "close");
		return new HttpResponse(status_line, new HeaderSet(headers), new MessageBody(content));
	}

	public static HttpResponse createErrorResponse(final com.aldelix.util.Error error, final int status, final String message)
	{
		byte[] content = new StringBuilder("<HTML><BODY><P>").append(error.getDescription()).append("</P><P>").append(error.getLongDescription()).append("</P></BODY></HTML>").toString().getBytes();
		StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, Integer.toString(status), message);
		Header[] headers = new Header[3];
		headers[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.length));
		headers[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		headers[2] = new Header(HeaderID.CONNECTION.getName(), "close");
		return new HttpResponse(status_line, new HeaderSet(headers), new MessageBody(content));
	}

	public static HttpResponse createExceptionResponse(final String message, final Throwable exception, final int status, final String status_message)
	{
		// The body includes the exception's message and full stack trace.
		byte[] content = new StringBuilder("<HTML><BODY><P>").append(message).append("</P><P>").append(exception.getMessage()).append("<BR>").append(ExceptionUtils.getStackTrace(exception)).append("</P></BODY></HTML>").toString().getBytes();
		StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, Integer.toString(status), status_message);
		Header[] headers = new Header[3];
		headers[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.length));
		headers[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		headers[2] = new Header(HeaderID.CONNECTION.getName(), "close");
		return new HttpResponse(status_line, new HeaderSet(headers), new MessageBody(content));
	}

	/**
	 * Creates a response for a "snoop" request.
	 * 
	 * @param request  the snooped HTTP request
	 */
	public static HttpResponse createSnoopResponse(final HttpRequest request)
	{
		StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
		final StringBuffer content = new StringBuffer();
		content.append("<HTML><BODY><P><PRE>");
		content.append(escapeHtml(String.valueOf(request)));
		content.append("</PRE></P></BODY></HTML>");
		final byte[] content_bytes = content.toString().getBytes();
		final Header[] headers = new Header[2];
		headers[0] = new Header(HeaderID.CONTENT_LENGTH, Integer.toString(content_bytes.length));
		headers[1] = new Header(HeaderID.CONTENT_TYPE, "text/html");
		return new HttpResponse(status_line, new HeaderSet(headers), new MessageBody(content_bytes));
	}

	/**
	 * Encodes text for display inside an HTML document.
	 */
	private static String escapeHtml(final String text)
	{
		// Example: <a href="x"> & b becomes &lt;a href=&quot;x&quot;&gt; &amp; b.
		final StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Retrieves a default proxy acknowledgement message.
	 */
	public static HttpResponse getDefaultProxyAcknowledgement()
	{
		// Built on first use, and the same instance is returned to every caller afterward.
		if (_default_proxy_acknowledgement == null)
		{
			final StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
			final Header[] headers = new Header[1];
			headers[0] = new Header(HeaderID.PROXY_AGENT, "Web Performance Analyzer");
			_default_proxy_acknowledgement = new HttpResponse(status_line, new HeaderSet(headers), null);
		}
		return _default_proxy_acknowledgement;
	}
	private static HttpResponse _default_proxy_acknowledgement = null;

	/**
	 * Retrieves a default 'connection refused' message.
	 */
	public static HttpResponse getConnectionRefusedResponse()
	{
		// Cached like the proxy acknowledgement; all callers share this one instance.
		if (_connection_refused == null)
		{
			final StatusLine status_line = StatusLine.createStatusLine(HttpVersion.V11, "500", "proxy connection limit exceeded");
			final Header[] headers = new Header[2];
			headers[0] = new Header(HeaderID.PROXY_AGENT.getName(), "Web Performance Analyzer");
			headers[1] = new Header(HeaderID.CONNECTION.getName(), "close");
			_connection_refused = new HttpResponse(status_line, new HeaderSet(headers), null);
		}
		return _connection_refused;
	}
	private static HttpResponse _connection_refused = null;

	/**
	 * Creates a redirect response to a specified URL.
	 */
	public static HttpResponse createRedirect(final String url)
	{
		return createRedirect(url, HttpVersion.V11);
	}

	/**
	 * Creates a redirect response to a specified URL.
	 */
	public static HttpResponse createRedirect(final String url, final HttpVersion version)
	{
		final StatusLine status_line = StatusLine.createStatusLine(version, "302", "Found");
		final Header[] headers = new Header[2];
		headers[0] = new Header(HeaderID.LOCATION, url);
		// An explicit zero length with no body tells the receiver not to wait for content.
		headers[1] = new Header(HeaderID.CONTENT_LENGTH, "0");
		return new HttpResponse(status_line, new HeaderSet(headers), null);
	}
}
