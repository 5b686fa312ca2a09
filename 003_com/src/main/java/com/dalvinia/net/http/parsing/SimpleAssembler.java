package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

import java.nio.ByteBuffer;

/**
 * This is a simple implementation of HttpAssembler which takes a single
 * HttpMessage object and writes its bytes out as-is.  The HttpMessage object 
 * is not modified by this class.  This class does not consider content coding.
 * <p />
 * To use this class, first set the HttpMessage using setMessage().
 * The HttpMessage object is not modified.  isInitialized() returns true
 * once a message has been set.
 * <p />
 * The state of this class will be uninitialized or blank initially and after each
 * call to setMessage().  If init() is called, then its state is set to blank.
 * Once it has been initialized, then it can be written to a byte buffer using
 * the writeBytes() method.
 * <p />
 * If the entire message has been written, then isComplete() will return true.
 * Calling init() will reinitialize its state so that it can write the message again.
 * <p />
 * Once complete, or perhaps prematurely if someone manually keeps track, the 
 * message can be captured by using the captureWrittenMessage() method.  
 * In the case of this class, it returns the message for index 0 only.
 */
public class SimpleAssembler implements HttpAssembler<HttpMessage> {
	/*
	 * instance members
	 */
	// the message
	private HttpMessage _message;
	// state
	private int _start_line_written; 
	/**
	 * Each section keeps a count of bytes already written, so writeBytes can resume at the same
	 * place on the next call.
	 */
	private boolean _start_line_complete;
	private int _header_written;  
	private boolean _header_complete;
	private int _body_written; 
	private boolean _body_complete;
	/*
	 * instance methods
	 */
	@Override
	public void setMessage(HttpMessage message, HttpTransaction txn) {
		setMessage(message);
	}
	public void setMessage(HttpMessage message) {
		_message = message;
		// Replacing the message always restarts writing from the first byte.
		init();
	}
	@Override
	public HttpMessage getMessage() {
		return _message;
	}
	@Override
	public void init() {
		_start_line_written = 0; 
		_start_line_complete = false;
		_header_written = 0;
		_header_complete = false;
		_body_written = 0; 
		_body_complete = false;
	}
	@Override
	public boolean isInitialized() {
		// Depends only on a message being set; init() alone does not make this true.
		return _message != null;
	}
	@Override
	public int writeBytes(ByteBuffer buffer) {
		int remaining = buffer.remaining();
		// the return value
		int numberWritten = 0;
		// write the start line
		if (!_start_line_complete) {
			byte[] buf = _message.getStartLine().peekBytes();
			int num = _message.getStartLine().getLength() - _start_line_written;
			// Clamp to the room left. A 20-byte start line into 8 free bytes writes 8 now and the
			// other 12, from offset 8, on the next call.
			if (num > remaining) num = remaining;
			buffer.put(buf, _start_line_written, num);
			// adjust counters
			numberWritten += num;
			_start_line_written += num;
			if (_start_line_written >= _message.getStartLine().getLength()) _start_line_complete = true;
			remaining -= num;
			if (remaining == 0) return numberWritten;
		}
		// write the headers
		HeaderSet headers = _message.getHeaders();
		if (!_header_complete) {
			byte[] buf = headers.peekBytes();
			int num = headers.getLength() - _header_written;
			if (num > remaining) num = remaining;
			buffer.put(buf, _header_written, num);
			// adjust counters
			numberWritten += num;
			_header_written += num;
			if (_header_written >= headers.getLength()) _header_complete = true;
			remaining -= num;
			if (remaining == 0) return numberWritten;
		}
		// write the body
		MessageBody body = _message.getBody();
		// A missing body counts as fully written, so isComplete() can turn true.
		if (body == null || body.peekBytes() == null) _body_complete = true; // no body content to write
		if (!_body_complete) {
			byte[] buf = body.peekBytes();
			int num = body.getLength() - _body_written;
			if (num > remaining) num = remaining;
			buffer.put(buf, _body_written, num);
			// adjust counters
			numberWritten += num;
			_body_written += num;
			if (_body_written >= body.getLength()) _body_complete = true;
			remaining -= num;
			if (remaining == 0) return numberWritten;
		}
		return numberWritten;
	}

	@Override
	public int getTotalBytes() {
		return _message.getLength();
	}
	@Override
	public int getBytesWritten() {
		return _start_line_written + _header_written + _body_written;
	}
	@Override
	public boolean isComplete() {
		// The body section is reached only after the start line and headers are complete, so this
		// flag means the whole message has been written.
		return _body_complete;
	}
	@Override
	public int countHeldMessages() {
		if (_message == null) return 0;
		return 1;
	}
	@Override
	public HttpMessage captureWrittenMessage(int index) {
		if (index != 0) return null;
		return _message;
	}
	@Override
	public int captureIndexOfBaseMessage() {
		// -1 when no message is held, otherwise 0.
		return countHeldMessages() - 1;
	}
	
}
