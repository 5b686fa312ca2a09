/*
 * Writes one HttpMessage into a caller's ByteBuffer in a fixed order: the start line with its line
 * terminators, then the header set, then the body. writeBytes can be called again and again with
 * buffers of any size. Each section keeps a written count and a done flag, so the next call picks
 * up in the middle of whichever section a full buffer cut off. setMessage resets all counters
 * through init. isComplete turns true only when the body section ends or turns out to have no
 * bytes. The assembler holds at most one message, which the capture methods expose at index 0.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

import java.nio.ByteBuffer;

public class SimpleAssembler implements HttpAssembler<HttpMessage> {
    private HttpMessage _message;
    /**
     * Number of start-line bytes already copied. It is also the offset into the start line's bytes
     * where the next copy begins.
     */
    private int _start_line_written;
    private boolean _start_line_complete;
    private int _header_written;
    private boolean _header_complete;
    private int _body_written;
    private boolean _body_complete;
    
    /**
     * The transaction argument is not used; the message is installed exactly as in the
     * one-argument form.
     */
    public void setMessage(final HttpMessage message, final HttpTransaction txn) {
        setMessage(message);
    }//end setMessage(HttpMessage, HttpTransaction)
    public void setMessage(final HttpMessage message) {
        _message = message;
        // Resetting here makes a reused assembler start the new message from its first byte rather
        // than the old message's offsets.
        init();
    }//end setMessage(HttpMessage)

    public HttpMessage getMessage() {
        return _message;
    }//end getMessage()

    public void init() {
        _start_line_written = 0;
        _start_line_complete = false;
        _header_written = 0;
        _header_complete = false;
        _body_written = 0;
        _body_complete = false;
    }//end init()

    public boolean isInitialized() {
        return (_message != null);
    }//end isInitialized()

    public int writeBytes(final ByteBuffer buffer) {
        int available_space = buffer.remaining();
        int bytes_written = 0;
        if(!_start_line_complete) {
            byte[] bytes_to_write = _message.getStartLine().peekBytes();
            int num_to_write = _message.getStartLine().getLengthWithLineTerminators()-_start_line_written;
            // Clamp to the room left so the put never overflows the buffer.
            if(num_to_write>available_space) num_to_write = available_space;
            buffer.put(bytes_to_write, _start_line_written, num_to_write);
            bytes_written += num_to_write;
            _start_line_written += num_to_write;
            if(_start_line_written>=_message.getStartLine().getLengthWithLineTerminators()) _start_line_complete = true;
            available_space -= num_to_write;
            // Stop as soon as the buffer is full. If the start line exactly fills it, the headers
            // begin on the next call.
            if(available_space==0) return bytes_written;
        }//end if
        final HeaderSet headers = _message.getHeaders();
        if(!_header_complete) {
            byte[] bytes_to_write = headers.peekBytes();
            int num_to_write = headers.getLength()-_header_written;
            if(num_to_write>available_space) num_to_write = available_space;
            buffer.put(bytes_to_write, _header_written, num_to_write);
            bytes_written += num_to_write;
            _header_written += num_to_write;
            if(_header_written>=headers.getLength()) _header_complete = true;
            available_space -= num_to_write;
            if(available_space==0) return bytes_written;
        }//end if
        final MessageBody body = _message.getBody();
        // A missing body, or one with no bytes, counts as already finished, so messages without a
        // body still reach completion.
        if(body==null || body.peekBytes()==null) _body_complete=true;
        if(!_body_complete) {
            byte[] bytes_to_write = body.peekBytes();
            int num_to_write = body.getLength()-_body_written;
            if(num_to_write>available_space) num_to_write = available_space;
            buffer.put(bytes_to_write, _body_written, num_to_write);
            bytes_written += num_to_write;
            _body_written += num_to_write;
            if(_body_written>=body.getLength()) _body_complete=true;
            available_space -= num_to_write;
        }//end if
        // Returns 0 once every section is complete.
        return bytes_written;
    }//end writeBytes(ByteBuffer)
    
    /**
     * Compare with getBytesWritten to measure progress through the message.
     */
    public int getTotalBytes() {
        return _message.getLength();
    }//end getTotalBytes()
    
    public int getBytesWritten() {
        return _start_line_written+_header_written+_body_written;
    }//end getBytesWritten()

    public boolean isComplete() {
        return _body_complete;
    }//end isComplete()
    
    public int countHeldMessages() {
        if(_message==null) return 0;
        return 1;
    }//end countHeldMessages()

    /**
     * Only index 0 is valid; any other index yields null.
     */
    public HttpMessage captureWrittenMessage(int message) {
        if(message!=0) return null;
        return _message;
    }//end captureWrittenMessage(int)

    /**
     * 0 while a message is held, -1 when none is.
     */
    public int captureIndexOfBaseMessage() {
        return countHeldMessages()-1;
    }//end captureIndexOfBaseMessage()

}//end class SimpleAssembler
