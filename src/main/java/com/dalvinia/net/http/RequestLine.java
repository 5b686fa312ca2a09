package com.dalvinia.net.http;

import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * This class represents the START LINE in a HTTP Request.
 */
public class RequestLine extends StartLine {
	/**
	 * Changing this value breaks reading of previously serialized request lines. The map and
	 * cached strings are transient and are rebuilt on demand.
	 */
	static final long serialVersionUID = 7473268619789669271L;
	public static final String COMPONENT_METHOD  = "METHOD";
	public static final String COMPONENT_URI     = "URI";
	public static final String COMPONENT_VERSION = "VERSION";

	/**
	 * Constructor
	 * @param buffer
	 */
	public RequestLine(byte[] buffer) {
		super(buffer);
	}

	/**
	 * Constructor
	 * @param buffer
	 * @param lengthHint
	 */
	public RequestLine(byte[] buffer, int lengthHint) {
		super(buffer, lengthHint);
	}
	
	/**
	 * Get Method
	 * @return HttpRequestMethod.
	 */
	public HttpRequestMethod getMethod() {
		RequestLineMap map = getMap();
		return map._method;
	}

	/**
	 * Get Method
	 * @return Returns String.
	 */
	public String getMethodString() {
		RequestLineMap map = getMap();
		// Decoded with the default header charset. getUrlString uses the platform default charset
		// instead.
		return new String(peekBytes(), map._method_start, map._method_len, HttpConstants.getDefaultHeaderCharset());
	}

	/**
	 * Set Method
	 * @param method - HttpRequestMethod.
	 */
	public void setMethod(HttpRequestMethod method) {
		RequestLineMap map = getMap();
		// The replacement may change the length and shift later offsets. dataUpdated() right after
		// forces a reparse.
		_data_buffer.replace(map._method_start, map._method_len, method.getBytes());
		dataUpdated();
	}

	/**
	 * Get URL String
	 * @return Returns String.
	 */
	public String getUrlString() {
		// Cached until dataUpdated(). Returns null when no URI was parsed (start -1 or length
		// below 1), and that null is not cached, so the check repeats on each call.
		if (_url_string == null) {
			RequestLineMap map = getMap();
			if ((map._uri_start == -1) || (map._uri_len < 1)) {
				return null;
			}
			_url_string = new String(_data_buffer.peekByteArray(), map._uri_start, map._uri_len);
		}
		return _url_string;
	}

	/**
	 * Get De-proxified URL String.
	 * @return Returns String.
	 */
	public String getDeproxifiedUrlString() {
		if(_deproxified_url_string == null) {
			RequestLineMap map = getMap();
			if ((map._uri_start == -1) || (map._uri_len < 1)) {
				return null;
			}

			// This many bytes are dropped from the front of the URI. For example, a 20-byte URI
			// with a 12-byte proxy addition leaves its last 8 bytes.
			int proxy_section_length = DeProxyifyStartLineFilter.getProxyAdditionLength(this, -1);
			if(proxy_section_length == 0) {
				_deproxified_url_string = new String(_data_buffer.peekByteArray(), map._uri_start, map._uri_len);
			} else {
				_deproxified_url_string = new String(_data_buffer.peekByteArray(), map._uri_start + proxy_section_length, map._uri_len - proxy_section_length);
			}
		}
		
		return _deproxified_url_string;
	}
	
	/**
	 * Check if proxified.
	 * @return True, if it is, otherwise false.
	 */
	public boolean isProxified() {
		// Any non-zero proxy addition length counts as proxified.
		int proxy_section_length = DeProxyifyStartLineFilter.getProxyAdditionLength(this, -1);
		if(proxy_section_length == 0) {
			return false;
		}
		
		return true;
	}

	/**
	 * Get HttpUrl
	 * @return Returns HttpUrl.
	 */
	public HttpUrl getUrl() {
		if (_url == null) {
			RequestLineMap map = getMap();
			if ((map._uri_start == -1) || (map._uri_len < 1)) {
				return null;
			}
			_url = new HttpUrl(_data_buffer.peekByteArray(), map._uri_start, map._uri_len, this);
		}
		return _url;
	}

	/**
	 * Get URL starting position.
	 * @return Returns integer.
	 */
	public int getUrlStart() {
		RequestLineMap map = getMap();
		return map._uri_start;
	}

	/**
	 * Get URL Length
	 * @return Returns integer.
	 */
	public int getUrlLength() {
		RequestLineMap map = getMap();
		return map._uri_len;
	}

	/**
	 * Set URL String
	 * @param uri - String.
	 */
	public void setURL(String uri) {
		RequestLineMap map = getMap();
		// uri.getBytes() uses the platform default charset.
		_data_buffer.replace(map._uri_start, map._uri_len, uri.getBytes());
		dataUpdated();
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.StartLine#getVersion()
	 */
	@Override
	public HttpVersion getVersion() {
		RequestLineMap map = getMap();
		return map._version;
	}

	/**
	 * Set Version
	 * @param version - HttpVersion.
	 */
	public void setVersion(HttpVersion version) {
		RequestLineMap map = getMap();
		_data_buffer.replace(map._version_start, map._version_len, version.getBytes());
		dataUpdated();
	}

	/**
	 * Data updated flag to indicate dirty data.
	 */
	@Override
	public void dataUpdated() {
		// Clears every value derived from the buffer and marks the line dirty. Any new cached
		// field must also be reset here, or it goes stale after an edit.
		_map = null;
		_url = null;
		_url_string = null;
		_deproxified_url_string = null;
		_dirty_flag = true;
	}

	/**
	 * Get Map
	 * @return Returns RequestLineMap.
	 */
	private RequestLineMap getMap() {
		// The parse result is cached until dataUpdated(). Every method that edits the buffer must
		// call dataUpdated(), or these offsets go stale.
		if (_map == null) {
			RequestLineMap rlm = new RequestLineMap();
			rlm.map(this);
			_map = rlm;
		}
		return _map;
	}

	/**
	 * Copy method
	 * @return
	 * @throws CloneNotSupportedException
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Only the buffer bytes are copied, so edits to the clone do not reach this line. The
		// clone rebuilds its map and URL lazily.
		return new RequestLine(_data_buffer.getByteArrayCopy());
	}

	/**
	 * Update
	 * @param url - HttpUrl.
	 */
	public void updateUrl(HttpUrl url) {
		RequestLineMap map = getMap();
		// Points the given url at this line's current URI bytes and offsets.
		url.setData(peekBytes(), map._uri_start, map._uri_len);
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.StartLine#toParsedField()
	 */
	@Override
	public BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField() {
		RequestLineMap map = getMap();
		// Component offsets come from the same cached map, so they match the current buffer.
		ComponentFieldFactory factory = new ComponentFieldFactory(peekBytes(), getLengthWithLineTerminators(), true);
		factory.addField(COMPONENT_METHOD, map._method_start, map._method_len);
		factory.addField(COMPONENT_URI, map._uri_start, map._uri_len);
		factory.addField(COMPONENT_VERSION, map._version_start, map._version_len);
		return (BaseParsedComponentFieldData) factory.createField();
	}
	
	/**
	 * data members
	 */
	private transient RequestLineMap _map = null;
	private transient String _url_string = null;
	private transient String _deproxified_url_string = null;
	private transient HttpUrl _url = null;
}
