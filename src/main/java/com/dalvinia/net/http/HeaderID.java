package com.dalvinia.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Identifies a well-known HTTP header by its name. Headers whose names are not known
 * are identified as {@link #CUSTOM}. Names are compared case-insensitively.
 */
public final class HeaderID implements Serializable {

	private static final List<HeaderID> IDS = new ArrayList<HeaderID>();

	public static final HeaderID HOST = new HeaderID("Host");
	public static final HeaderID CONTENT_TYPE = new HeaderID("Content-Type");
	public static final HeaderID LOCATION = new HeaderID("Location");
	public static final HeaderID CONTENT_LENGTH = new HeaderID("Content-Length");
	public static final HeaderID AUTHORIZATION = new HeaderID("Authorization");
	public static final HeaderID CONNECTION = new HeaderID("Connection");
	public static final HeaderID WWW_AUTHENTICATE = new HeaderID("WWW-Authenticate");
	public static final HeaderID SET_COOKIE = new HeaderID("Set-Cookie");
	public static final HeaderID PROXY_CONNECTION = new HeaderID("Proxy-Connection");
	public static final HeaderID CONTENT_DISPOSITION = new HeaderID("Content-Disposition");
	public static final HeaderID PROXY_AUTHORIZATION = new HeaderID("Proxy-Authorization");
	public static final HeaderID TRANSFER_ENCODING = new HeaderID("Transfer-Encoding");
	public static final HeaderID COOKIE = new HeaderID("Cookie");
	public static final HeaderID ACCEPT_ENCODING = new HeaderID("Accept-Encoding");
	public static final HeaderID PROXY_AGENT = new HeaderID("Proxy-Agent");
	public static final HeaderID CONTENT_ENCODING = new HeaderID("Content-Encoding");
	public static final HeaderID PROXY_AUTHENTICATE = new HeaderID("Proxy-Authenticate");
	public static final HeaderID CACHE_CONTROL = new HeaderID("Cache-Control");
	public static final HeaderID DATE = new HeaderID("Date");
	public static final HeaderID ETAG = new HeaderID("ETag");
	public static final HeaderID LAST_MODIFIED = new HeaderID("Last-Modified");
	public static final HeaderID CONTENT_LOCATION = new HeaderID("Content-Location");
	public static final HeaderID PRAGMA = new HeaderID("Pragma");
	public static final HeaderID SERVER = new HeaderID("Server");
	public static final HeaderID DYNATRACE = new HeaderID("X-dynaTrace");
	public static final HeaderID CONTENT_ID = new HeaderID("Content-ID");
	public static final HeaderID AGE = new HeaderID("Age");
	public static final HeaderID ALLOW = new HeaderID("Allow");
	public static final HeaderID CONTENT_LANGUAGE = new HeaderID("Content-Language");
	public static final HeaderID CONTENT_MD5 = new HeaderID("Content-MD5");
	public static final HeaderID CONTENT_RANGE = new HeaderID("Content-Range");
	public static final HeaderID EXPECT = new HeaderID("Expect");
	public static final HeaderID RETRY_AFTER = new HeaderID("Retry-After");
	public static final HeaderID UPGRADE = new HeaderID("Upgrade");
	public static final HeaderID VARY = new HeaderID("Vary");
	public static final HeaderID VIA = new HeaderID("Via");
	public static final HeaderID WARNING = new HeaderID("Warning");
	public static final HeaderID USER_AGENT = new HeaderID("User-Agent");
	public static final HeaderID REFERER = new HeaderID("Referer");
	public static final HeaderID KEEP_ALIVE = new HeaderID("Keep-Alive");
	public static final HeaderID PROXY_SUPPORT = new HeaderID("Proxy-Support");
	public static final HeaderID IF_MODIFIED_SINCE = new HeaderID("If-Modified-Since");
	public static final HeaderID ACCEPT = new HeaderID("Accept");
	public static final HeaderID ACCEPT_CHARSET = new HeaderID("Accept-Charset");
	public static final HeaderID ACCEPT_LANGUAGE = new HeaderID("Accept-Language");
	public static final HeaderID CONTENT_BASE = new HeaderID("Content-Base");
	public static final HeaderID EXPIRES = new HeaderID("Expires");
	public static final HeaderID FROM = new HeaderID("From");
	public static final HeaderID IF_MATCH = new HeaderID("If-Match");
	public static final HeaderID IF_NONE_MATCH = new HeaderID("If-None-Match");
	public static final HeaderID IF_RANGE = new HeaderID("If-Range");
	public static final HeaderID IF_UNMODIFIED_SINCE = new HeaderID("If-Unmodified-Since");
	public static final HeaderID MAX_FORWARDS = new HeaderID("Max-Forwards");
	public static final HeaderID PUBLIC = new HeaderID("Public");
	public static final HeaderID RANGE = new HeaderID("Range");

	/** Any header that is not one of the known headers. It is not part of {@link #getIDs()}. */
	public static final HeaderID CUSTOM = new HeaderID("Custom", false);

	private HeaderID(String name) {
		this(name, true);
	}

	private HeaderID(String name, boolean known) {
		_name = name;
		_bytes = name.getBytes();
		if (known) {
			IDS.add(this);
		}
	}

	/** @return the known header ids (CUSTOM excluded). */
	public static List<HeaderID> getIDs() {
		return Collections.unmodifiableList(IDS);
	}

	/** @return the id of the header with the given name (any case), or CUSTOM when it is not a known header. */
	public static HeaderID getId(String name) {
		if (name != null) {
			String trimmed = name.trim();
			for (HeaderID id : IDS) {
				if (id._name.equalsIgnoreCase(trimmed)) {
					return id;
				}
			}
		}
		return CUSTOM;
	}

	/** @return the canonical header name, e.g. "Content-Type". */
	public String getName() {
		return _name;
	}

	/** @return the header name as bytes. */
	public byte[] getBytes() {
		return _bytes;
	}

	/** @return true when the given header name (any case) names this header. */
	public boolean isMatch(String header_name) {
		return header_name != null && _name.equalsIgnoreCase(header_name.trim());
	}

	@Override
	public String toString() {
		return _name;
	}

	/** Keep one instance per header after deserialization, so that identity and equals() agree. */
	private Object readResolve() throws ObjectStreamException {
		return getId(_name);
	}

	private final String _name;
	private final transient byte[] _bytes;

	private static final long serialVersionUID = 1L;
}
