package com.dalvinia.net.encoding;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.CharsetAwareTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract  class JavascriptEncodingTransform implements Transform, InvertableTransform,Serializable {
	
	public Transform invert(){
		if(_should_encode) return DECODE;
		else return ENCODE;
	}

	public ByteBuffer transform(ByteBuffer[] source) {		
		if(_should_encode) return encode(source);
		else return decode(source);
	}

	public ByteBuffer transform(ByteBuffer source) {
		if(_should_encode) return encode(new ByteBuffer[]{source});
		else return decode(source);
	}	@Override
	public String getName() {
		if(_should_encode) return TextFactory.getText("X_Encoder",TextFactory.getText("Javascript"));
		else return TextFactory.getText("X_Decoder",TextFactory.getText("Javascript"));
	}	@Override
	public boolean equals(Object obj) {
		if(obj == null) 
			return false;
		// Equality is by concrete class, so ENCODE never equals DECODE, and hashCode follows the
		// same rule.
		return getClass() == obj.getClass();
	}	@Override
	public int hashCode() {
		return getClass().hashCode()+51;
	}	
	JavascriptEncodingTransform(boolean should_encode) { _should_encode = should_encode; }
	public static final JavascriptEncodingTransform ENCODE = new Encode();
	public static final JavascriptEncodingTransform DECODE = new Decode();
	private static class Encode extends JavascriptEncodingTransform implements WriteStreamableTransform {
		Encode() { super(true); }
		@Override
		public int measureTransformedSize(ByteBuffer buffer) {
			// Gives the size encodeTo would produce: one extra byte for each byte that becomes a
			// two-byte escape, so a"b (3 bytes) measures 4. The buffer's position ends at its
			// limit.
			int result = buffer.remaining();
			while (buffer.hasRemaining())
				switch (buffer.get()) {
				case 0x8: //backspace
				case 0x9: //tab
				case 0xA: //newline
				case 0xC: //page-break
				case 0xD: //carriage return
				case '"':
				case '\\':
					result++;
				}
			return result;
		}
		private static final long serialVersionUID = 4461169008106768418L;
	}
	private static class Decode extends JavascriptEncodingTransform implements CharsetAwareTransform {
		Decode() { super(false); }
		@Override
		public String getOutputCharsetEncoding() {
			return JavascriptDecoder.getBinaryTargetCharset().name(); 
		}
		private static final long serialVersionUID = 1274786078886962557L;
	}
	private static final long serialVersionUID = -7183575360879793737L;
	private final boolean _should_encode; 
	public static ByteBuffer decode(ByteBuffer[] source) {
		return JavascriptDecoder.transform(source);
	}
	public static ByteBuffer decode(ByteBuffer source) {
		return JavascriptDecoder.transform(source);
	}	public static ByteBuffer encode(ByteBuffer[] source) {
		// Escapes each buffer in turn into one growing buffer, and the wrap is bounded by
		// getDataLength so that only written bytes are covered.
		final ByteArrayBuffer result = new ByteArrayBuffer();
		for (ByteBuffer bytes:source)
			encodeTo(bytes,result);
		return ByteBuffer.wrap(result.peekByteArray(),0,result.getDataLength()); 
	}	public static void encodeTo(final ByteBuffer source, final ByteArrayBuffer destination){
		while( source.hasRemaining()){
			final byte b = source.get();
			// Bytes 0x80 and above are negative as Java bytes and match no case, so multi-byte
			// UTF-8 sequences are copied unchanged. A newline becomes the two bytes backslash and
			// n.
			switch (b) {
			case 0xA: /*newline*/
				destination.addByte((byte)'\\');destination.addByte((byte)'n');
				break;
			case 0xD: /*carriage return*/
				destination.addByte((byte)'\\');destination.addByte((byte)'r');
				break;
			case 0xC: /*page-break*/
				destination.addByte((byte)'\\');destination.addByte((byte)'f');
				break;
			case 0x9: /*tab*/
				destination.addByte((byte)'\\');destination.addByte((byte)'t');
				break;
			case 0x8: /*backspace*/
				destination.addByte((byte)'\\');destination.addByte((byte)'b');
				break;
			case '"':
				destination.addByte((byte)'\\');destination.addByte((byte)'\"');
				break;
			case '\\':
				destination.addByte((byte)'\\');destination.addByte((byte)'\\');
				break;
			default:
				destination.addByte(b);
			}
		}
	}

}
