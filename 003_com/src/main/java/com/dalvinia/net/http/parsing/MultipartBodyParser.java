package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

/**
 * Static utility class for parsing multipart message bodies
 */
public class MultipartBodyParser {
	
	/**
	 * Returns a mapping of a multipart message body
	 * <br />It is assumed the boundary string has no double-quotes surrounding it
	 * @throws ParsingException 
	 */
	public static MultipartMap mapParts(HttpMessage message) throws ParsingException {
		// get the Content-Type header
		HeaderSet headers = message.getHeaders();
		int contentTypeIndex = headers.findHeaderByID(HeaderID.CONTENT_TYPE); // get the Content-Type header
		// parse out the boundary
		HeaderValueAttributesMap contentTypeMap = new HeaderValueAttributesMap(headers.peekBytes(), 
																			   headers.getHeaderValueStart(contentTypeIndex), 
																			   headers.getHeaderValueLength(contentTypeIndex));
		int detailIndex = contentTypeMap.findDetail("boundary");
		byte[] boundary = contentTypeMap.getDetailValueBytes(detailIndex);
		// now, parse the body
		MessageBody body = message.getBody();
		MultipartMap map = mapParts(body, boundary);
		return map;
	}
	/**
	 * Maps the parts between boundaries. The boundary is given without its leading "--". A body
	 * with no boundary gives an empty map. Anything but whitespace before the first boundary
	 * throws ParsingException, and so does a body that ends before the closing boundary.
	 */
	public static MultipartMap mapParts(MessageBody body, byte[] boundary) throws ParsingException {
		byte[] bytes = body.peekBytes(); // get the body bytes
		int length = body.getLength();
		// make the main boundary
		byte[] mainBoundary = createMainBoundary(boundary);
		if (_debug_progress) Debug.log.out("MultipartBodyParser.mapParts() - main boundary is " + new String(boundary));
		MultipartMap map = new MultipartMap(bytes, length);
		// find the first boundary
		int firstBoundaryIndex = ByteArrayUtils.findSubarray(bytes, 0, length, mainBoundary);
		if (firstBoundaryIndex < 0) return map; // no boundaries: empty map
		// check that this first boundary is at the beginning of the body
		for (int i = firstBoundaryIndex - 1; i >= 0; i--) {
			if (HttpConstants.isWhitespace(bytes[i])) continue;
			throw new ParsingException("The first boundary must be at the beginning of the content");
		}
		// now create the rest of the mapping
		int boundaryIndex = firstBoundaryIndex;
		TerminationDetector detector = new TerminationDetector();
		try {
			while (true) {
				// at this point, boundaryIndex points to the start of the boundary
				// the part contents begins after the termination of the line where the boundary is found
				int partIndex = boundaryIndex + mainBoundary.length;
				detector.reset();
				// Skip the rest of the boundary line. A line with no terminator runs past the
				// array and is reported by the catch below.
				while (!detector.isTerminatorDetected(bytes[partIndex])) {
					partIndex++;
				}
				// Unless the detector marks the last byte as extra, step past it so the part
				// starts after the terminator.
				if (!detector.isLastByteExtra()) partIndex++;
				// we need to find the next boundary
				int nextBoundaryIndex = ByteArrayUtils.findSubarray(bytes, partIndex, length - partIndex, mainBoundary);
				// then back to the end of the content before the index
				int end = nextBoundaryIndex;
				// The terminator before the next boundary belongs to the delimiter, so scan back
				// to exclude it. A missing boundary gives a negative index here, which throws on
				// the read below.
				detector.reset();
				while (!detector.isTerminatorDetected(bytes[end - 1])) {
					end--;
				}
				if (!detector.isLastByteExtra()) end--;
				// create a part starting from partIndex (inclusive) to end (exclusive)
				MultipartPart part = parsePart(bytes, partIndex, end);
				map.addPart(part);
				// a boundary followed by "--" closes the body
				if (ByteArrayUtils.startsWith(bytes, nextBoundaryIndex + mainBoundary.length, DASH_DASH)) {
					break; // we've reached the end of the parts
				} else {
					boundaryIndex = nextBoundaryIndex;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) { // we've reached the end of the body without completing the part list
			// Truncated content shows up as an index error during the scans. It is rethrown as
			// ParsingException with the index error as its cause.
			ParsingException ex = new ParsingException("Past the end of the content looking for boundary end");
			ex.initCause(e);
			throw ex;
		}
		return map;
	}
	
	private static MultipartPart parsePart(byte[] bytes, int start, int end) {
		if (_debug_progress) Debug.log.out("MultipartBodyParser.parsePart() - creating part: start=" + start + ", length=" + (end - start));
		return new MultipartPart(bytes, start, end - start);
	}
	private static byte[] createMainBoundary(byte[] boundary) {
		// For example, boundary "abc" gives "--abc", which is also the prefix of the closing
		// "--abc--".
		return ByteArrayUtils.join(DASH_DASH, boundary);
	}
	/*
	 * class members
	 */
	private static final byte[] DASH_DASH = { 0x2d, 0x2d };
	/*
	 * debug
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("MultipartBodyParser.progress");
}
