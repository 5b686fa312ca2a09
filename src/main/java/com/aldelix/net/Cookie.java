package com.aldelix.net;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * An HTTP cookie as held in a {@link CookieJar}. Name, value, path and domain are kept as bytes.
 * An expiration of -1 means the cookie has no expiration date (it lives for the session), unless
 * the cookie also has no value: {@link CookieJar#clear(Cookie)} marks a cookie expired that way.
 */
public class Cookie implements Serializable, Cloneable {

	public Cookie() {
	}

	/**
	 * @param name   is the cookie name.
	 * @param value  is the cookie value, may be null.
	 * @param domain is the domain the cookie is sent to, may be null.
	 * @param path   is the path the cookie is sent for.
	 */
	public Cookie(String name, String value, String domain, String path) {
		_name = bytes(name);
		_value = bytes(value);
		_domain = bytes(domain);
		_path = bytes(path);
	}

	private static byte[] bytes(String s) {
		return s == null ? null : s.getBytes();
	}

	public byte[] getName() {
		return _name;
	}

	public byte[] getValue() {
		return _value;
	}

	public void setValue(byte[] value) {
		_value = value;
	}

	public byte[] getPath() {
		return _path;
	}

	public byte[] getDomain() {
		return _domain;
	}

	/** @return the expiration time in milliseconds since the epoch, -1 for none. */
	public long getExpiration() {
		return _expiration;
	}

	public void setExpiration(long expiration) {
		_expiration = expiration;
	}

	public boolean isSecure() {
		return _secure;
	}

	public void setSecure(boolean secure) {
		_secure = secure;
	}

	/** @return true when the expiration time has passed, or when the cookie was cleared. */
	public boolean isExpired() {
		if (_expiration == -1)
			return _value == null;
		return _expiration < System.currentTimeMillis();
	}

	/** Write the cookie as it is sent in a Cookie: header ("name=value"). */
	public void write(ByteArrayBuffer buffer) {
		if (_name != null)
			buffer.addBytes(_name);
		if (_value != null) {
			buffer.addByte((byte) '=');
			buffer.addBytes(_value);
		}
	}

	@Override
	public Cookie clone() {
		try {
			return (Cookie) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Cookie))
			return false;
		Cookie that = (Cookie) obj;
		return Arrays.equals(_name, that._name) && Arrays.equals(_value, that._value)
				&& Arrays.equals(_path, that._path) && Arrays.equals(_domain, that._domain)
				&& _secure == that._secure;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_name) ^ Arrays.hashCode(_path) ^ Arrays.hashCode(_domain);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(_name == null ? "" : new String(_name));
		if (_value != null)
			b.append('=').append(new String(_value));
		if (_path != null)
			b.append("; path=").append(new String(_path));
		if (_domain != null)
			b.append("; domain=").append(new String(_domain));
		if (_expiration != -1)
			b.append("; expires=").append(new Date(_expiration));
		if (_secure)
			b.append("; secure");
		return b.toString();
	}

	byte[] _name;
	byte[] _value;
	byte[] _path;
	byte[] _domain;
	long _expiration = -1;
	boolean _secure;

	private static final long serialVersionUID = 1L;
}
