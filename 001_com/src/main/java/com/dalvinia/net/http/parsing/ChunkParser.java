/*
 * Parses one chunk of chunked transfer encoding incrementally. parseData reads the hex size line,
 * forwards exactly that many data bytes to the content parser, then consumes the line terminators
 * after the data. The state persists between calls, so a chunk split across several network
 * buffers resumes where it stopped. reset must run before the next chunk, and the content parser
 * must be set before any data arrives. The chunk buffer collects the size line and terminators.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.HexValueParser;

import java.nio.ByteBuffer;

public class ChunkParser {
    private TerminationDetector _term_detector = new TerminationDetector();
    /**
     * Holds -1 until the size line is parsed; 0 marks the final chunk.
     */
    private int _chunk_size;
    private int _chunk_bytes_read;
    /**
     * Offset in _chunk_buffer where the current size line starts, or -1 until it is recorded.
     */
    private int _chunk_size_token_start;
    private boolean _chunk_complete;
    private short _chunk_terminators_read;
    /**
     * The first terminator byte is kept so that CR LF counts as one line end, while a repeated
     * byte such as LF LF does not.
     */
    private byte _first_chunk_terminator;

    // _chunk_buffer can optionally be used to cache the chunk data
    private ByteArrayBuffer _chunk_buffer = null;
    //_clear_chunk_buffer suggests that we should empty the cache in the reset method.
    private boolean _clear_chunk_buffer = true;

    private ContentParser _content_parser = null;


    public ChunkParser() {
        reset();
    }


    /**
     * Sets the content parser that parsed chunk data is written to
     */
    public void setContentParser(ContentParser content_parser) {
        _content_parser = content_parser;
    }

    public ContentParser getContentParser() {
        return _content_parser;
    }

    public void setChunkBuffer(ByteArrayBuffer chunk_buffer) {
        // A caller-supplied buffer is kept across reset. Passing null turns clearing back on, and
        // readChunkSize then creates its own buffer.
        _clear_chunk_buffer = chunk_buffer == null;
        _chunk_buffer = chunk_buffer;
    }

    public ByteArrayBuffer peekChunkBuffer() {
        return _chunk_buffer;
    }

    public void reset() {
        _chunk_size = -1;
        _chunk_bytes_read = 0;
        _chunk_size_token_start = -1;
        _chunk_complete = false;
        _chunk_terminators_read = 0;
        _term_detector.reset();
        if((_clear_chunk_buffer)&&(_chunk_buffer != null)) {
            _chunk_buffer.clear();
        }
    }

    public void parseData(ByteBuffer network_buffer) throws ParsingException {
        // Each stage runs only once the previous one has finished. For a zero-size chunk, only the
        // size line is consumed.
        if(_chunk_size == -1) {
            readChunkSize(network_buffer);
        }
        if(_chunk_size > 0){
            readChunkData(network_buffer);
            if(_chunk_bytes_read == _chunk_size) {
                readChunkTerminators(network_buffer);
            }
        }
    }

    private void readChunkSize(ByteBuffer network_buffer) throws ParsingException {
        // reads the hexadecimal chunk size line into the chunk buffer and parses the size from it

        if(_chunk_buffer == null){
            _chunk_buffer = new ByteArrayBuffer(20);
        }
        if(_chunk_size_token_start == -1){
            _chunk_size_token_start = _chunk_buffer.getDataLength();
        }
        while(network_buffer.hasRemaining()){
            final byte data_byte = network_buffer.get();
            if(_term_detector.isTerminatorDetected(data_byte)){
                if(!_term_detector.isLastByteExtra()){
                    _chunk_buffer.addByte(data_byte);
                }
                int i=0;
                // The hex token ends at the first byte that is not a letter or digit, so an
                // extension after ';' is ignored. For example, "1a;x=y" gives i=2 and a size of
                // 26.
                while(Character.isLetterOrDigit((char)(_chunk_buffer.getByte(_chunk_size_token_start+i)))){
                    i++;
                }
                try{
                    final int parsed_size = HexValueParser.parseHexBytes(_chunk_buffer.peekByteArray(), _chunk_size_token_start, i);
                    // Sizes that would overflow the running raw length are rejected. With 100 raw
                    // bytes so far, any size above Integer.MAX_VALUE-100 fails.
                    if(parsed_size < 0
                            || parsed_size > Integer.MAX_VALUE - _content_parser.getRawContentLength()){
                        String chunk_text = _chunk_buffer.toString();
                        throw new ParsingException(
                                "Chunk size out of range '"
                                        + chunk_text.substring(_chunk_size_token_start, _chunk_size_token_start + i)
                                        + "' in: " + chunk_text);
                    }
                    _chunk_size = parsed_size;
                    if(_chunk_size == 0){
                        _chunk_complete = true;
                    }
                }
                catch(NumberFormatException nfe) {
                    String chunk_text = _chunk_buffer.toString();
                    ParsingException pe = new ParsingException(
                            "Unable to determine chunk size from '"
                                    + chunk_text.substring(_chunk_size_token_start, _chunk_size_token_start + i)
                                    + "' in: " + chunk_text);
                    pe.initCause(nfe);
                    throw pe;
                }
                _chunk_bytes_read = 0;
                // The extra byte was not stored, so the position steps back one byte and that byte
                // is read again as chunk data.
                if(_term_detector.isLastByteExtra()){
                    final int initial_position =  network_buffer.position();
                    network_buffer.position(initial_position-1);
                }
                if(_clear_chunk_buffer){
                    _chunk_buffer.clear();
                }
                // The content parser's size hint grows by this chunk's length.
                _content_parser.suggestRawContentSize(_content_parser.getRawContentLength() + _chunk_size);
                return;
            }
            _chunk_buffer.addByte(data_byte);
        }
    }

    private void readChunkData(ByteBuffer network_buffer) throws ParsingException {
        final int unparsed_bytes = _chunk_size - _chunk_bytes_read;

        if(unparsed_bytes == 0){
            return;
        }

        final int original_limit = network_buffer.limit();

        // The limit is narrowed so that the content parser cannot read past this chunk. With a
        // size of 10, 4 bytes already read and 20 remaining, the limit becomes position+6.
        if(network_buffer.remaining() > unparsed_bytes){
            network_buffer.limit(network_buffer.position()+unparsed_bytes);
        }

        // The count is taken from remaining() before the content parser advances the position.
        _chunk_bytes_read += network_buffer.remaining();
        _content_parser.parseData(network_buffer);

        // The original limit is restored so the terminators and the next chunk become visible
        // again.
        network_buffer.limit(original_limit);
    }

    private void readChunkTerminators(ByteBuffer network_buffer) {
        // Reads up to two terminator bytes, such as CR LF, and may stop early at a non-terminator
        // byte or at the end of the buffer.
        while(_chunk_terminators_read < 2){
            if(!network_buffer.hasRemaining()){
                return;
            }

            final byte terminator = network_buffer.get();
            // A non-terminator byte belongs to whatever follows, so it is pushed back and the
            // chunk ends after zero or one terminator.
            if(!ByteUtils.isLineTerminator(terminator)){
                network_buffer.position(network_buffer.position()-1);
                _chunk_complete = true;
                return;
            }

            if(_chunk_terminators_read == 1) {
                // A repeated byte such as the second LF in LF LF starts a new line, so it is
                // pushed back and only one terminator counts.
                if(terminator == _first_chunk_terminator) {
                    network_buffer.position(network_buffer.position()-1);
                    _chunk_complete = true;
                    return;
                }
            }
            else {
                _first_chunk_terminator = terminator;
            }

            _chunk_terminators_read++;
            _chunk_buffer.addByte(terminator);
            if(_chunk_terminators_read == 2){
                _chunk_complete = true;
                return;
            }
        }
    }

    public int getChunkSize(){
        return _chunk_size;
    }

    public boolean isComplete(){
        return _chunk_complete;
    }


    public int estimateRemainingBytes(){
        // Only a non-empty chunk still being read gives a count; every other state returns -3.
        if((_chunk_size <= 0)||(_chunk_complete)) {
            return -3;
        }
        return _chunk_size - _chunk_bytes_read;
    }
}
