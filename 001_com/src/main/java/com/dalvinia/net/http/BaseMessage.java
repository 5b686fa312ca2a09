package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 
 * This is the base class for HTTP request and response messages.
 * It provides for comparing start-lines, headers and bodies.
 * 
 */
public abstract class BaseMessage implements HttpMessage, Serializable, Cloneable { 
	
	/**
	 * The message start-line.
	 */
	protected StartLine 	_start_line;

	/**
	 * Create a message with the given start-line, empty headers and no body.
	 * @param start_line
	 */
	public BaseMessage(StartLine start_line) {
		// The headers start empty but the body is null; getBodyLength() and getContentLength()
		// report 0 for a null body.
		this(start_line, new HeaderSet(), null);
	}
  
  /**
   * 
   * @param start_line is the message start-line.
   * @param headers is the message headers.
   * @param body is (optionally) the message body.
   */
  public BaseMessage(StartLine start_line, HeaderSet headers, MessageBody body) {
		// Throws IllegalArgumentException for a null start-line. Headers and body are kept as
		// given. getLength(), getHeaderLength() and toString() read _headers without a null check,
		// so they need headers.
		setStartLine(start_line);
		_headers = headers;
		_body = body;
	}

	/**
	 * Clear the message: the start-line (only when {@code full} is true),
	 * the headers and the body.
	 * 
	 * This gives the caller a way to make well-defined use and reuse
	 * of these objects without having significant "left over" state from
	 * their prior use.
	 */
	public void clear(boolean full) {
	  // The start-line is cleared only for a full clear. isCleared() also tests the start-line, so
	  // after clear(false) it returns true only if the start-line was already clear.
	  if (full) {
	    _start_line.clear();
	  }
		if (_headers != null) {
			_headers.clear();
		}
		if (_body != null) {
			_body.clear();
		}
	}
	
	/**
	 * Is the object in a clear state?
	 * @return true when the start-line and the headers (if any) are cleared.
	 */
	public boolean isCleared() {
	  // The body is not consulted, so a message whose body still holds bytes can report itself
	  // cleared.
	  return _start_line.isCleared() && (_headers == null || _headers.isCleared());
	}
	
	public MessageBody getBody() {
    return _body;
  }
  
  public HeaderSet getHeaders() {
    return _headers;
  }
  
	/**
	 * 
	 * @return the message start line.
	 */
	public StartLine getStartLine() {
		return _start_line;
	}
	
	public void setBody(MessageBody body) {
	  _body = body;
	}
	
	
  /**
   * Set the saved content of the message body, creating an empty body first
   * when there is none.
   * 
   * @param buffer is the new content for the body of this HttpMessage.
   */
  public void setContent(ByteArrayBuffer buffer) {
    if (_body == null) {
      // A body is created on demand so that a message built without one can still take content.
      _body = new MessageBody(null, 0);
    }
    _body.setSavedContent(buffer);
  }
  
  /**
   * Set the headers. The existing headers are replaced by this value.
   * @param headers is a new headers set.
   */
  public void setHeaders(HeaderSet headers) {
    _headers = headers;
  }
  
  /**
   * Set the start-line. The existing start-line is replaced.
   * @param start_line is the new start-line.
   */
  public void setStartLine(StartLine start_line) {
    if (start_line == null) {
      throw new IllegalArgumentException("The start-line may not be null");
    }
    _start_line = start_line;
  }

  /**
   * 
   * @return the length of this message including header and body.
   */
  public int getLength() {
    // A null body counts as 0. For example, a 16-byte start-line with its CRLF, 100 bytes of
    // headers and a 50-byte body give 166.
    return _start_line.getLengthWithLineTerminators() + _headers.getLength() + getContentLength();
  }
  
  /**
   * 
   * @return the length of start-line + headers (this count includes the CRLF after the start-line).
   */
  public int getHeaderLength() {
    return _start_line.getLengthWithLineTerminators() + _headers.getLength();
  }
  
  /**
   * 
   * @return the length of the body if there is one, otherwise 0.
   */
  public int getBodyLength() {
    if (_body != null) {
      return _body.getLength();
    }
    return 0;
  }
  
	/**
	 * Clone the message.
	 */
  @Override
  protected abstract Object clone() throws CloneNotSupportedException;
	
	/**
	 * Return the message as a String.
	 */
	public String toString() {
		// The capacity covers only the start-line and headers; appending the body grows the
		// buffer. new String(byte[], int, int) decodes with the platform default charset.
		StringBuffer buf = new StringBuffer(_start_line.getLengthWithLineTerminators() + _headers.getLength());
		buf.append(new String(_start_line.peekBytes(), 0, _start_line.getLengthWithLineTerminators()));
		buf.append(new String(_headers.peekBytes(), 0, _headers.getLength()));
		if (_body != null && _body.getLength() > 0 &&_body.peekBytes() != null) {
			buf.append(new String(_body.peekBytes(), 0, _body.getLength()));
		}
		return buf.toString();
	}
	


  
  /* ==========================  CONTENT ACCESS */

	/**
	 * 
	 * @return the length of the body as acquired from the network (before content
	 * decoding), or 0 if there is no body.
   */
	public int getContentLength() {
	  if (_body == null) {
	    return 0;
	  }
		return _body.getLength();
	}
  
  /**
   * Get the HTTP message content.
   * 
   * The decoded content is computed as needed and then cached in the body.
   * @return
   */
  public ByteArrayBuffer getContent() {
    MessageBody body = getBody();
    if (body == null) {
      return null;
    }
    
    /*
     * If the body has bytes and the decoded content is not already
     * cached, decode it with ContentDecoder and cache the result.
     */
    ByteArrayBuffer content = body.getContent();
    // Decoding runs only when nothing is cached and raw bytes exist. On a ParsingException the
    // failure is logged, null is returned and nothing is cached, so the next call tries again.
    if (content == null && body.peekBytes() != null) {
      // The content is not cached therefore attempt to compute it.
      try {
        content = ContentDecoder.decode(this);
      } catch (ParsingException pe) {
        Debug.log.out("BaseMessage.getContent()", pe);
      } // end of try/catch
      
      // Did we get a new content?
      if (content != null) {
        /*
         * When the decoded content is a different array than the body bytes,
         * store it in a SoftReference so the JVM may free it when memory
         * is scarce.
         */
        Object cache = content;
        // When the decoded buffer shares the body's own array it is cached directly, because the
        // body already holds that array. A separate decoded array goes behind a SoftReference.
        if (content.peekByteArray() != body.peekBytes()) {
          cache = new SoftReference (content);
        }
        body.setContentCache(cache);
      } // end of caching logic
    } // end of attempting to get the content when the cache is empty
    
    return content;    
  }
  
 
  

  /* ======================  CONTENT TYPE AND CHARACTER ENCODING ACCESS */
  
  /**
   * Find the "charset" attribute in the content-type: header for text responses.
   * @return a String that has the character set encoding for plain-text responses.
   */
  public String getSpecifiedTextCharsetName() {
    /*
     * If there are no headers then we have no content-type header.
     */
    if (_headers == null) {
      return null;
    }
    
    /*
     * Pull the content-type header as a map with key-value pairs.
     */
    HeaderValueAttributesMap content_type_map = _headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
    if (content_type_map == null) {
      return null;
    }
    
    /*
     * We do have a charset in the content type then pull that out, trim the text and return that to the
     * caller.
     */
    String charset_name = content_type_map.getDetailValue("charset");
    // Trim the character set (if we get it) of leading and trailing spaces.
    if (charset_name != null) {
      charset_name = charset_name.trim();
    }
    return charset_name;
  }
  
  /**
   * 
   * @return the character set to use for converting the text content, looked up from
   * the charset specified in the content-type header.
   */
  public Charset getContentTextCharset() {
    return ContentDecoder.lookupCharsetForConversion(getSpecifiedTextCharsetName());
  }
  
  /* ========================  TEXT CONTENT ACCESS */


  
  /**
   * Convert the body of the HTTP message to text.
   * 
   * @param char_limit is the maximum number of characters to decode.
   * @return the String representation of the HTTP message body.
   */
  public String getTextContent(int char_limit) {
    // Starts at offset 0 with no length bound, so char_limit is the only limit passed.
    return ContentDecoder.decodeTextContent(this, 0, Integer.MAX_VALUE, char_limit);
  }

  public String getTextContent() {
    return getTextContent(Integer.MAX_VALUE);
  }
  
  /* ============================  EQUALITY */
  
  /**
   * Compare two BaseMessage objects for equality by comparing the start-lines,
   * then all the headers in turn, then the body. This is a heavy-weight test
   * because we may be decoding all of the content (e.g. GZIP decompression of
   * the content stream).
   * 
   * @param message1 is a HttpMessage object to compare.
   * @param message2 is the other HttpMessage object to compare.
   * @return true when the two objects are the same type of HttpMessage
   *         (Request/Response), the start-lines have the same contents, the
   *         headers have the same contents and the content is the same.
   */
  public static boolean isEqual(BaseMessage message1, BaseMessage message2) {
    /* -----------------------------
     * If both objects are null then
     * they are equal, otherwise they
     * are not.
     */
    if (message1 == null) {
      return message2== null;
    }
    /* ---------------------------------
     * message1 is not null, therefore
     * when message2 is null then the
     * two objects are distinctly not
     * equal, otherwise we can proceed.
     */
    else if (message2 == null) {
      return false;
    }
    
    /* ---------------------------------
     * Validate the message types - if
     * they are not the same object types
     * then they are not equal.
     */
    if (message1.getClass() != message2.getClass()) {
      // The exact runtime classes must match, so a request never equals a response. The cheap
      // start-line and header checks run before the content comparison, which may decode both
      // bodies.
      return false;
    } else if (! StartLine.isEqual(message1._start_line, message2._start_line)) {
      return false;
    } else if (! HeaderSet.isEqual(message1._headers, message2._headers)) {
      return false;
    } 
    
    /*
     * Extract the content into ByteArrayBuffer objects. The
     * Utils.equal() operation will compare them.
     */
    ByteArrayBuffer content1 = message1.getContent();
    ByteArrayBuffer content2 = message2.getContent();
    
    /* ----------------------------------------
     * Compare them now. When neither content is
     * available, compare the raw body bytes.
     */
    if (content1 == null && content2 == null) {
      return rawBodiesEqual(message1, message2);
    }
    return Utils.equal(content1, content2);
  }  

  private static boolean rawBodiesEqual(BaseMessage message1, BaseMessage message2) {
    byte[] bytes1 = message1._body == null ? null : message1._body.peekBytes();
    byte[] bytes2 = message2._body == null ? null : message2._body.peekBytes();
    if (bytes1 == null || bytes2 == null) {
      return bytes1 == bytes2;
    }
    int length = message1._body.getLength();
    if (length != message2._body.getLength()) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (bytes1[i] != bytes2[i]) {
        return false;
      }
    }
    return true;
  }
	
	/**
	 * Return the message as a String followed by the message length.
	 * @param show_content is a flag that is true if we want to
	 * include the message body, otherwise only the body length is shown.
	 */
	public String toString(boolean show_content) {
		StringBuffer buf = new StringBuffer(_start_line.getLengthWithLineTerminators() + _headers.getLength());
		buf.append(new String(_start_line.peekBytes(), 0, _start_line.getLengthWithLineTerminators()));
		buf.append(new String(_headers.peekBytes(), 0, _headers.getLength()));
		if (_body != null) {
			if (show_content) {
			  if (_body.peekBytes() != null) {
			    buf.append(new String(_body.peekBytes(), 0, _body.getLength()));
			  }
			} else {
			  // Without show_content only the body length is written. The total that follows
			  // counts the body either way.
			  buf.append("<body = ").append(_body.getLength()).append(" bytes>  ");
			}
		}
		buf.append("<message length = ").append(getLength()).append(" bytes>");
		return buf.toString();
	}

  public UUID getUUID() {
    // A UUID is assigned at construction, so this only fills in a null id. Once it is set, every
    // call returns the same id.
    if (_unique_id == null) {
      _unique_id = UUID.randomUUID();
    }
    return _unique_id;
  }
  
	protected HeaderSet  		  _headers    = null;
	protected MessageBody 	  _body 		  = null;
	/**
	 * Each instance draws a random id at construction, and the id is serialized with the message.
	 */
	protected UUID			  _unique_id  = UUID.randomUUID();
	/**
	 * Changing this value makes previously serialized messages unreadable.
	 */
	static final long serialVersionUID = 5655275417971773327L;
	
	
	/* Optionally print the decode process */
	public static boolean _debug_decode	= DebugProperties.getDebugState("BaseMessage.decode_content");
}
