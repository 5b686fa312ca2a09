package com.dalvinia.net.http;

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
* BaseMessage is a superclass containing functionality and data members
* common to HttpMessages
*/
public abstract class BaseMessage implements HttpMessage, Serializable, Cloneable
{
    /**
     * Starts with an empty header set and no body, so getBodyLength() and getContentLength()
     * report 0 until a body is set.
     */
    public BaseMessage( StartLine start_line)
    {
        this( start_line, new HeaderSet(), null);
    }


    public BaseMessage( StartLine start_line,
                        HeaderSet header_set,
                        MessageBody body)
    {
        // setStartLine() rejects null, so every message has a start-line; clear(), isCleared(),
        // getLength() and both toString() forms rely on that and dereference it unchecked.
        setStartLine(start_line);
        // May be null here, but getLength(), getHeaderLength() and both toString() forms read
        // _headers without a null check, so those calls need a header set.
        _headers  = header_set;
        _body     = body;
    }


    /** Clears the contents of the message storage to reduce memory usage.
        If full is true, the start-line is cleared as well.  Otherwise, only
        the headers and body are cleared. */
    public void clear( boolean full)
    {
        // With full false the start-line keeps its data, and isCleared() also tests the
        // start-line.
        if (full)
            _start_line.clear();
        if (_headers != null)
            _headers.clear();
        if (_body != null)
            _body.clear();
    }


    /** True if the start-line and the headers (if any) have been cleared
        i.e. there is no data in the attached buffers */
    public boolean isCleared()
    {
        // The body is not considered, so a message whose body still holds data can report itself
        // cleared.
        if (_start_line.isCleared() &&
            (_headers == null || _headers.isCleared()))
            return true;
        return false;
    }


    /** Returns the body object */
    public MessageBody getBody()
    {
        return _body;
    }


    /** Returns the header set */
    public HeaderSet getHeaders()
    {
        return _headers;
    }


    /** Returns the start-line data */
    public StartLine getStartLine()
    {
        return _start_line;
    }


    /** Sets the message body */
    public void setBody( MessageBody new_body)
    {
        _body = new_body;
    }

    /** Sets body content directly.  Used in cases where this method is
        implemented by subclasses to allow for special treatment (e.g. parsing)
        of message-body content passed in. */
    public void setContent( ByteArrayBuffer content_data)
    {
        if ( _body  == null)     //if no body, assign body
        {
            // Created only when missing, so content can be stored on a message built without a
            // body.
            _body  = new MessageBody( null, 0);
        }
        _body.setSavedContent(content_data);
    }


    /** Sets the header set for this message */
    public void setHeaders( HeaderSet new_headers)
    {
        _headers = new_headers;
    }


    /** Sets the start-line for this message */
    public void setStartLine( StartLine new_start_line)
    {
        if (new_start_line == null)
            throw new IllegalArgumentException("The start-line may not be null");
        _start_line = new_start_line;
    }


    /** Returns the length of the whole message
        (= start-line + headers + body) */
    public int getLength()
    {
        // A null body counts as 0 bytes here. Example: a 20-byte start-line including terminators,
        // 100 header bytes and a 50-byte body give 170.
        return _start_line.getLengthWithLineTerminators()
                + _headers.getLength()
                + getContentLength();
    }


    /** Returns the length of the message up to and including the headers */
    public int getHeaderLength()
    {
        return _start_line.getLengthWithLineTerminators()
               + _headers.getLength();
    }


    /** Returns the length of the message body */
    public int getBodyLength()
    {
        int length = 0;
        if ( _body != null)
            length = _body.getLength();
        return length;
    }


    /** Override to change the clone type of the message */
    protected abstract Object clone() throws CloneNotSupportedException;


    /** Returns the message as one big string (charset info cast out).
        The start-line is the first line, then all the headers, followed
        by the body (if present). */
    public String toString()
    {
        // The initial capacity leaves out the body; the buffer grows if body bytes are appended.
        StringBuffer text = new StringBuffer(_start_line.getLengthWithLineTerminators()
                                            + _headers.getLength());

        text.append(new String( _start_line.peekBytes(), 0, _start_line.getLengthWithLineTerminators()));
        text.append(new String(_headers.peekBytes(), 0, _headers.getLength()));
        // Body bytes are appended as stored, without content decoding, using the platform default
        // charset.
        if (_body != null && _body.getLength() > 0 && _body.peekBytes() != null)
            text.append(new String(_body.peekBytes(), 0, _body.getLength()));
        return text.toString();
    }


    public int getContentLength()
    {
        if (_body ==  null)
            return 0;
        else
            return _body.getLength();
    }

    public ByteArrayBuffer getContent()
    {
        MessageBody body =  getBody();
        if ( body == null)
            return null;
        // Returns previously decoded content if the body still holds it.
        ByteArrayBuffer decoded_content = body.getContent();
        if (decoded_content == null &&
            body.peekBytes() != null)  //if saved raw content, assume needs decoding
        {
            try
            {
                // A decoding failure is ignored and leaves decoded_content null, so the caller
                // gets null and nothing is cached.
                decoded_content = ContentDecoder.decode( this);
            }
            catch (ParsingException pex)
            {
            }
            if (decoded_content != null)
            {
                Object cache_store = decoded_content;
                // When decoding hands back the body's own raw array, caching it directly costs no
                // extra memory. A separate decoded copy is held only softly so the collector can
                // reclaim it; the next call then decodes again.
                if ( decoded_content.peekByteArray() != body.peekBytes())
                    cache_store = new SoftReference<ByteArrayBuffer>(decoded_content);
                body.setContentCache( cache_store);
            }
        }
        return decoded_content;
    }

    /** Returns the charset specified by the charset attribute of the
        Content-Type header.  Returns null if not specified. */
    public String getSpecifiedTextCharsetName()
    {
        // find the specified charset in the content-type header
        if ( _headers == null)
            return null;
        HeaderValueAttributesMap cont_type = _headers.getHeaderValueMap( HeaderID.CONTENT_TYPE);
        if ( cont_type == null)

            return null;
        // Trimmed so surrounding spaces in the attribute do not become part of the name; stays
        // null when the attribute is absent.
        String charset_name = cont_type.getDetailValue("charset");
        if ( charset_name != null)
        {
            charset_name = charset_name.trim();
        }
        return charset_name;
    }


    public Charset getContentTextCharset()
    {
        return ContentDecoder.lookupCharsetForConversion( getSpecifiedTextCharsetName());
    }


    /**
     * Returns a human-readable representation of the message content.  This is
     * not the same as the message body: the content is decoded as specified
     * by the content description headers.
     *
     * @param char_limit limit on the number of characters to return
     */
    public String getTextContent( int char_limit)
    {
        // Decodes from offset 0 with no byte limit; char_limit caps only the characters returned.
        return ContentDecoder.decodeTextContent( this, 0, Integer.MAX_VALUE, char_limit);
    }


    public String getTextContent()
    {
        return getTextContent(Integer.MAX_VALUE);
    }


    /**
     * Does a comparison of the specified message start-lines, headers and
     * content and returns true if they are identical.  Both messages must
     * be of the same class.
     *
     * @param message1 The message being compared
     * @param message2 The message being compared to
     *
     * @return           boolean true if message start-lines, headers, and content
     *                   is exactly equivalent.
     */
    public static boolean isEqual( BaseMessage message1,
                                     BaseMessage message2)
    {
        // both must be nulls or neither null
        if (message1 == null)
        {
            // Two null messages count as equal.
            if (message2 == null)
                return true;
            else
                return false;
        }
        else if (message2 == null)
            return false;

        // classes must match
        if (message1.getClass() != message2.getClass())
            return false;

        // start-lines must match
        if (!StartLine.isEqual( message1._start_line, message2._start_line))
            return false;

        // headers must match
        if (!HeaderSet.isEqual(message1._headers, message2._headers))
            return false;

        // content match (must be accessed via methods not directly since we
        // want to deal with all decoding, etc).
        ByteArrayBuffer content_one =  message1.getContent();
        // Comparison uses decoded content, and getContent() may store a decoded copy in each
        // body's cache as a side effect.
        ByteArrayBuffer content_two =  message2.getContent();
        // When neither content is available, the raw body bytes are compared.
        if ( content_one == null && content_two == null)
            return rawBodiesEqual( message1._body, message2._body);
        if ( !Utils.equal( content_one, content_two))
            return false;

        return true;
    }

    private static boolean rawBodiesEqual( MessageBody body1, MessageBody body2)
    {
        byte[] bytes1 = (body1 == null) ? null : body1.peekBytes();
        byte[] bytes2 = (body2 == null) ? null : body2.peekBytes();
        if ( bytes1 == null || bytes2 == null)
            return bytes1 == bytes2;
        return java.util.Arrays.equals( bytes1, 0, body1.getLength(), bytes2, 0, body2.getLength());
    }


    /** Returns message with a boolean choice of showing the content */
    public String toString( boolean show_content)
    {
        StringBuffer text = new StringBuffer(_start_line.getLengthWithLineTerminators()
                                           + _headers.getLength());
        // Unlike toString(), this form always ends with a length summary, so its output is not the
        // raw message text.
        text.append(new String( _start_line.peekBytes(), 0, _start_line.getLengthWithLineTerminators()));
        text.append(new String( _headers.peekBytes(), 0, _headers.getLength()));
        if ( _body != null)
            if (show_content && _body.peekBytes() != null)
                text.append(new String(  _body.peekBytes(), 0, _body.getLength()));
            else
                text.append("<body = ").append(_body.getLength()).append(" bytes>  ");
        // The reported length includes the body bytes even when show_content is false.
        text.append("<message length = ").append(getLength()).append(" bytes>");
        return text.toString();
    }


    /** Returns a unique message identifier for tracking purposes */
    public UUID getUUID()
    {
        // Recreates an id if the field has been set to null, so this never returns null.
        if ( _unique_id == null)
            _unique_id = UUID.randomUUID();
        return _unique_id;
    }


    /* Members ----------------------------------------------------------------*/
    protected StartLine     _start_line;
    protected HeaderSet     _headers = null;
    protected MessageBody   _body = null;

    /** Unique identifier used to track messages in memory */
    protected UUID _unique_id = UUID.randomUUID();

    /* Static members ---------------------------------------------------------*/
    public static boolean _debug_decode = DebugProperties.getDebugState("BaseMessage.decode_content");
    /**
     * Changing this value makes previously serialized messages unreadable.
     */
    static final long serialVersionUID = 5655275417971773327L;
}
