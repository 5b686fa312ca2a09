package com.dalvinia.net.http;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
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
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static methods to create <code>HttpRequest</code> objects.
 */
@SuppressWarnings("deprecation")
public class HttpRequestFactory
{

	/**
	 * Create and parse a request from a file
	 *
	 * @param filename The file containing the request data
	 * @return A parsed HTTP request
	 */
	public static HttpRequest createFromFile(String filename)
            throws IOException, ParsingException
	{
		return createFromRawBytes(FileUtilities.loadFile(filename));
	}

    /**
     * Create and parse a request from a file
     *
     * @param filename The file containing the request data
     * @param host The host to modify the request to if it is present
     * @return A parsed HTTP request
     */
    public static HttpRequest createFromFile(String filename, String host)
            throws IOException, ParsingException
    {
        return createFromRawBytes(FileUtilities.loadFile(filename), host);
    }

    /**
     * Create and parse a request from a file
     *
     * @param file The file containing the request data
     * @return A parsed HTTP request
     */
    public static HttpRequest createFromFile(File file)
            throws IOException, ParsingException
    {
        return createFromRawBytes(FileUtilities.loadFile(file));
    }

    /**
     * Create and parse a request from a file
     *
     * @param file The file containing the request data
     * @param host The host to modify the request to if it is present
     * @return A parsed HTTP request
     */
    public static HttpRequest createFromFile(File file, String host)
            throws IOException, ParsingException
    {
        return createFromRawBytes(FileUtilities.loadFile(file), host);
    }


	/**
	 * Create and parse a request from a raw byte array
	 *
	 * @param raw_data The memory buffer containing raw request data
     * @param host The host to modify the request to if it is present
	 * @return Request object
	 */
	public static HttpRequest createFromRawBytes( byte[] raw_data, String host )
	    throws ParsingException
    {
        HttpRequest request = createFromRawBytes( raw_data );

        // With a host given, the parsed request's Host header value is replaced by it.
        if ( host != null )
        {
            int index = request.getHeaders().findHeaderByID( HeaderID.HOST );
            request.getHeaders().setHeaderValue(  index, host );
        }
        return request;
    }

    /**
     * Create and parse a request from a byte array
     *
     * @param raw_data The memory buffer containing raw request data
     * @return Request Object
     */
    public static HttpRequest createFromRawBytes( byte[] raw_data )
        throws ParsingException
    {
        ByteBuffer buffer = ByteBuffer.wrap( raw_data ).asReadOnlyBuffer();
        return createFromRawBytes( buffer );
    }

    /**
     * Use a buffer from an existing ByteArrayBuffer, create a read-only view, and create a HttpRequest from it
     *
     * @param raw_buffer The ByteArrayBuffer containing the raw request data
     * @return A HttpRequest created from the raw request data in the buffer
     * @throws ParsingException
     */
    public static HttpRequest createFromRawBytes( ByteArrayBuffer raw_buffer )
        throws ParsingException
    {
        // Only the first getDataLength() bytes are wrapped; the backing array may be longer. The
        // view is read-only so parsing cannot change the caller's bytes.
        ByteBuffer buffer = ByteBuffer.wrap( raw_buffer.peekByteArray(), 0, raw_buffer.getDataLength() ).asReadOnlyBuffer();
        return createFromRawBytes( buffer );
    }

	/**
	 * Create and parse a request from a memory buffer
	 *
	 * @param buffer The memory buffer containing raw request data
	 * @return Request Object
	 */
	public static HttpRequest createFromRawBytes( ByteBuffer buffer ) throws ParsingException
    {
        Http1xRequestParser parser = new Http1xRequestParser();
        parser.parseData(buffer);

        return parser.peekRequest();
    }

	/**
	 * Write a HTTP request to a file
	 *
	 * @param request The request object
	 * @param file  The file to write the request to
	 * @throws java.io.IOException There was an error writing to the file
	 */
	public static void writeToFile( HttpRequest request, File file ) throws IOException
	{
        // The assembler fills at most 1000 bytes per pass. Each chunk is flipped, copied out and
        // written until the assembler reports completion.
        ByteBuffer buffer = ByteBuffer.allocate( 1000 );
        byte data[] = new byte[ 1000 ];
        SimpleAssembler assembler = new SimpleAssembler();
        assembler.setMessage( request );
		FileOutputStream out_stream = new FileOutputStream( file );
        try
        {
            while (! assembler.isComplete() )
            {
                buffer.clear();
                assembler.writeBytes( buffer );
                buffer.flip();
                int num_bytes = buffer.remaining();
                buffer.get( data, 0, num_bytes );
                out_stream.write( data, 0, num_bytes );
            }
        }
        finally
        {
            out_stream.close();
        }
	}

    public static HttpRequest create( String request_line, String headers[], byte[] bytes )
    {
        return new HttpRequest( new RequestLine( request_line.getBytes() ), new HeaderSet( headers ), new MessageBody( bytes ) );
    }

    /**
     * Create a default HTTP 1.1 GET request
     */
    public static HttpRequest createDefault()
    {
        RequestLine request_line =
                RequestLineFactory.createRequestLine( HttpRequestMethod.GET, "/", HttpVersion.V11 );
        final HttpRequest request =  new HttpRequest( request_line,
                new HeaderSet( ByteUtils.CRLF ), null );
        return request;
    }

    public static HttpRequest cloneRequest( HttpRequest request )
    {
        // The new request is a copy of the given request
        RequestLine requestline = new RequestLine( ByteArrayUtils.copy( request.getStartLine().peekBytes(), request.getStartLine().getLengthWithLineTerminators() ) );
        byte[] headerBytes = request.getHeaders().peekBytes();
        if ( headerBytes != null ) {
            headerBytes = ByteArrayUtils.copy( headerBytes, request.getHeaders().getLength() );
        }
        HeaderSet headers = new HeaderSet( headerBytes );
        MessageBody body = null;
        if (request.getBody() != null) {
            body = (MessageBody) request.getBody().clone();
        }
        HttpRequest newRequest = new HttpRequest(requestline, headers, body);

        return newRequest;
    }

    @Deprecated
    public static HttpRequest filterRequest( HttpRequest request, HttpFilterList filters, UserState user_state )
            throws InvalidFilterConfiguration, ParsingException, OutOfDataError
    {
        // Create a temporary transaction to hold the request and filters
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest( request );
        txn.setFilters( filters );

        FilterAssembler assembler = new FilterAssembler();
        assembler.setMessage( request, txn );
        assembler.setFilterMap( txn.getFilterMap() );
        if ( user_state == null )  user_state = new UserState(); // TODO: Don't create new user state for a null param
        assembler.setContext( user_state, new NetworkContext() );
        assembler.init();

        // The buffer is sized to the unfiltered request length. Each pass the assembler fills it
        // and the parser consumes it before the next clear.
        ByteBuffer buffer = ByteBuffer.allocate( request.getLength() );
        HttpRequest new_request;

        Http1xRequestParser parser = new Http1xRequestParser();
        while (! assembler.isComplete() )
        {
            buffer.clear();
            assembler.writeBytes( buffer );
            buffer.flip();
            parser.parseData( buffer );
        }

        new_request = parser.peekRequest();
        // Only bytes left in the last chunk are checked here; the parser must also report a
        // complete message.
        if ( buffer.remaining() != 0 )
        {
            debugBufferContents( buffer );
            throw new ParsingException( "All data was not parsed." );
        }

        if ( !parser.isComplete() )
        {
            debugBufferContents( buffer );
            throw new ParsingException( "The message was not parsed entirely." );
        }

        return new_request;
    }

    public static HttpRequest filterRequest( HttpTransaction txn, UserState user_state ) throws ParsingException, OutOfDataError
    {
        DataSourceAssembler assembler = new DataSourceAssembler( user_state );
        assembler.setTransaction( txn );
        assembler.setConnectionState( NoAuthenticationConnectionState.INSTANCE );

        DataSource request_data_source = txn.getRequestDataSource();
        return HttpRequestFactory.createFromDataSource( request_data_source, assembler );
    }

    public static HttpRequest createFromDataSource( DataSource datasource, DataSourceAssembler assembler ) throws ParsingException, OutOfDataError
    {
        ByteBuffer[] buffers = DataSourceAssembler.getValue( assembler, datasource );

        Http1xRequestParser parser = new Http1xRequestParser();
        // Every buffer must be consumed in full, and the request must be complete after the last
        // one, or parsing fails.
        for ( ByteBuffer buffer : buffers )
        {
            parser.parseData( buffer );
            if ( buffer.hasRemaining() )
            {
                debugBufferContents( buffer );
                throw new ParsingException( "All data was not parsed." );
            }
        }
        if ( !parser.isComplete() )
            throw new ParsingException( "Insufficient data to parse a complete request" );

        return parser.peekRequest();
    }

    /**
     * Returns null when a data source runs out of values.
     */
    public static HttpRequest createFromAssembler( DataSourceAssembler assembler )
    {
        HttpRequest request;

        try
        {
            // Fetch the request sources and build a request from them
            RequestDataSource rds = assembler.getTransaction().getRequestDataSource();
            request = new HttpRequest( new RequestLine( DataSourceAssembler.getValueAsByteArray( assembler, rds.getStartLineSource() ) ),
                    new HeaderSet( DataSourceAssembler.getValueAsByteArray( assembler, rds.getHeaderSource() ) ),
                    new MessageBody( DataSourceAssembler.getValueAsByteArray( assembler, rds.getBodySource() ) )
                   );
        }
        catch ( OutOfDataError outOfDataError )
        {
            // Can't fill any data, so can't re-create this transaction
            Debug.log.out("VUTestcaseBuilder.createTransaction() - can't re-create transaction from assembler", outOfDataError);
            request = null;
        }

        return request;
    }

    private static void debugBufferContents(ByteBuffer buffer)
    {   // Store the request data in a byte array and print it to the console
        // Rewinds to the start so the dump covers every byte up to the limit, including bytes
        // already parsed. Decoded with the platform default charset.
        buffer.position( 0 );
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        Debug.log.out("HttpRequestFactory.filterRequest() - request data:");
        Debug.log.out("----------------------------------------------");
        Debug.log.outNoLF( new String(data) );
        Debug.log.out("----------------------------------------------");
    }

	private static final byte[] MULTIPART_HEADER_PT1 = "Content-Disposition: form-data; name=\"".getBytes();
	private static final byte[] MULTIPART_HEADER_PT2 = "\"\r\n\r\n".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT2 = "\"; filename=\"".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT3 = "\"\r\nContent-Type: ".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT4 = "\r\nContent-Length: ".getBytes();
	private static final byte[] MULTIPART_BOUNDARY_SEPARATOR = "--".getBytes();

	/**
	 * Parts come from HashMap iteration, so their order in the body is not fixed. Content-Length
	 * is the exact assembled size. For one field "a"="b": part is 2+40+2 (delimiter line) + 38+1+5
	 * (disposition header and blank line) + 1+2 (value and CRLF) = 91, closing line 2+40+2+2 = 46,
	 * total 137.
	 */
	public static HttpRequest createMultipartPost( String host, String path, HashMap<String, Object> content_map, boolean use_proxy )
	{
		// Generate the multipart boundary identifier, used to separate values
		// of the multipart
		String boundary = generateMultipartBoundary();
		ByteArrayBuffer content = generateMultipartContent( content_map, boundary );

        RequestLine request_line;

        if ( use_proxy )
            request_line = RequestLineFactory.createRequestLine( HttpRequestMethod.POST, "http://" + host + path, HttpVersion.V11 );
        else
            request_line = RequestLineFactory.createRequestLine( HttpRequestMethod.POST, path, HttpVersion.V11 );

	    Header[] headers = new Header[] {
				new Header( HeaderID.HOST, host ),
				new Header( HeaderID.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary ),
				new Header( HeaderID.CONTENT_LENGTH, Integer.toString( content.getDataLength() ) )};

	    HttpRequest request = new HttpRequest(
                request_line,
				new HeaderSet( headers ),
                new MessageBody( content.peekByteArray(), content.getDataLength() ));
		return request;
	}

	private static ByteArrayBuffer generateMultipartContent( HashMap<String, Object> content_map, String boundary )
	{
		byte[] boundary_bytes = boundary.getBytes();
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		Map.Entry part;
		for ( Object entry: content_map.entrySet() )
		{
			part = (Map.Entry) entry;
			addPart( buffer, boundary_bytes, ((String) part.getKey()), part.getValue() );
		}

		// Write final boundary ending
		buffer.addBytes( MULTIPART_BOUNDARY_SEPARATOR );
		buffer.addBytes( boundary_bytes );
		buffer.addBytes( MULTIPART_BOUNDARY_SEPARATOR );
		buffer.addBytes( ByteUtils.CRLF );

		return buffer;
	}

	private static void addPart( ByteArrayBuffer buffer, byte[] boundary_bytes, String name, Object content )
	{
		/**
		 * The plain body of a multipart POST will look something like
		 * this:
		 *
		 * POST /post HTTP/1.1
		 * Content-Length: 283
		 * Content-Type: multipart/form-data; boundary=------------------------------1213140272462517638147086
		 *
		 * --------------------------------1213140272462517638147086
		 * Content-Disposition: form-data; name="time"
		 *
		 * 10:42:02 PM
		 * --------------------------------1213140272462517638147086
		 * Content-Disposition: form-data; name="credit"
		 *
		 * ABC123
		 * --------------------------------1213140272462517638147086--
		 *
		 */
		buffer.addBytes( MULTIPART_BOUNDARY_SEPARATOR );
		buffer.addBytes( boundary_bytes );
		buffer.addBytes( ByteUtils.CRLF );
		// A String or byte[] value becomes a plain field. Any other value must be a HashMap
		// holding "content" (byte[]), "filename" and "type" (String); otherwise the casts throw.
		if ( content instanceof String || content instanceof byte[] )
		{
			buffer.addBytes( MULTIPART_HEADER_PT1 );
			buffer.addBytes( name.getBytes() );
			buffer.addBytes( MULTIPART_HEADER_PT2 );
			byte[] bts;
			if( content instanceof byte[] )
				bts = (byte[])content;
			else
				bts=content.toString().getBytes();
			buffer.addBytes( bts );
			buffer.addBytes(ByteUtils.CRLF);
		}
		else
		{
			@SuppressWarnings("unchecked") HashMap<String, Object> file_data = (HashMap<String, Object>) content;
			byte[] file_bytes = (byte[]) file_data.get( "content" );
			/**
			 * The plain body of a multipart POST with a file upload will
			 * look something like this:
			 *
			 * -----------------------------99443338221416
			 * Content-Type: multipart/form-data; boundary=---------------------------99443338221416
			 * Content-Length: 210
			 *
			 * -----------------------------99443338221416
			 * Content-Disposition: form-data; name="file"; filename="refreshed_fonts.txt"
			 * Content-Type: text/plain
			 * Content-Length: 163
			 *
			 * The quick brown fox jumps over the lazy dogs back.
			 *
			 * -----------------------------99443338221416--
			 *
			 */

			buffer.addBytes( MULTIPART_HEADER_PT1 );
			buffer.addBytes( name.getBytes() );
			buffer.addBytes( MULTIPART_FILE_HEADER_PT2 );
			buffer.addBytes( ((String) file_data.get( "filename" )).getBytes() );
			buffer.addBytes( MULTIPART_FILE_HEADER_PT3 );
			buffer.addBytes( ((String) file_data.get( "type" )).getBytes() );
			buffer.addBytes( MULTIPART_FILE_HEADER_PT4 );
			// The part's Content-Length counts only the file bytes, not the trailing CRLF that
			// separates them from the next delimiter.
			buffer.addBytes( Integer.toString( file_bytes.length ).getBytes() );
			buffer.addBytes(ByteUtils.CRLF); // End of headers
			buffer.addBytes(ByteUtils.CRLF); // Start of content
			buffer.addBytes( file_bytes );
			buffer.addBytes(ByteUtils.CRLF);
		}
	}

	/**
	 * The boundary is 40 generated characters. The Content-Type header names it without the
	 * leading "--" that every delimiter line adds.
	 */
	private static String generateMultipartBoundary()
	{
		RandomGenerator generator = new RandomGenerator();
		generator.setMode( 1 );
		return new String( generator.generateItem( 40 ) );
	}

	// TODO: Create a version of this that takes a Map parameter and appends
	// all the parameters in the map to the request

	/**
	 * Create a HTTP POST request with the given data
	 *
	 * @param fullurl The full URL the POST should target
	 * @param content The raw content of the POST
	 * @param content_type The content type of the raw content
	 * @param proxify Whether to proxify the URL
	 * @return The created POST request
	 */
	public static HttpRequest createPost( String fullurl, byte[] content, String content_type, boolean proxify )
	{
		HttpUrl url = new HttpUrl(fullurl);
		// --- Determine if we will be proxifying
		if ( proxify && "https".equals(url.getProtocol()) )
		{
			Debug.log.out("HttpRequestFactory.createPost() - attempted to proxify secure URL, will create deproxified form");
			proxify = false;
		}
		String uri;
		if ( proxify )
			uri = fullurl;
		else
			uri = url.getPathQuery();

		RequestLine request_line =
                RequestLineFactory.createRequestLine( HttpRequestMethod.POST, uri, HttpVersion.V11 );

	    // Host carries host and port from the URL, so a non-default port is kept.
	    Header[] headers = new Header[] {
				new Header( HeaderID.HOST, url.getHostPort() ),
				new Header( HeaderID.CONTENT_TYPE, content_type ),
				new Header( HeaderID.CONTENT_LENGTH, Integer.toString( content.length ) )};

	    HttpRequest request = new HttpRequest(
                request_line,
				new HeaderSet( headers ),
                new MessageBody( content ));
		return request;
	}


    // Create an un-proxified GET request using the full location
    public static HttpRequest createGET(String host, String path_query)
    {
        return createUnproxified(HttpRequestMethod.GET, host, path_query, Collections.<Header>emptyList());
    }

    private static HttpRequest createUnproxified(HttpRequestMethod method, String host, String path_query, List<Header> headers)
    {
        // The caller's list is copied, so adding Host never changes it. A null path_query becomes
        // "/".
        List<Header> header_list = new ArrayList<Header>(headers);
        if (path_query == null)
            path_query = "/";

        RequestLine request_line =
            RequestLineFactory.createRequestLine( method, path_query, HttpVersion.V11 );

        // Always add the Host header
        header_list.add(new Header(HeaderID.HOST, host));

        final HttpRequest request =
            new HttpRequest(
                    request_line,
                    new HeaderSet( header_list.toArray( new Header[header_list.size()] )  ), null );
        return request;
    }

    /**
	 * Create an unproxified GET method request from the given URL
	 *
	 * @param   full_url   The complete URL
	 * @return  The new HTTP request object
	 */
	public static HttpRequest createGET( String full_url )
	{
		return createGET( full_url, false );
	}


    /**
	 * Create a GET method request from the given URL
	 *
     * @param  full_url The complete URL, eg. "http://www.google.com/search?q=hello"
	 * @param   proxify    Whether to proxify the request
	 * @return  The new HTTP request object
	 */
	public static HttpRequest createGET( String full_url, boolean proxify )
	{
		return createGET( new HttpUrl( full_url ), proxify );
	}

    public static HttpRequest createHEAD( String full_url, boolean use_proxy )
    {
        return create( HttpRequestMethod.HEAD, new HttpUrl(full_url), use_proxy, Collections.<Header>emptyList());
    }


    /**
     * Create a GET method request from the given URL. When not proxified,
     * the path portion of the URL is used.
     *
     * @param   url    The URL for the request
     * @param   proxify    Whether to proxify the request
     * @return  The new HTTP request object
     */
    public static HttpRequest createGET( HttpUrl url, boolean proxify )
    {
        return create(HttpRequestMethod.GET, url, proxify, Collections.<Header>emptyList());
    }

    public static HttpRequest createGET( HttpUrl url, boolean proxify, Header... headers)
    {
        return create(HttpRequestMethod.GET, url, proxify, Arrays.asList(headers));
    }

    public static HttpRequest create(HttpRequestMethod method, HttpUrl url, boolean proxify, List<Header> headers)
    {
        List<Header> header_list = new ArrayList<Header>(headers);

        // Proxified requests put the full URL in the request line and still send a Host header.
        if ( proxify )
        {
            RequestLine request_line =
                RequestLineFactory.createRequestLine(method, url.toString(), HttpVersion.V11 );
            header_list.add(new Header( HeaderID.HOST, url.getHostPort() ));
            return new HttpRequest(
                    request_line,
                    new HeaderSet(header_list.toArray( new Header[header_list.size()] ) ), null);
        }
        else
        {
            return createUnproxified(method, url.getHostPort(), url.getPathQuery(), headers);
        }
    }

	/**
	 * Create a CONNECT request
	 * @param host_port The "host:port" to connect to; port 443 is used if none is given
	 * @return The CONNECT request
	 */
	public static HttpRequest createConnect( String host_port )
	{
		// A value without a colon gets port 443, e.g. "a.com" becomes "a.com:443".
		if ( !host_port.contains( ":" ) )
            host_port += ":" + 443;

		RequestLine request_line =
                RequestLineFactory.createRequestLine(HttpRequestMethod.CONNECT, host_port, HttpVersion.V11 );

	    Header[] headers = new Header[] {
				new Header( HeaderID.HOST, host_port ),
				new Header( HeaderID.CONTENT_LENGTH, "0" )};

	    HttpRequest request = new HttpRequest(
                request_line,
				new HeaderSet( headers ),
                null);
		return request;
	}

	/**
	 * Create an uncached HTTP GET request for DOK verification
	 * @param address The address to request
     * @param proxify Whether to proxify the request
     * @param ssl Whether the request is secure; secure requests are never proxified
	 * @return The HTTP Request
	 */
	public HttpRequest createDOKVerificationRequest( boolean proxify, String address, boolean ssl )
	{
	    Header[] headers = new Header[] {
				new Header( "Cache-Control", "no-cache,max-age=0" ),
				new Header( "Pragma", "no-cache" ),
				new Header( "Accept", "text/html,application/xhtml+xml,application/xml" ) };
		// Non-short-circuit AND of two booleans: secure requests are never proxified, whatever
		// proxify says.
		return createGET( new HttpUrl(address), proxify & !ssl, headers );
	}
}
