package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates raw deflate data into the content buffer. The Inflater is built with nowrap true, so no
 * zlib header or checksum is expected. The count of compressed bytes consumed is kept separately.
 */
public class ZlibContentParser extends ContentSavingParser {
    
    /**
     * The Inflater is reset and kept rather than recreated.
     */
    public void reset() {
        super.reset();
        if(_inflater!=null) _inflater.reset();
        _raw_content_len=0;
    }//end reset()
    
    public int getRawContentLength() {
        return _raw_content_len;
    }//end getRawContentLength()

    /**
     * Scales the compressed size hint by the expected ratio, e.g. 1000 compressed bytes with no
     * history yet suggests 2000.
     */
    public void suggestRawContentSize(final int sz) {
        super.suggestRawContentSize(Math.round(sz*estimateCompressionRatio()));
    }//end suggestRawContentSize(int)
    
    private void prepParse() {
        super.prepParse(0);
        if(_inflater==null) _inflater = new Inflater(true);
    }//end prepParse()
    
    /**
     * Uses the observed output/input ratio once at least 100 bytes have been inflated, never below
     * 1, e.g. 400 out from 100 in gives 4. Before that it assumes 2.
     */
    private float estimateCompressionRatio() {
        if(_inflater!=null) {
            int out = _inflater.getTotalOut();
            if(out>=100) {
                //arbitrary limit on calculating because size is too smalll
                //Note: compression ratio should always be >=1, if it lower it can only
                //be because 1) the data is already compressed 2) the encoding is wrong 
                //or 3) the file is damaged
                return Math.max(((float)out)/_inflater.getTotalIn(), 1);
            }//end if
        }//end if
        return 2;
    }//end estimateCompressionRatio()
    
    protected void parseDataContent(final ByteBuffer buffer) throws ParsingException {
        //attempt to read all input data
        decompress(buffer);
        // Input left over after the deflate stream has ended is treated as an error.
        if(_inflater.finished() && buffer.hasRemaining()) {
            throw new ParsingException("Unexpected end of compressed data in body");
        }//end if
    }//end parseDataContent(ByteBuffer)
    
    /**
     * Counted in finally so the consumed byte count stays correct even when parsing throws.
     */
    public void parseData(final ByteBuffer buffer) throws ParsingException {
        //keep track of how many bytes read from buffer
        final int pos = buffer.position();
        try {
            parseDataContent(buffer);
        } finally {
            _raw_content_len+=(buffer.position()-pos);
        }//end try / finally
    }//end parseData(ByteBuffer)
    
    protected void decompress(final ByteBuffer buffer) throws ParsingException {
        prepParse();
        while(buffer.hasRemaining()) {
            //initialize buffers
            final byte[] raw_backing;
            final int raw_off;
            final int raw_len;
            if(buffer.hasArray()) {
                raw_backing = buffer.array();
                raw_off = buffer.arrayOffset()+buffer.position();
                raw_len = buffer.remaining();
                // The whole backing array goes to the inflater, so the buffer is marked consumed
                // at once. Whatever the inflater leaves unused is handed back below.
                buffer.position(buffer.limit());//mark all input as consumed
            } else {
                // Direct buffers expose no array, so input is copied through a reusable 1536-byte
                // array one chunk per loop.
                if(_direct_buffer_transfer == null) _direct_buffer_transfer = new byte[1536];
                raw_backing = _direct_buffer_transfer;
                raw_off = 0;
                
                raw_len = Math.min(raw_backing.length, buffer.remaining());
                buffer.get(raw_backing, raw_off, raw_len);
            }//end if / else
            _inflater.setInput(raw_backing, raw_off, raw_len);
            //iterate until all client data is consumed
            for(int rd; true; ) {
                // Grows by the estimated remaining output plus one byte, so inflate always has
                // room to make progress.
                if(_content_buffer.isFull()) _content_buffer.ensureAvailableRoom(Math.round(_inflater.getRemaining()*estimateCompressionRatio())+1);
                final byte data[] = _content_buffer.peekByteArray();
                final int len = _content_buffer.getDataLength();
                try {
                    rd = _inflater.inflate(data, len, data.length-len);
                } catch(DataFormatException dfe) {
                    ParsingException pe = new ParsingException(dfe.getMessage());
                    pe.initCause(dfe);
                    throw pe;
                }//end try / catch
                _content_buffer.wrap(data, len+rd);
                // Zero output means the inflater wants more input or has finished, so the outer
                // loop fetches the next chunk or stops.
                if(rd <= 0) break;
            }//end for
            if(_inflater.finished()) {//there might have been extra data in the buffer
                // Rewinds by the unconsumed input so the caller sees trailing bytes as still
                // remaining; parseDataContent tests exactly this.
                buffer.position(buffer.position()-_inflater.getRemaining());
                break;
            }//end if
        }//end while
    }//end decompress(ByteBuffer)
    
    protected int _raw_content_len=0;
    protected Inflater _inflater=null;
    private byte[] _direct_buffer_transfer=null;
}//end class ZlibContentParser
