package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Walks the gzip layout with MEMBER_PROCESSORS, one entry per header field, then the deflate data,
 * then the 8-byte trailer. _member indexes the current entry so parsing resumes across buffers.
 */
public class GZipContentParser extends ZlibContentParser
{
	@Override
	public void reset()
	{
		super.reset();
		
		_member=0;
		_flags = 0;
		_skip_bytes = 0;
		_suggestion_from_trailer = false;
    	// A value above 0xffff marks that the low byte of XLEN has not been read yet.
    	_xlen = 0x10000;
	}
	
	
	@Override
	protected void parseDataContent(ByteBuffer buffer)
	throws ParsingException
	{
		// If we have skip_bytes outstanding, handle it
		if( _skip_bytes > 0 )
		{
			// Finishes a skip left from an earlier buffer. The member that started it only
			// completes once the skip does.
			if( !checkSkip(buffer) )
			{
				// more data is required - restart later
				return;
			}

			// Skip is complete - move to the next member
			_member++;
		}
		
		try
		{
			while( buffer.hasRemaining() )
			{
				boolean done = MEMBER_PROCESSORS[_member].process(this, buffer);
				if( done )
				{
					_member++;
				}
			}
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			// An index past the table means bytes arrived after the trailer. Any other index error
			// is rethrown.
			if( _member < MEMBER_PROCESSORS.length )
				throw ae;
			
			throw new ParsingException("Unexpected data after end of GZip Input Stream");
		}
	}
	
	@Override
	public void parseData(ByteBuffer buffer, boolean end_of_body)
	throws ParsingException
	{
		// If the last four bytes of the compressed body are available, use it as a hint for the uncompressed size
		if( end_of_body && buffer.remaining() > 4 )
		{
			// The last four bytes hold the little-endian ISIZE. The absolute getInt leaves the
			// position unchanged, but order() changes this buffer's byte order.
			setDecompressedSize(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(buffer.limit()-4));
		}
		
		parseData(buffer);
	}
	
	@Override
	public void suggestRawContentSize(int sz)
	{
		// Once the size has been taken from the 4 bytes at the end of the body,
		// the hint from output assemblers is ignored.
		if( !_suggestion_from_trailer )
			super.suggestRawContentSize(sz);
	}
	
	void setDecompressedSize(int sz)
	{
		// ISIZE is an unsigned 32-bit value; sizes that do not fit a buffer capacity are not usable as a hint
		if( sz < 0 || sz == Integer.MAX_VALUE )
			return;
		
		// ISIZE is the size modulo 2^32, so it is only a hint. Example: ISIZE 1000 gives a
		// capacity of 1001.
		_suggested_capacity = sz + 1;
		_suggestion_from_trailer = true;
	}
	
	/**
	 * Consumes up to _skip_bytes from the buffer; true once the whole skip is done.
	 */
	boolean checkSkip(ByteBuffer buffer)
	{
		int skippable = Math.min(buffer.remaining(), _skip_bytes);
		buffer.position(buffer.position() + skippable);
		_skip_bytes -= skippable;
		
		if( _skip_bytes == 0 )
			return true;
		else
			return false;
	}
	
    private int _member;
	
	int _skip_bytes;
	int _flags;
	private boolean _suggestion_from_trailer;
	int _xlen;
	

	
	// -- Constants --
	
	private static final byte TERMINATOR = 0;
	
	// First byte values
	public static final byte ID1_VAL=(byte)0x1f;
	public static final byte ID2_VAL=(byte)0x8b;
	public static final byte DEFLATE_VAL=8;
	
	// GZIP FLAG bit identifiers
	private static final int FTEXT = 0;
	/**
	 * Bit positions within FLG; OptionalMember shifts them into masks.
	 */
	private static final int FHCRC = 1;
	private static final int FEXTRA = 2;
	private static final int FNAME = 3;
	private static final int FCOMMENT = 4;
	
	private static final MemberProcessor[] MEMBER_PROCESSORS = {
		new FixedValueMember(ID1_VAL),
		new FixedValueMember(ID2_VAL),
		new FixedValueMember(DEFLATE_VAL),
		new MemberProcessor() {
			@Override
			public boolean process(GZipContentParser parser, ByteBuffer buffer)
			throws ParsingException
			{
				// Sign extension of the byte does not matter, because only bits 1 to 4 are tested.
				parser._flags = buffer.get();
				return true;
			}
		},
		new SkipProcessor(6), // skip MTIME, XFL and OS bytes
		new OptionalMember(FEXTRA, new MemberProcessor() {									// 2 bytes, least sig 1 byte
			@Override
			public boolean process(GZipContentParser parser, ByteBuffer buffer)
			throws ParsingException
			{
				// XLEN may be split across buffers. The low byte is read first, and the high byte
				// completes it on a later call. A partial skip of the extra field is finished by
				// parseDataContent.
				if( (parser._xlen & ~0xffff) > 0 )
				{
					parser._xlen = buffer.get() & 255;
					if( !buffer.hasRemaining() )
						return false;
				}
				parser._xlen |= (buffer.get() & 255) << 8;
				parser._skip_bytes += parser._xlen;
				return parser.checkSkip( buffer );
			}
		}),
		new OptionalMember(FNAME, new TerminatedMember()), 					// null terminated byte array - ignore
		new OptionalMember(FCOMMENT, new TerminatedMember()), 				// null terminated byte array - ignore
		new OptionalMember(FHCRC, new SkipProcessor(2)),			 		// 2 byte header CRC - ignore
		new MemberProcessor() {
			@Override
			public boolean process(GZipContentParser parser, ByteBuffer buffer)
			throws ParsingException
			{
				parser.decompress(buffer);
				// Stays on this member until the inflater reports the end of the deflate stream.
				return parser._inflater.finished();
			}
		},
		new SkipProcessor(8) // 4 byte CRC-32 and 4 bytes length
	};
	
	private abstract static class MemberProcessor
	{
		// Return true if this member has been completely processed.
		public abstract boolean process(GZipContentParser parser, ByteBuffer buffer)
		throws ParsingException;
	}
	
	private static class TerminatedMember extends MemberProcessor
	{
		@Override
		public boolean process(GZipContentParser parser, ByteBuffer buffer)
		{
			// Find null
			do
			{
				// Consumes bytes up to and including the zero terminator; no state is kept between
				// calls.
				if( buffer.get() == TERMINATOR )
					return true;
			} while( buffer.hasRemaining() );
			
			return false;
		}
	}
	
	private static class FixedValueMember extends MemberProcessor
	{
		FixedValueMember(byte value)
		{
			_must_match = value;
		}
		
		@Override
		public boolean process(GZipContentParser parser, ByteBuffer buffer)
		throws ParsingException
		{
			// The byte must match the expected value
			byte found = buffer.get();
			if( found != _must_match )
				throw new ParsingException("GZip Header not parseable. Expected 0x"+Integer.toHexString(_must_match)+", instead found 0x"+Integer.toHexString(found) );
			return true;
		}
		
		private final byte _must_match;
	}
	
	private static class SkipProcessor extends MemberProcessor
	{
		SkipProcessor(int len)
		{
			_skip_length = len;
		}
		
		@Override
		public boolean process(GZipContentParser parser, ByteBuffer buffer)
		throws ParsingException
		{
			// Adds to any outstanding skip. If the buffer runs short, parseDataContent completes
			// it and advances _member.
			parser._skip_bytes += _skip_length;
			return parser.checkSkip(buffer);
		}
		
		private final int _skip_length;
	}
	
	private static class OptionalMember extends MemberProcessor
	{
		OptionalMember(int flag_bit, MemberProcessor mp)
		{
			_flag = 1 << flag_bit;
			_processor = mp;
		}
		
		@Override
		public boolean process(GZipContentParser parser, ByteBuffer buffer)
		throws ParsingException
		{
			// An absent field completes the member without consuming bytes.
			if( (parser._flags & _flag) == 0 )
				return true;
			
			// Process when the flag is non-zero
			return _processor.process(parser, buffer);
		}
		
		private final int _flag;				// bit flag indicating presence
		private final MemberProcessor _processor;		// processor to advance
	}
	
}
