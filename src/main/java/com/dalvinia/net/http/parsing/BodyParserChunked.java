package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public class BodyParserChunked implements BodyParser {

    @Override
    public void reset() {
        _chunk_parser.reset();
        _chunks_complete = false;
        _footer_parser.reset();
    }

    @Override
    public void setContentParser(ContentParser parser) {
        if(parser == getContentParser())
            return;

        boolean reset_chunk_buffer = !isDechunking();

        _chunk_parser.setContentParser(parser);
        if(reset_chunk_buffer)
            setChunkBuffer(null);
    }

    @Override
    public ContentParser getContentParser() {
        return _chunk_parser.getContentParser();
    }

    /**
     * Sets the buffer the chunk parser uses for chunk metadata. Passing null
     * lets the chunk parser allocate its own buffer and clear it after every chunk.
     *
     * @param bab The chunk buffer to use, or null.
     */
    public void setChunkBuffer(ByteArrayBuffer bab) {
        _chunk_parser.setChunkBuffer(bab);
    }

    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException {
        if(!_chunks_complete) {
            boolean done = false;
            while(done == false) {
                _chunk_parser.parseData(buffer);
                if(!_chunk_parser.isComplete())
                    break;

                // The _chunk detector hits 0 when the zero-volume
                // chunk is reached.
                if(_chunk_parser.getChunkSize() == 0)
                    done=true;

                _chunk_parser.reset();
            }

            // Any remaining bytes are trailers. If the trailers
            // have not yet been processed, then process them now.
            if(done) {
                _chunks_complete = true;
            } else {
                // Wait for more data before the trailers are parsed.
                return;
            }
        }

        if(!_footer_parser.isHeaderComplete()) {
            int pos = buffer.position();
            _footer_parser.parseData(buffer);
            if(!isDechunking()) {
                // Feed the raw trailer bytes to the content parser as well
                buffer.position(pos);
                ContentParser fbp = _chunk_parser.getContentParser();
                fbp.parseData(buffer, _footer_parser.isHeaderComplete());
            }
        }
    }

    @Override
    public boolean isComplete() {
        if(_chunks_complete && _footer_parser.isHeaderComplete()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int estimateRemainingBytes() {
        if(!_chunks_complete) {
            return _chunk_parser.estimateRemainingBytes();
        } else {
            if(_footer_parser.isHeaderComplete())
                return 0;
            else
                return -3;
        }
    }

    /*
     * The content is raw when the chunk buffer is the content parser's own
     * content buffer, i.e. when no dechunking takes place.
     * @see com.dalvinia.net.http.parsing.BodyParser#isContentRaw()
     */
    @Override
    public boolean isContentRaw() {
        return !isDechunking();
    }

    /**
     * @return False if the chunk buffer is the content parser's content buffer;
     * True otherwise.
     */
    public boolean isDechunking() {
        ContentParser parser = _chunk_parser.getContentParser();
        ByteArrayBuffer content_buffer = null;
        if(parser != null) {
            content_buffer = parser.peekContentBuffer();
        }

        if(content_buffer != null && content_buffer == _chunk_parser.peekChunkBuffer() ) {
            return false;
        } else {
            return true;
        }
    }

    private ChunkParser _chunk_parser = new ChunkParser();
    private HeaderParser _footer_parser = new HeaderParser();
    private boolean _chunks_complete = false;

    /**
     * Dechunks the given chunked data.
     * @param data The chunked data.
     * @param len The number of bytes of data to use.
     * @return A ByteArrayBuffer containing the dechunked data, or null if the
     * chunked data is malformed or incomplete.
     */
    public static ByteArrayBuffer unchunkData(byte[] data, int len) {
        BodyParserChunked parser = new BodyParserChunked();
        ContentSavingParser csp = new ContentSavingParser();
        parser.setContentParser(csp);

        try {
            ParserUtils.feedParser(parser, null, data, len, /*fragment_size*/1000);
        } catch (ParsingException e) {
            System.out.println(e);
            return null;
        }
        if(!parser.isComplete())
            return null;
        return csp.peekContentBuffer();
    }
}
