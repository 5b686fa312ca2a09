package com.dalvinia.net.http.parsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aldelix.param.MissingVariableError;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.DynamicDelimiterExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.FormBodyExtractor;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Requests and responses are parsed from the wire (in small pieces, as they arrive from a socket)
 * and written back byte for byte, as the recording proxy does.
 */
public class HttpMessageParsingTest {

	private static final String REQUEST = "POST /login?next=%2Fhome HTTP/1.1\r\n"
			+ "Host: www.example.test:8080\r\n"
			+ "Content-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: 11\r\n"
			+ "\r\n"
			+ "user=a&pw=b";

	private static HttpRequest parseRequest(String text, int feed_rate) throws ParsingException {
		Http1xRequestParser parser = new Http1xRequestParser();
		byte[] bytes = text.getBytes();
		ParserUtils.feedParser(parser, null, bytes, bytes.length, feed_rate);
		assertTrue(parser.isComplete());
		return parser.getRequestCopy();
	}

	private static HttpResponse parseResponse(String text, boolean finish) throws ParsingException {
		Http1xResponseParser parser = new Http1xResponseParser();
		ByteBuffer buffer = ByteBuffer.wrap(text.getBytes());
		parser.parseData(buffer);
		if (finish)
			parser.finish();
		assertTrue(parser.isComplete());
		return parser.getResponseCopy();
	}

	private static String write(HttpMessage message) {
		SimpleAssembler assembler = new SimpleAssembler();
		assembler.setMessage(message);
		StringBuilder out = new StringBuilder();
		ByteBuffer buffer = ByteBuffer.allocate(7);
		while (!assembler.isComplete()) {
			buffer.clear();
			assembler.writeBytes(buffer);
			buffer.flip();
			out.append(new String(buffer.array(), 0, buffer.limit()));
		}
		return out.toString();
	}

	@Test
	public void requestIsParsedAndWrittenBackUnchanged() throws Exception {
		HttpRequest request = parseRequest(REQUEST, 3);
		assertEquals(HttpRequestMethod.POST, request.getRequestLine().getMethod());
		assertSame(HttpVersion.V11, request.getStartLine().getVersion());
		assertEquals("www.example.test:8080", request.getHeaders().getHeaderValueByID(HeaderID.HOST));
		assertEquals("11", request.getHeaders().getHeaderValueByName("content-length"));
		assertEquals("user=a&pw=b", new String(request.getBody().peekBytes(), 0, request.getBodyLength()));
		assertEquals(REQUEST.length(), request.getLength());
		assertEquals(REQUEST, write(request));
	}

	@Test
	public void writingAfterBytesAlreadyInTheBufferFillsOnlyTheRest() throws Exception {
		SimpleAssembler assembler = new SimpleAssembler();
		assembler.setMessage(parseRequest(REQUEST, 100));
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put("abc".getBytes());
		assertEquals(5, assembler.writeBytes(buffer));
		assertEquals("abcPOST ", new String(buffer.array()));
	}

	@Test
	public void requestWithoutBodyEndsAtTheEmptyLine() throws Exception {
		String get = "GET / HTTP/1.0\r\nHost: a\r\n\r\n";
		HttpRequest request = parseRequest(get, 1);
		assertEquals(0, request.getBodyLength());
		assertSame(HttpVersion.V10, request.getStartLine().getVersion());
		assertEquals(get, write(request));
	}

	@Test
	public void requestWithoutHostHeaderHasNoHostInItsUrl() throws Exception {
		HttpRequest request = parseRequest("GET /x?y=1 HTTP/1.0\r\n\r\n", 100);
		assertEquals("/x?y=1", request.getHostPathQuery());
	}

	@Test
	public void hostHeaderWithIpv6AddressGivesHostAndPort() throws Exception {
		HttpRequest request = parseRequest("GET / HTTP/1.1\r\nHost: [::1]:8080\r\n\r\n", 100);
		assertEquals("[::1]", request.getHeaders().getHost());
		assertEquals(8080, request.getHeaders().getPort());
	}

	@Test
	public void chunkedResponseIsDechunkedInItsContent() throws Exception {
		String text = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
		HttpResponse response = parseResponse(text, false);
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals("hello world", response.getTextContent());
	}

	@Test
	public void responseWithoutLengthEndsWithTheStream() throws Exception {
		HttpResponse response = parseResponse("HTTP/1.0 404 Not Found\r\nServer: t\r\n\r\nmissing", true);
		assertEquals(404, response.getStatusLine().getStatusCode());
		assertEquals("missing", response.getTextContent());
	}

	@Test
	public void notHttpIsRejected() {
		try {
			parseRequest("GET / SPDY/3\r\nHost: a\r\n\r\n", 100);
			throw new AssertionError("a start line of an unknown version was accepted");
		} catch (ParsingException expected) {
			assertTrue(expected.getMessage().startsWith("Version not supported"));
		}
	}

	@Test
	public void bodyParserFollowsTheFramingRules() throws Exception {
		HttpRequest head = parseRequest("HEAD / HTTP/1.1\r\nHost: a\r\n\r\n", 100);
		HttpResponse with_length = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n", false);
		assertEquals(BodyParserUnencoded.class, BodyParserFactory.determineParserType(with_length));
		assertNull(BodyParserFactory.determineParserType(with_length, head));
		HttpResponse not_modified = parseResponse("HTTP/1.1 304 Not Modified\r\nETag: x\r\n\r\n", false);
		assertNull(BodyParserFactory.determineParserType(not_modified));
		assertNull(BodyParserFactory.determineParserType(head));
		// the replay's pool, still empty, gives no parser to wait for a body with
		BodyParserPool pool = new BodyParserPool(1);
		assertNull(pool.getParser(with_length, false, false));
		assertNull(pool.getParser(not_modified, false, false));
		HttpResponse eos = parseResponse("HTTP/1.1 200 OK\r\n\r\nabc", true);
		assertEquals(BodyParserEOS.class, BodyParserFactory.determineParserType(eos));
	}

	@Test
	public void urlWithQueryButNoPathKeepsHostAndQueryApart() {
		HttpUrl url = new HttpUrl("http://www.example.test?next=/home");
		assertEquals("www.example.test", url.getHost());
		assertEquals("next=/home", url.getQuery());
	}

	@Test
	public void urlQueryValueOfAnotherLengthKeepsTheRestOfTheUrl() {
		HttpUrl url = new HttpUrl("http://www.example.test/find?q=ab&page=2");
		url.setQueryParameterValue(0, "abcdef");
		assertEquals("http://www.example.test/find?q=abcdef&page=2", url.toString());
	}

	@Test
	public void terminatorsAreCrLfOrLoneCrOrLf() {
		TerminationDetector detector = new TerminationDetector();
		assertFalse(detector.isTerminatorDetected((byte) '\r'));
		assertTrue(detector.isTerminatorDetected((byte) '\n'));
		assertFalse(detector.isLastByteExtra());
		assertFalse(detector.isDoubleTerminated());
		// an empty line directly after: double termination
		assertFalse(detector.isTerminatorDetected((byte) '\r'));
		assertTrue(detector.isTerminatorDetected((byte) '\n'));
		assertTrue(detector.isDoubleTerminated());

		detector.reset();
		assertFalse(detector.isTerminatorDetected((byte) 'a'));
		assertFalse(detector.isTerminatorDetected((byte) '\n'));
		// a lone LF is only known to end the line when the next byte comes
		assertTrue(detector.isTerminatorDetected((byte) 'b'));
		assertTrue(detector.isLastByteExtra());
		assertFalse(detector.isDoubleTerminated());
	}

	@Test
	public void aOneByteLineBetweenLoneLfsIsNotAnEmptyLine() {
		TerminationDetector detector = new TerminationDetector();
		detector.isTerminatorDetected((byte) 'a');
		detector.isTerminatorDetected((byte) '\n');
		assertTrue(detector.isTerminatorDetected((byte) 'b'));
		assertFalse(detector.isTerminatorDetected((byte) '\n'));
		// "b" ended by this lone LF is a line of its own, not an empty one
		assertTrue(detector.isTerminatorDetected((byte) 'c'));
		assertFalse(detector.isDoubleTerminated());
	}

	@Test
	public void resetRequestParserGivesNoRequest() throws Exception {
		Http1xRequestParser parser = new Http1xRequestParser();
		ByteBuffer buffer = ByteBuffer.wrap("GET / HTTP/1.1\r\nHost: a\r\n\r\n".getBytes());
		parser.parseData(buffer);
		assertTrue(parser.isComplete());
		parser.reset();
		assertNull(parser.getRequestCopy());
		assertNull(parser.peekRequest());
	}

	@Test
	public void headerDetailAfterAQuotedSemicolonIsFound() {
		HeaderValueAttributesMap map = new HeaderValueAttributesMap("attachment; filename=\"a; size=1\"; size=2");
		assertEquals("a; size=1", map.getDetailValue("filename"));
		assertEquals("2", map.getDetailValue("size"));
	}

	@Test
	public void headerIdsAreMatchedIgnoringCase() {
		assertSame(HeaderID.CONTENT_TYPE, HeaderID.getId("content-type"));
		assertSame(HeaderID.CUSTOM, HeaderID.getId("X-Unknown"));
		assertTrue(HeaderID.SET_COOKIE.isMatch("SET-COOKIE"));
		assertFalse(HeaderID.getIDs().contains(HeaderID.CUSTOM));
		assertArrayEquals("Location".getBytes(), HeaderID.LOCATION.getBytes());
	}

	@Test
	public void formBodyExtractorReadsTheRequestedForm() throws Exception {
		String html = "<form><input type=\"text\" name=\"a\" value=\"1\"></form><form><input type=\"text\" name=\"b\""
				+ " value=\"2\"><input type=\"checkbox\" name=\"c\" value=\"3\"></form>";
		HttpResponse response = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: " + html.length() + "\r\n\r\n" + html, false);
		UserState user = new UserState();
		new FormBodyExtractor("body", 1).extractData(null, response, user, null);
		// the second form's fields; the unchecked box adds no separator
		assertEquals("b=2", new String(user.getVariable("body")));
	}

	@Test
	public void formBodyExtractorFindsTheNameAfterAValueThatReadsName() throws Exception {
		String html = "<form><input type=\"hidden\" value=\"name\" name=\"sort\"></form>";
		HttpResponse response = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: " + html.length() + "\r\n\r\n" + html, false);
		UserState user = new UserState();
		new FormBodyExtractor("body", 0).extractData(null, response, user, null);
		assertEquals("sort=name", new String(user.getVariable("body")));
	}

	@Test
	public void dynamicDelimiterExtractorCapturesAnEmptyValue() throws Exception {
		String html = "<input name=\"u1\" value=\"\"><input name=\"u2\" value=\"x\">";
		HttpResponse response = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: " + html.length() + "\r\n\r\n" + html, false);
		UserState user = new UserState();
		user.setVariable("field", "u1".getBytes());
		new DynamicDelimiterExtractor(new byte[][] { "name=\"".getBytes(), "\" value=\"".getBytes() },
				new byte[][] { "\"".getBytes() }, "field", "value", 1, null).extractData(null, response, user, null);
		assertEquals("", new String(user.getVariable("value")));
	}

	@Test
	public void regExExtractorKeepsNothingFromAMatchItsQualifierRejects() throws Exception {
		String html = "<input id=\"x1\" name=\"a\"><input name=\"b\">";
		HttpResponse response = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: " + html.length() + "\r\n\r\n" + html, false);
		UserState user = new UserState();
		new RegExExtractor(Pattern.compile("<input(?: id=\"(\\w+)\")? name=\"(\\w+)\">"),
				Collections.singletonList(Arrays.asList(null, new RegExExtractor.CaptureParameter("id"),
						new RegExExtractor.CaptureParameter("name", new FixedValueSource("b".getBytes())))),
				IVariableDecoder.NULL_DECODER).extractData(null, response, user, new DataSourceAssembler(user));
		assertEquals("b", new String(user.getVariable("name")));
		// the accepted match has no id; the rejected one's id is not kept
		try {
			user.getVariable("id");
			throw new AssertionError("the id of the match the qualifier rejected was kept");
		} catch (MissingVariableError expected) {
		}
	}

	@Test
	public void regExExtractorWithANullLastRowCapturesTheFirstRow() throws Exception {
		String html = "<input name=\"a\"><input name=\"b\">";
		HttpResponse response = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: " + html.length() + "\r\n\r\n" + html, false);
		UserState user = new UserState();
		new RegExExtractor(Pattern.compile("name=\"(\\w+)\""),
				Arrays.asList(Arrays.asList(null, new RegExExtractor.CaptureParameter("first")), null),
				IVariableDecoder.NULL_DECODER).extractData(null, response, user, new DataSourceAssembler(user));
		assertEquals("a", new String(user.getVariable("first")));
	}

	@Test
	public void jsonArrayCollectorFailingOnALaterElementClearsTheEarlierOnes() throws Exception {
		String json = "[{\"id\":\"a\"},{\"x\":1}]";
		HttpResponse response = parseResponse("HTTP/1.1 200 OK\r\nContent-Length: " + json.length() + "\r\n\r\n" + json, false);
		UserState user = new UserState();
		try {
			new JsonArrayCollectorExtractor("v", null, "id", null).extractData(null, response, user, null);
			throw new AssertionError("an element without the field was accepted");
		} catch (ExtractorSourceNotFoundException expected) {
		}
		assertEquals("0", new String(user.getVariable("v_count")));
		try {
			user.getVariable("v_0");
			throw new AssertionError("v_0 of the failed run was kept");
		} catch (MissingVariableError expected) {
		}
	}
}
