package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.util.ByteArrayBuffer;

public class StatusLine extends StartLine {

	public static final String COMPONENT_VERSION = "VERSION";
	public static final String COMPONENT_STATUS = "STATUS";
	public static final String COMPONENT_MESSAGE = "MESSAGE";

	public StatusLine(byte[] baseBuffer) {
		super(baseBuffer);
	}

	public StatusLine(byte[] baseBuffer, int length) {
		super(baseBuffer, length);
	}

	public HttpVersion getVersion() {
		return getMap()._version;
	}

	public void setVersion(HttpVersion version){
		StatusLineMap map = getMap();
		_data_buffer.replace(map._version_start, map._version_len, version.getBytes());
		dataUpdated();
	}

	public int getStatusCode() {
		StatusLineMap map = getMap();
		// Returns -1 when the status code could not be located.
		if (map._code_start == -1 || map._code_len == -1) {
			return -1;
		} else {
			// Parses the digits in place, so "404" in the buffer gives 404.
			return ByteArrayUtils.parseIntegerValue(_data_buffer.peekByteArray(), map._code_start, map._code_len);
		}
	}

	/**
	 * Returns the raw representation of the status code as found in the status-line.
	 * <br>This is useful for detecting security / permissions related status codes such as 401 and 407,
	 * that may contain (though do not reliably contain) additional parseable authorization challenge header information.
	 * @return String the status code component of the status line, as sent on the wire,
	 * or null if no status code position was found.
	 */
	public String getStatusCodeString() {
		StatusLineMap map = getMap();

		// make sure both values are >= 0.  The bitwise OR of both is negative if either one is negative.
		if((map._code_start | map._code_len) < 0){
			return null;
		}

		return new String(_data_buffer.peekByteArray(), map._code_start, map._code_len);
	}

	/**
	 *
	 * @return start position of the status code
	 */
	public int getStatusCodeIndex() { return getMap()._code_start; }

	/**
	 *
	 * @return length of the status code
	 */
	public int getStatusCodeLength() { return getMap()._code_len; }

	public void setStatusCode(String newStatusCode) {
		StatusLineMap map = getMap();
		// A code of a different length shifts the reason phrase, so the map must be rebuilt
		// afterwards.
		_data_buffer.replace(map._code_start, map._code_len, newStatusCode.getBytes());
		dataUpdated();
	}

	public String getReasonPhrase() {

		StatusLineMap map = getMap();

		// Null both when no reason was found and when it is empty.
		if (map._reason_start == -1 || map._reason_len < 1) {
			return null;
		} else {
			return new String(_data_buffer.peekByteArray(), map._reason_start, map._reason_len);
		}
	}

	public int getReasonIndex() { return getMap()._reason_start; }
	public int getReasonLength() { return getMap()._reason_len; }

	public void setReasonPhrase(String newMessage) {
		StatusLineMap map = getMap();
		_data_buffer.replace(map._reason_start, map._reason_len, newMessage.getBytes());
		dataUpdated();
	}

	/**
	 * Only the map is dropped. Setters in this class call this directly, so they leave _dirty_flag
	 * as it was, unlike setBytes and updateBytes.
	 */
	public void dataUpdated() {
		_map = null;
	}

	protected Object clone() throws CloneNotSupportedException {
		return new StatusLine(_data_buffer.getByteArrayCopy());
	}

	private StatusLineMap getMap() {
		if (_map == null) {
			StatusLineMap map = new StatusLineMap();
			map.map(this);
			_map = map;
		}
		return _map;
	}

	private transient StatusLineMap _map = null;

	@Override
	public BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField(){
		StatusLineMap map = getMap();

		ComponentFieldFactory factory = new ComponentFieldFactory(peekBytes(), getLength(), true);

		// Components that were not found have a negative length and are left out of the parsed
		// field.
		if(map._version_len >= 0){
			factory.addField(COMPONENT_VERSION, map._version_start, map._version_len);
		}
		if(map._code_len >= 0){
			factory.addField(COMPONENT_STATUS, map._code_start, map._code_len);
		}
		if(map._reason_len >= 0){
			factory.addField(COMPONENT_MESSAGE, map._reason_start, map._reason_len);
		}

		return (BaseParsedComponentFieldData) factory.createField();
	}

	public static StatusLine createStatusLine(HttpVersion version, int statusCode, String reasonPhrase){
		// For example, 404 is written as the text "404".
		return createStatusLine(version, Integer.toString(statusCode), reasonPhrase);
	}

	public static StatusLine createStatusLine(HttpVersion version, String statusCode, String reasonPhrase){
		// Builds "VERSION SP CODE SP REASON CRLF" and hands a copy to the new line.
		ByteArrayBuffer buffer = new ByteArrayBuffer();

		buffer.addBytes(version.getBytes());
		buffer.addByte((byte) ' ');
		buffer.addBytes(statusCode.getBytes());
		buffer.addByte((byte) ' ');
		buffer.addBytes(reasonPhrase.getBytes());
		buffer.addBytes(HttpConstants.CRLF);

		return new StatusLine(buffer.getByteArrayCopy());
	}

	static final long serialVersionUID = 9141339894628761157L;
}
