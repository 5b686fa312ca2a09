package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Parse as-is, saving the content byte-for-byte into a reusable buffer.
 */
public class ContentSavingParser implements ContentParser {

	/**
	 * -1 means no size has been suggested.
	 */
	protected int _suggested_capacity;

   protected final ByteArrayBuffer _content_buffer;

   /**
    * 1536 bytes.
    */
   public static final int DEFAULT_CONTENT_BUFFER_SIZE = 1*1024+512;

   public ContentSavingParser() {
   	// Starts on the shared empty array; the first parse grows the buffer.
   	_content_buffer = new ByteArrayBuffer( ByteArrayUtils.EMPTY_DATA );
   	reset();
   }

	@Override
	public void reset() {
	   _suggested_capacity=-1;
	   _content_buffer.clear();
	}

   @Override
   public void parseData(ByteBuffer content, boolean is_end_of_content) throws ParsingException {
      // The end flag is ignored, since saving has nothing to finish.
      parseData(content);
   }

	/**
	 * Makes sure the storage buffer can take as_needed more bytes, and at
	 * least the suggested capacity.
	 */
	protected void prepParse( int as_needed ) {
		int count = _content_buffer.getDataLength();
		as_needed += count;
		// Example: 100 bytes held, 50 incoming and a suggestion of 4000 asks for 4000.
		int destination_size = Math.max( _suggested_capacity, as_needed );
		_content_buffer.ensureAvailableCapacity(destination_size);
	}

	/**
	 * Saves the data byte-for-byte as-is into the wrapped ByteArrayBuffer.
	 */
	@Override
	public void parseData(ByteBuffer data_to_parse)
		throws ParsingException
	{
		prepParse( data_to_parse.remaining() );
		_content_buffer.readBytes(data_to_parse);
	}


	/**
	 * Returns the reference to the currently accumulated content.
	 */
	@Override
	public ByteArrayBuffer peekContentBuffer() {
		return _content_buffer;
	}


	/**
	 * Hands the accumulated content over in a new buffer and leaves this
	 * parser with an empty one.
	 */
	@Override
   public ByteArrayBuffer takeContentBuffer() {
       ByteArrayBuffer the_content;
       // The returned buffer refers to the array held so far. The internal buffer is then
       // rewrapped on the empty array, so this parser starts over with no content.
       the_content = new ByteArrayBuffer( _content_buffer.peekByteArray(), _content_buffer.getDataLength() );
       _content_buffer.wrap(ByteArrayUtils.EMPTY_DATA);
       return the_content;
	}

   /** Same as the decoded length, since the content is saved unchanged. */
	@Override
	public int getRawContentLength() {
		return getDecodedContentLength();
	}

	/** The length of the accumulated content. */
	@Override
	public int getDecodedContentLength() {
		return _content_buffer.getDataLength();
	}

   /**
    * Suggests the size that might be needed for the content buffer. Values
    * lower than a previous suggestion are ignored.
    */
   @Override
   public void suggestRawContentSize(int content_length) {
      // Only grows until reset() sets it back to -1.
      if (content_length > _suggested_capacity) {
         _suggested_capacity=content_length;
      }
   }

}
