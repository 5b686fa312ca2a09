/*
 * Builds HttpRequest objects in three ways: by parsing raw bytes, by composing GET, POST, CONNECT
 * and multipart requests from parts, and by running an existing request or data source through an
 * assembler and re-parsing what it writes. The file, array and ByteArrayBuffer overloads all lead
 * to createFromRawBytes(ByteBuffer), which hands the bytes to a fresh Http1xRequestParser. Every
 * method is static and creates its own parser, assembler and buffers, so calls share no mutable
 * state. The only shared fields are constant byte fragments used to frame multipart parts.
 */
package com.dalvinia.net.http;

import com.aldelix.io.FileUtilities;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.RandomGenerator;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class used to generate HttpRequest objects.
 */
public class HttpRequestFactory {
	public static HttpRequest createFromFile(String filename) throws IOException, ParsingException {
		return HttpRequestFactory.createFromRawBytes(FileUtilities.loadFile(filename));
	}
	
	public static HttpRequest createFromFile(String filename, String serverHostPort) throws IOException, ParsingException {
		return createFromRawBytes(FileUtilities.loadFile(filename), serverHostPort);
	}
	
	public static HttpRequest createFromFile(File file) throws IOException, ParsingException {
		return HttpRequestFactory.createFromRawBytes(FileUtilities.loadFile(file));
	}

	public static HttpRequest createFromFile(File file, String serverHostPort) throws IOException, ParsingException {
		return createFromRawBytes(FileUtilities.loadFile(file), serverHostPort);
	}
	
	/**
	 * Parses first, then overwrites the value of whatever header slot findHeaderByID reports for
	 * HOST. A null serverHostPort returns the parsed request unchanged.
	 */
	public static HttpRequest createFromRawBytes(byte[] data, String serverHostPort) throws ParsingException {
		HttpRequest request = createFromRawBytes(data);
		if (serverHostPort != null) {
			int index = request.getHeaders().findHeaderByID(HeaderID.HOST);
			request.getHeaders().setHeaderValue(index, serverHostPort);
		}
		return request;
	}
	
	public static HttpRequest createFromRawBytes(byte[] data) throws ParsingException {
		// The read-only view stops the parser from writing into the caller's array.
		return createFromRawBytes(ByteBuffer.wrap(data).asReadOnlyBuffer());
	}

	public static HttpRequest createFromRawBytes(ByteArrayBuffer bab) throws ParsingException {
		// Only the first getDataLength bytes of the backing array are wrapped, so any spare
		// capacity beyond the data is never parsed.
		return createFromRawBytes(ByteBuffer.wrap(bab.peekByteArray(), 0, bab.getDataLength()).asReadOnlyBuffer());
	}
	
	/**
	 * Makes one parseData call and returns whatever the parser holds. Unlike createFromDataSource,
	 * it does not check for leftover bytes or for a complete message.
	 */
	public static HttpRequest createFromRawBytes(ByteBuffer buffer) throws ParsingException {
		Http1xRequestParser parser = new Http1xRequestParser();
		parser.parseData(buffer);
		return parser.peekRequest();
	}
	
	
	/**
	 * Drains the assembler in chunks of at most 1000 bytes. rawBuffer has the same capacity as
	 * buffer, so byteCount can never overflow it. The finally block closes the stream even when
	 * writing fails.
	 */
	public static void writeToFile(HttpRequest request, File outfile) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		byte[] rawBuffer = new byte[1000];
		SimpleAssembler assembler = new SimpleAssembler();
		assembler.setMessage(request);
		FileOutputStream fs = new FileOutputStream(outfile);
		try {
		while (!assembler.isComplete()) {
			buffer.clear();
			assembler.writeBytes(buffer);
			// flip sets the limit to the bytes written in this round and the position to 0, so
			// remaining() is exactly this round's output.
			buffer.flip();
			int byteCount = buffer.remaining();
			buffer.get(rawBuffer, 0, byteCount);
			fs.write(rawBuffer, 0, byteCount);
		}
		} finally {
			fs.close();
		}
	}
	
	public static HttpRequest create(String startLine, String[] headers, byte[] body) {
		// String.getBytes uses the platform default charset to encode the start line.
		return new HttpRequest(new RequestLine(startLine.getBytes()), new HeaderSet(headers), new MessageBody(body));
	}
	
	public static HttpRequest createDefault() {
		RequestLine startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.GET, "/", HttpVersion.V11);
		// The header block holds only a CRLF, meaning no header fields. The body is null, giving a
		// bare GET / in HTTP/1.1.
		HttpRequest request = new HttpRequest(startLine, new HeaderSet(HttpConstants.CRLF), null);
		return request;
	}
	
	
	/**
	 * Copies the start line and header bytes, trimmed to their getLength, into new arrays so the
	 * copy does not share those arrays with the source. Null header bytes stay null, and the body
	 * is copied through its own clone.
	 */
	public static HttpRequest cloneRequest(HttpRequest request) {
		RequestLine reqline = new RequestLine(ByteArrayUtils.copy(request.getStartLine().peekBytes(), request.getStartLine().getLength()));
		byte[] headerBytes = request.getHeaders().peekBytes();
		if (headerBytes != null)
			headerBytes = ByteArrayUtils.copy(headerBytes, request.getHeaders().getLength());
		HeaderSet headers = new HeaderSet(headerBytes);
		MessageBody body = null;
		if (request.getBody() != null) 
			body = (MessageBody) request.getBody().clone();
		return new HttpRequest(reqline, headers, body);
	}
	
	
	/** 
	 * Transforms a normal request, running it through the given filters.
	 * @param request the source request we'll be running through filters
	 * @param filters the filter attribute chain as we'd like to run it here.
	 * @param userState the user state against which our filters will run
	 * @return a filtered copy of the given request.
	 * @throws InvalidFilterConfiguration
	 * @throws ParsingException if the source request is malformed or the filtered data could not be parsed completely
	 * @throws OutOfDataError if we run out of data in the user state
	 * @deprecated use {@link #filterRequest(HttpTransaction, UserState)}
	 */
	@Deprecated
	public static HttpRequest filterRequest(HttpRequest request, HttpFilterList filters, UserState userState) throws InvalidFilterConfiguration, ParsingException, OutOfDataError {
		// Wraps the request in a throwaway transaction so the FilterAssembler can take its filter
		// map. A null userState is replaced with an empty one before setContext.
		HttpTransaction transaction = new HttpTransaction();
		transaction.setRequest(request);
		transaction.setFilters(filters);
		FilterAssembler assembler = new FilterAssembler();
		assembler.setMessage(request, transaction);
		assembler.setFilterMap(transaction.getFilterMap());
		
		if (userState == null)
			userState = new UserState();
		assembler.setContext(userState, new NetworkContext());

		assembler.init();
		
		ByteBuffer buffer = ByteBuffer.allocate(request.getLength()); // The ByteBuffer *should* only need to be as large as the source request buffer was to hold a filtered request
		Http1xRequestParser parser = new Http1xRequestParser();
		
		// Each round clears the buffer, lets the assembler fill it, and feeds it to the same
		// parser, so the parser builds one request across chunks. The remaining() check after the
		// loop only sees the last chunk.
		while (!assembler.isComplete()) {
			buffer.clear();
			assembler.writeBytes(buffer);
			buffer.flip();
			parser.parseData(buffer);
		}
		
		HttpRequest filteredRequest = parser.peekRequest();
		// Leftover bytes mean the parser stopped before the end of the data. The whole buffer is
		// logged before the exception is thrown.
		if (buffer.remaining() != 0) {
			debugBufferContents(buffer);
			throw new ParsingException("All data was not parsed.");
		}
		if (!parser.isComplete()) {
			debugBufferContents(buffer);
			throw new ParsingException("The message was not parsed entirely.");
		}
		return filteredRequest;
	}
	
	/** 
	 * Transforms a normal request, assembling it from the transaction's request data source.
	 * @param transaction the transaction providing the request data source
	 * @param userState the user state against which the request is assembled
	 * @return a filtered copy of the given request.
	 * @throws ParsingException if the assembled request could not be parsed completely
	 * @throws OutOfDataError if we run out of data in the user state
	 */
	public static HttpRequest filterRequest(HttpTransaction transaction, UserState userState) throws ParsingException, OutOfDataError {
		// The assembler is bound to the user state, the transaction and the shared
		// NoAuthenticationConnectionState instance before it assembles the transaction's request
		// data source.
		DataSourceAssembler assembler = new DataSourceAssembler(userState);
		assembler.setTransaction(transaction);
		assembler.setConnectionState(NoAuthenticationConnectionState.INSTANCE);
		return HttpRequestFactory.createFromDataSource(transaction.getRequestDataSource(), assembler);
	}

	/**
	 * @throws OutOfDataError persistent values came up short.
	 */
	public static HttpRequest createFromDataSource(DataSource source, DataSourceAssembler assembler) throws ParsingException, OutOfDataError 
	{
		// getValue can return several buffers. Each one must be consumed entirely by the parser,
		// and once all are fed the parser must report a complete request; otherwise a
		// ParsingException is thrown.
		ByteBuffer[] buffers = assembler.getValue(source);
		Http1xRequestParser parser = new Http1xRequestParser();

		for (ByteBuffer buffer : buffers) {
			parser.parseData(buffer);
			if (buffer.hasRemaining()) 
			{
				debugBufferContents(buffer);
				throw new ParsingException("All data was not parsed.");
			}
		}

		if (! parser.isComplete()) {
			throw new ParsingException("Insufficient data to parse a complete request");
		}
		return parser.peekRequest();
	}
	
	/**
	 * @return the assembled request, or null when persistent values came up short.
	 */
	public static HttpRequest createFromAssembler(DataSourceAssembler assembler) {
		// Assembles the start line, headers and body separately into byte arrays rather than
		// parsing them. An OutOfDataError from any of the three is logged and turned into a null
		// return.
		try {
			RequestDataSource dataSource = assembler.getTransaction().getRequestDataSource();
			HttpRequest request = new HttpRequest(new RequestLine(assembler.getValueAsByteArray(dataSource.getStartLineSource())), 
												  new HeaderSet(assembler.getValueAsByteArray(dataSource.getHeaderSource())), 
												  new MessageBody(assembler.getValueAsByteArray(dataSource.getBodySource())));		
			return request;
		}
		catch (OutOfDataError error) {
			Debug.log.out("VUTestcaseBuilder.createTransaction() - can't re-create transaction from assembler", error);
			return null;
		}
	}

	
	/**
	 * Rewinding to position 0 makes the dump cover everything from the start of the buffer up to
	 * its limit, not just the unread part. The bytes are decoded with the default charset.
	 */
	private static void debugBufferContents(ByteBuffer buffer) {
		buffer.position(0);
		byte[] rawData = new byte[buffer.remaining()];
		buffer.get(rawData);
		Debug.log.out("HttpRequestFactory.filterRequest() - request data:");
		Debug.log.out("----------------------------------------------");
		Debug.log.outNoLF(new String(rawData));
		Debug.log.out("----------------------------------------------");
	}
	
	
	public static HttpRequest createMultipartPost(String host, String path, HashMap<String, Object> dataMap, boolean proxied) {
		String boundary = generateMultipartBoundary();
		ByteArrayBuffer bodyBuffer = generateMultipartContent(dataMap, boundary);
		
		RequestLine startLine = null;
		if (proxied)
			startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.POST, "http://" + host + path, HttpVersion.V11);
		else
			startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.POST, path, HttpVersion.V11);
		
		Header[] headerArray = {
				new Header(HeaderID.HOST, host),
				new Header(HeaderID.CONTENT_TYPE,"multipart/form-data; boundary=" + boundary),
				new Header(HeaderID.CONTENT_LENGTH, Integer.toString(bodyBuffer.getDataLength()))
			};
		HeaderSet headers = new HeaderSet(headerArray);
		// The body wraps the buffer's backing array, limited to its data length.
		MessageBody body = new MessageBody(bodyBuffer.peekByteArray(), bodyBuffer.getDataLength());
		
		return new HttpRequest(startLine, headers, body);
	}
	
	
	/**
	 * Turns the given data map into a complete, wellformed multipart/form-data content block, separated by the given
	 * boundary string.
	 */
	private static ByteArrayBuffer generateMultipartContent(HashMap<String, Object> dataMap, String boundary) {
		// Parts follow HashMap iteration order. Example: boundary "B" and the single entry "a" to
		// "x" give --B CRLF, Content-Disposition: form-data; name="a", a blank line, x CRLF, and
		// then the closing --B-- CRLF.
		byte[] boundaryBytes = boundary.getBytes(); 
		ByteArrayBuffer content = new ByteArrayBuffer();
		
		for(Map.Entry<String, Object> mapEntry : dataMap.entrySet()) {
			addPart(content, boundaryBytes, mapEntry.getKey(), mapEntry.getValue());
		}
			
		content.addBytes(MULTIPART_BOUNDARY_SEPARATOR);
		content.addBytes(boundaryBytes);
		content.addBytes(MULTIPART_BOUNDARY_SEPARATOR);
		content.addBytes(HttpConstants.CRLF);
		
		return content;
	}
	
	/**
	 * Every part starts with "--", the boundary and CRLF, and ends with a CRLF after its value.
	 */
	private static void addPart(ByteArrayBuffer content, byte[] boundary, String key, Object value) {
		
		content.addBytes(MULTIPART_BOUNDARY_SEPARATOR);
		content.addBytes(boundary);
		content.addBytes(HttpConstants.CRLF);
		
		// String and byte[] values become plain fields. Any other value is cast to a map whose
		// "content" holds byte[] and whose "filename" and "type" hold Strings. A value that is not
		// a HashMap fails with ClassCastException, and a missing "content" fails when its length
		// is read.
		if (value instanceof String || value instanceof byte[]) {
			
			content.addBytes(MULTIPART_HEADER_PT1);	
			content.addBytes(key.getBytes());
			content.addBytes(MULTIPART_HEADER_PT2);
			
			byte[] valueBytes;
			// byte[] values are written unchanged, while Strings are encoded with the default
			// charset.
			if (value instanceof byte[])
				valueBytes = (byte[]) value;
			else
				valueBytes = value.toString().getBytes();
			
			content.addBytes(valueBytes);
			content.addBytes(HttpConstants.CRLF);
		}
		else {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> fileMap = (HashMap<String, Object>) value;
			byte[] fileBytes = (byte[]) fileMap.get("content");
			
			content.addBytes(MULTIPART_HEADER_PT1);	// Content-Disposition: form-data; name="
			content.addBytes(key.getBytes());
			content.addBytes(MULTIPART_FILE_HEADER_PT2); // "; filename="
			content.addBytes(((String)fileMap.get("filename")).getBytes());
			content.addBytes(MULTIPART_FILE_HEADER_PT3); // <CRLF>Content-Type: 
			content.addBytes(((String)fileMap.get("type")).getBytes());	// Content-Type: image/jpg
			// A file part carries its own Content-Length equal to the file's byte count, followed
			// by the blank line that ends the part's headers.
			content.addBytes(MULTIPART_FILE_HEADER_PT4); 
			content.addBytes(Integer.toString(fileBytes.length).getBytes());
			content.addBytes(HttpConstants.CRLF);
			content.addBytes(HttpConstants.CRLF);
			content.addBytes(fileBytes);
			content.addBytes(HttpConstants.CRLF);
		}
	}
	
	/**
	 * PT1 opens the name quote. PT2 closes it and ends the part headers with a blank line. The
	 * FILE fragments instead continue with filename and Content-Type.
	 */
	private final static byte[] MULTIPART_HEADER_PT1 = 
          "Content-Disposition: form-data; name=\"".getBytes();
	private static final byte[] MULTIPART_HEADER_PT2 = 
			  "\"\r\n\r\n".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT2 = 
		"\"; filename=\"".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT3 = 
		"\"\r\nContent-Type: ".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT4 = 
		"\r\nContent-Length: ".getBytes();
	private final static byte[] MULTIPART_BOUNDARY_SEPARATOR = 
          "--".getBytes();
	
	
	/**
	 * A new generator is created on each call, so every multipart request gets its own 40-item
	 * boundary string.
	 */
	private static String generateMultipartBoundary() {
		RandomGenerator randGen = new RandomGenerator();
		randGen.setMode(1);
		return new String(randGen.generateItem(40));
	}
	
	/**
	 * Builds a POST request from scratch with the given body bytes and content type.
	 */
	public static HttpRequest createPost(String url, byte[] bodyBytes, String contentType, boolean proxied) {
		// A proxied https URL is logged and forced to non-proxied form. Proxied requests use the
		// full url as the target; others use only the path and query. Content-Length comes from
		// bodyBytes.length.
		HttpUrl targetUrl = new HttpUrl(url);
		
		if (proxied && "https".equals(targetUrl.getProtocol())) {
			Debug.log.out("HttpRequestFactory.createPost() - attempted to proxify secure URL, will create deproxified form");
			proxied = false;
		}
		
		String pathQuery = proxied ? url : targetUrl.getPathQuery();
		RequestLine startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.POST, pathQuery, HttpVersion.V11);
		
		Header[] headerArray = {
				new Header(HeaderID.HOST, targetUrl.getHostPort()),
				new Header(HeaderID.CONTENT_TYPE, contentType),
				new Header(HeaderID.CONTENT_LENGTH, Integer.toString(bodyBytes.length))
			};
		
		HeaderSet headers = new HeaderSet(headerArray);
		MessageBody body = new MessageBody(bodyBytes);
		
		return new HttpRequest(startLine, headers, body);
	}
	
	
	/**
	 * Creates bare-bones GET from the given host and path-query.
	 * @param host host:port but not protocol
	 * @param pathQuery the path and query, or null for "/"
	 */
	public static HttpRequest createGET(String host, String pathQuery) {
		// A null pathQuery defaults to "/", and the request carries only a Host header and no
		// body.
		if (pathQuery == null) pathQuery = "/";
		RequestLine line = RequestLineFactory.createRequestLine(HttpRequestMethod.GET, pathQuery, HttpVersion.V11);
		Header headerArray[] = { 
			new Header(HeaderID.HOST, host)
		};
		HttpRequest request = new HttpRequest(line, new HeaderSet(headerArray), null);
		return request;
	}
	
	public static HttpRequest createGET(String url) {
		// The single-argument form always builds a non-proxied GET.
		return createGET(url, false);
	}
	
	public static HttpRequest createGET(String url, boolean proxied) {
		HttpUrl targetUrl = new HttpUrl(url);
		return createGET(targetUrl, proxied);
	}
	
	/**
	 * Proxied requests use the whole URL from toString() as the target. Otherwise the call
	 * delegates to the host-and-path overload, using the URL's host:port and path-query.
	 */
	public static HttpRequest createGET(HttpUrl targetUrl, boolean proxied) {
		if (proxied) {
			RequestLine startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.GET, targetUrl.toString(), HttpVersion.V11);
			Header[] headerArray = {
					new Header(HeaderID.HOST, targetUrl.getHostPort())
				};
			return new HttpRequest(startLine, new HeaderSet(headerArray), null);
		}
		else {
			return createGET(targetUrl.getHostPort(), targetUrl.getPathQuery());
		}
	}
	
	
	/**
	 * A target without any ":" gets port 443, so "example.org" becomes "example.org:443". The same
	 * string is used as both the request target and the Host value, and Content-Length is 0.
	 */
	public static HttpRequest createConnect(String connectTarget) {
		if (! connectTarget.contains(":"))
			connectTarget += ":" + 443;
		
		RequestLine line = RequestLineFactory.createRequestLine(HttpRequestMethod.CONNECT, connectTarget, HttpVersion.V11);
		Header headerArray[] = { 
			new Header(HeaderID.HOST, connectTarget),
			new Header(HeaderID.CONTENT_LENGTH, "0")
		};
		HttpRequest request = new HttpRequest(line, new HeaderSet(headerArray), null);
		return request;
	}
}
