package com.dalvinia.net.http;

import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

public class RequestLine extends StartLine {	

	public static final String COMPONENT_METHOD = "METHOD";
	public static final String COMPONENT_URI = "URI";
	public static final String COMPONENT_VERSION = "VERSION";

	public RequestLine(byte[] baseBuffer) {
		super(baseBuffer);
	}

	public RequestLine(byte[] baseBuffer, int length)
	{
		super(baseBuffer, length);
	}

	/*
	 * start line getter/setter methods
	 */
	public HttpRequestMethod getMethod() {
		return getMap()._method;
	}

	public void setMethod(HttpRequestMethod method) {
		RequestLineMap map = getMap();
		// Offsets come from the map of the current bytes. dataUpdated() must follow, because a
		// method of a different length shifts every later position.
		_data_buffer.replace(map._method_start, map._method_len, method.getBytes());
		dataUpdated();
	}

	public String getUrlString() {
		// The string is cached until dataUpdated(). When no URI is found, null is returned and not
		// cached, so the check repeats on each call.
		if (_url_string == null) {
			RequestLineMap map = getMap();
			if (map._uri_start == -1 || map._uri_len < 1) {
				return null;
			}
			_url_string = new String(_data_buffer.peekByteArray(), map._uri_start, map._uri_len);
		}
		return _url_string;
	}

	/**
	 * Returns a copy of the URL string, removing any additional proxy-typical decorators.
	 * @return the deproxified URL string.
	 */
	public String getDeproxifiedUrlString() {
		if (_deproxified_url_string == null) {
			RequestLineMap map = getMap();
			if (map._uri_start == -1 || map._uri_len < 1) {
				return null;
			}

			// This is the number of leading URI bytes that belong to the proxy form. For example,
			// with _uri_start 4, _uri_len 30 and proxyLength 18, the result is the 12 bytes
			// starting at offset 22.
			int proxyLength = DeProxyifyStartLineFilter.getProxyAdditionLength(this, -1);

			if(proxyLength == 0){
				_deproxified_url_string = new String(_data_buffer.peekByteArray(), map._uri_start, map._uri_len);
			}else{
				_deproxified_url_string = new String(_data_buffer.peekByteArray(), (map._uri_start + proxyLength), (map._uri_len - proxyLength));
			}
		}
		return _deproxified_url_string;
	}

	/**
	 * Returns whether or not this request line is proxified, and potentially exhibits proxy-typical URL structure.
	 * @return {@code true} if this request line is proxified, {@code false} if not.
	 */
	public boolean isProxified() {
		if(DeProxyifyStartLineFilter.getProxyAdditionLength(this, -1) == 0){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Get the URL object for this request-line
	 */
	public HttpUrl getUrl()
	{
		if (_url == null) {
			RequestLineMap map = getMap();
			if (map._uri_start == -1 || map._uri_len < 1) {
				return null;
			}

			// Built over the URI range of the current buffer and cached until the data changes.
			_url = new HttpUrl(_data_buffer.peekByteArray(), map._uri_start, map._uri_len, this);
		}
		return _url;
	}

	public int getUrlStart()
	{
		return getMap()._uri_start;
	}

	public int getUrlLength()
	{
		return getMap()._uri_len;
	}

	public void setURL(String newUrl)
	{
		RequestLineMap map = getMap();
		_data_buffer.replace(map._uri_start, map._uri_len, newUrl.getBytes());
		dataUpdated();
	}

	public HttpVersion getVersion()
	{
		return getMap()._version;
	}

	public void setVersion(HttpVersion version)
	{
		RequestLineMap map = getMap();
		_data_buffer.replace(map._version_start, map._version_len, version.getBytes());
		dataUpdated();
	}

	public void dataUpdated()
	{
		_map = null;
		_url = null;
		_url_string = null;
		_deproxified_url_string = null;
		// Setters call this directly instead of updateBytes, so the dirty flag is set here as well
		// as in the base class.
		_dirty_flag = true;
	}

	private RequestLineMap getMap() {
		if (_map == null) {
			RequestLineMap map = new RequestLineMap();
			// The line is parsed once per data change. Every setter and getter shares this map
			// until dataUpdated() clears it.
			map.map(this);
			_map = map;
		}
		return _map;
	}

	protected Object clone() throws CloneNotSupportedException {
		// Only the bytes are copied. The parsed map and URL caches are rebuilt lazily in the copy.
		return new RequestLine(_data_buffer.getByteArrayCopy());
	}

	/**
	 * Alters range and baseOffset values of the given HttpUrl object so that it maps to
	 * this object's byte buffer
	 *
	 * NOTE: can't change the data/size/etc. of the incoming URL, just the ranges.
	 * @see HttpUrl#setData
	 */
	public void updateUrl(HttpUrl url)
	{
		RequestLineMap map = getMap();
		// The positions are only valid for the current bytes. After any setter changes lengths,
		// call this again.
		url.setData(peekBytes(), map._uri_start, map._uri_len);
	}

	@Override
	public BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField(){
		RequestLineMap map = getMap();

		ComponentFieldFactory factory = new ComponentFieldFactory(peekBytes(), getLength(), true);

		factory.addField(COMPONENT_METHOD, map._method_start, map._method_len);
		factory.addField(COMPONENT_URI, map._uri_start, map._uri_len);
		factory.addField(COMPONENT_VERSION, map._version_start, map._version_len);

		return (BaseParsedComponentFieldData) factory.createField();
	}

	private transient RequestLineMap _map = null;
	private transient String _url_string = null;
	private transient String _deproxified_url_string = null;
	private transient HttpUrl _url = null;

	static final long serialVersionUID = 7473268619789669271L;
}
