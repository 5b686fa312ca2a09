package com.dalvinia.net.http.parsing;

/**
 * A field whose whole extent (and by default its name) is _start/_length in the byte array.
 */
public abstract class ByteArrayMappedField implements Field {

	public int getFieldStart() {
		return _start;
	}

	public int getFieldLength() {
		return _length;
	}

	public int getFieldNameStart() {
		return _start;
	}

	public int getFieldNameLength() {
		return _length;
	}

	public boolean isFieldNameValuePair() {
		return true;
	}

	public boolean requiresUrlEncoding() {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[start=" + _start + ", length=" + _length
				+ ", value=" + getFieldValueStart() + "+" + getFieldValueLength() + "]";
	}

	protected int _start;
	protected int _length;
}
