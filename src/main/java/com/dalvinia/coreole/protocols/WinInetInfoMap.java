/*
 * Translates WinINet attribute codes into HeaderID constants. The code is used as an index into a
 * 79-slot table that the static initializer fills once. getHttpQueryHeader only reads that table,
 * so slots that were never assigned stay null.
 */
package com.dalvinia.coreole.protocols;

import com.dalvinia.net.http.HeaderID;

/**
 * 
 * A lookup table for WinINet information attribute codes.
 */
public class WinInetInfoMap {

	/**
	 * Returns null both for codes outside 0..78, including negatives, and for in-range codes with
	 * no entry; for example 5 gives CONTENT_LENGTH, while 4 and 100 give null.
	 */
	public static HeaderID getHttpQueryHeader(int attrib) {
		HeaderID result = null;
		
		try {
			// Bounds are enforced by catching the array exception rather than by testing attrib
			// first.
			result = HEADERS[attrib];
		} catch (ArrayIndexOutOfBoundsException e) {
			// unknown code, just return null
		}
		
		return result;
	}
	// Map the HTTP_QUERY_* codes to HeaderIDs
	// so that I don't have to use string references.
	// This array should NEVER be directly modifiable.
	private static final HeaderID[] HEADERS = new HeaderID[79];
	static {
		// Entries are set out of numeric order, and the highest index assigned is 69, so slots 70
		// to 78 are always null.
		HEADERS[ 24 ]  = HeaderID.ACCEPT;
		HEADERS[ 25 ]  = HeaderID.ACCEPT_CHARSET;
		HEADERS[ 26 ]  = HeaderID.ACCEPT_ENCODING;
		HEADERS[ 27 ]  = HeaderID.ACCEPT_LANGUAGE;
		HEADERS[ 48 ]  = HeaderID.AGE;
		HEADERS[ 7 ]   = HeaderID.ALLOW;
		HEADERS[ 28 ]  = HeaderID.AUTHORIZATION;
		HEADERS[ 49 ]  = HeaderID.CACHE_CONTROL;
		HEADERS[ 23 ]  = HeaderID.CONNECTION;
		HEADERS[ 50 ]  = HeaderID.CONTENT_BASE;
		HEADERS[ 47 ]  = HeaderID.CONTENT_DISPOSITION;
		HEADERS[ 29 ]  = HeaderID.CONTENT_ENCODING;
		HEADERS[ 3 ]   = HeaderID.CONTENT_ID;
		HEADERS[ 6 ]   = HeaderID.CONTENT_LANGUAGE;
		HEADERS[ 5 ]   = HeaderID.CONTENT_LENGTH;
		HEADERS[ 51 ]  = HeaderID.CONTENT_LOCATION;
		HEADERS[ 52 ]  = HeaderID.CONTENT_MD5;
		HEADERS[ 53 ]  = HeaderID.CONTENT_RANGE;
		// Codes 2 and 63 both map to TRANSFER_ENCODING, so the table is not one-to-one and cannot
		// be inverted.
		HEADERS[ 2 ]   = HeaderID.TRANSFER_ENCODING;
		HEADERS[ 1 ]   = HeaderID.CONTENT_TYPE;
		HEADERS[ 44 ]  = HeaderID.COOKIE;
		HEADERS[ 9 ]   = HeaderID.DATE;
		HEADERS[ 54 ]  = HeaderID.ETAG;
		HEADERS[ 68 ]  = HeaderID.EXPECT;
		HEADERS[ 10 ]  = HeaderID.EXPIRES;
		HEADERS[ 31 ]  = HeaderID.FROM;
		HEADERS[ 55 ]  = HeaderID.HOST;
		HEADERS[ 56 ]  = HeaderID.IF_MATCH;
		HEADERS[ 32 ]  = HeaderID.IF_MODIFIED_SINCE;
		HEADERS[ 57 ]  = HeaderID.IF_NONE_MATCH;
		HEADERS[ 58 ]  = HeaderID.IF_RANGE;
		HEADERS[ 59 ]  = HeaderID.IF_UNMODIFIED_SINCE;
		HEADERS[ 11 ]  = HeaderID.LAST_MODIFIED;
		HEADERS[ 33 ]  = HeaderID.LOCATION;
		HEADERS[ 60 ]  = HeaderID.MAX_FORWARDS;
		HEADERS[ 17 ]  = HeaderID.PRAGMA;
		HEADERS[ 41 ]  = HeaderID.PROXY_AUTHENTICATE;
		HEADERS[ 61 ]  = HeaderID.PROXY_AUTHORIZATION;
		HEADERS[ 69 ]  = HeaderID.PROXY_CONNECTION;
		HEADERS[ 8 ]   = HeaderID.PUBLIC;
		HEADERS[ 62 ]  = HeaderID.RANGE;
		HEADERS[ 35 ]  = HeaderID.REFERER;
		HEADERS[ 36 ]  = HeaderID.RETRY_AFTER;
		HEADERS[ 37 ]  = HeaderID.SERVER;
		HEADERS[ 43 ]  = HeaderID.SET_COOKIE;
		HEADERS[ 63 ]  = HeaderID.TRANSFER_ENCODING;
		HEADERS[ 64 ]  = HeaderID.UPGRADE;
		HEADERS[ 39 ]  = HeaderID.USER_AGENT;
		HEADERS[ 65 ]  = HeaderID.VARY;
		HEADERS[ 66 ]  = HeaderID.VIA;
		HEADERS[ 67 ]  = HeaderID.WARNING;
		HEADERS[ 40 ]  = HeaderID.WWW_AUTHENTICATE;
	}

}
