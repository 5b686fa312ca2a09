package com.dalvinia.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The HTTP protocol versions that messages are parsed and written with.
 */
public final class HttpVersion implements Serializable {

	public static final HttpVersion V10 = new HttpVersion("HTTP/1.0");
	public static final HttpVersion V11 = new HttpVersion("HTTP/1.1");

	private HttpVersion(String name) {
		_name = name;
	}

	/** @return the version as written in a start-line, e.g. "HTTP/1.1". */
	public String getName() {
		return _name;
	}

	/** @return the version as bytes, e.g. "HTTP/1.1". */
	public byte[] getBytes() {
		return _name.getBytes();
	}

	@Override
	public String toString() {
		return _name;
	}

	private Object readResolve() throws ObjectStreamException {
		return V10._name.equals(_name) ? V10 : V11._name.equals(_name) ? V11 : this;
	}

	private final String _name;

	private static final long serialVersionUID = 1L;
}
