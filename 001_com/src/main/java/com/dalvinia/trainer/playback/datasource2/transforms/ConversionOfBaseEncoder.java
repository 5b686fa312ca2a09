package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
Base64 content encoding and decoding, including the URL safe alphabet.

The implementation uses the following conversion tables:
@formatter:off
<table>
<tr><th>Value</th><th>Character</th>
<tr><td>0</td><td>A</td>
<tr><td>1</td><td>B</td>
<tr><td>2</td><td>C</td>
<tr><td>3</td><td>D</td>
<tr><td>4</td><td>E</td>
<tr><td>5</td><td>F</td>
<tr><td>6</td><td>G</td>
<tr><td>7</td><td>H</td>
<tr><td>8</td><td>I</td>
<tr><td>9</td><td>J</td>
<tr><td>10</td><td>K</td>
<tr><td>11</td><td>L</td>
<tr><td>12</td><td>M</td>
<tr><td>13</td><td>N</td>
<tr><td>14</td><td>O</td>
<tr><td>15</td><td>P</td>
<tr><td>16</td><td>Q</td>
<tr><td>17</td><td>R</td>
<tr><td>18</td><td>S</td>
<tr><td>19</td><td>T</td>
<tr><td>20</td><td>U</td>
<tr><td>21</td><td>V</td>
<tr><td>22</td><td>W</td>
<tr><td>23</td><td>X</td>
<tr><td>24</td><td>Y</td>
<tr><td>25</td><td>Z</td>
<tr><td>26</td><td>a</td>
<tr><td>27</td><td>b</td>
<tr><td>28</td><td>c</td>
<tr><td>29</td><td>d</td>
<tr><td>30</td><td>e</td>
<tr><td>31</td><td>f</td>
<tr><td>32</td><td>g</td>
<tr><td>33</td><td>h</td>
<tr><td>34</td><td>i</td>
<tr><td>35</td><td>j</td>
<tr><td>36</td><td>k</td>
<tr><td>37</td><td>l</td>
<tr><td>38</td><td>m</td>
<tr><td>39</td><td>n</td>
<tr><td>40</td><td>o</td>
<tr><td>41</td><td>p</td>
<tr><td>42</td><td>q</td>
<tr><td>43</td><td>r</td>
<tr><td>44</td><td>s</td>
<tr><td>45</td><td>t</td>
<tr><td>46</td><td>u</td>
<tr><td>47</td><td>v</td>
<tr><td>48</td><td>w</td>
<tr><td>49</td><td>x</td>
<tr><td>50</td><td>y</td>
<tr><td>51</td><td>z</td>
<tr><td>52</td><td>0</td>
<tr><td>53</td><td>1</td>
<tr><td>54</td><td>2</td>
<tr><td>55</td><td>3</td>
<tr><td>56</td><td>4</td>
<tr><td>57</td><td>5</td>
<tr><td>58</td><td>6</td>
<tr><td>59</td><td>7</td>
<tr><td>60</td><td>8</td>
<tr><td>61</td><td>9</td>
<tr><td>{@link #BASE64}:62</td><td>+</td>
<tr><td>{@link #BASE64}:63</td><td>/</td>
<tr><td>{@link #BASE64URL}:62</td><td>-</td>
<tr><td>{@link #BASE64URL}:63</td><td>_</td>
</table>
@formatter:on
 */
public class ConversionOfBaseEncoder implements Serializable{
	/**
	@param name name of the encoding.
	@param end1 character for value 62.
	@param end2 character for value 63.
	*/
	private ConversionOfBaseEncoder(String name, char end1, char end2){
		// Values 0–61 are A–Z, a–z and 0–9, then end1 and end2 fill 62 and 63. The chars are cast
		// to bytes, so they must be single-byte ASCII.
		_name = name;
		_alphabet = new byte[64];
		for(int i=0; i <= 25; i++){
			_alphabet[i] = (byte)('A' + i);
		}
		for(int i=0; i <= 25; i++){
			_alphabet[i + 26] = (byte)('a' + i);
		}
		for(int i=0; i <= 9; i++){
			_alphabet[i + 52] = (byte)('0' + i);
		}
		_alphabet[62] = (byte)end1;
		_alphabet[63] = (byte)end2;
	}
	public ByteBuffer encode(ByteBuffer source){
		// The size is exact up front: 5 input bytes give ceil(5/3)=2 groups, which is 8 chars.
		ByteBuffer result = ByteBuffer.allocate(measureBase64EncodedSize(source.remaining()));
		// bitsused counts the low bits of value not yet emitted. Between input bytes it is always
		// 0, 2 or 4.
		int bitsused = 0;
		int value = 0;
		while(source.hasRemaining()){
			value <<= 8;
			value |= (source.get() & 0xFF);
			bitsused += 8;
			// Each byte adds 8 bits and 6-bit groups are emitted while at least 6 remain. After
			// one byte 2 bits are left, after two 4, after three 0.
			do{
				bitsused -= 6;
				result.put(_alphabet[value >> bitsused]);
				// Masking keeps only unemitted bits, so value never exceeds 12 bits.
				value &= (1 << bitsused) - 1;
			}while(bitsused >= 6);
		}
		// Leftover 2 or 4 bits are zero-filled on the right into one char, then '=' fills the rest
		// of the exactly sized buffer. One trailing byte gives 2 chars + "==", two give 3 chars +
		// "=".
		if(bitsused > 0){
			result.put(_alphabet[value << (6 - bitsused)]);
			do{
				result.put((byte)'=');
			}while(result.hasRemaining());
		}
		result.flip();
		return result;
	}

	public ByteBuffer encode(ByteBuffer[] sources){
		// Bits carry across buffer boundaries, so how the input is split does not change the
		// output.
		ByteBuffer result = ByteBuffer.allocate(measureEncodedSize(sources));
		int bitsused = 0;
		int value = 0;
		for(ByteBuffer input: sources){
			while(input.hasRemaining()){
				value <<= 8;
				value |= (input.get() & 0xFF);
				bitsused += 8;
				do{
					bitsused -= 6;
					result.put(_alphabet[value >> bitsused]);
					value &= (1 << bitsused) - 1;
				}while(bitsused >= 6);
			}
		}
		if(bitsused > 0){
			result.put(_alphabet[value << (6 - bitsused)]);
			do{
				result.put((byte)'=');
			}while(result.hasRemaining());
		}
		result.flip();
		return result;
	}

	public ByteBuffer decode(ByteBuffer source) throws TransformationException{
		// 3/4 of the input length is an upper bound. flip later sets the limit to the bytes
		// actually written.
		ByteBuffer result = ByteBuffer.allocate(measureDecodedSize(source.remaining()));
		int bitsused = 0;
		int value = 0;
		byte b = 0;
		while(source.hasRemaining()){
			b = source.get();
			// After the first '=', only '=' may follow. Any other char is thrown as
			// TransformationException. Resetting bitsused discards the partial bits before the
			// padding.
			if(b == '='){
				bitsused = 0;
				while(source.hasRemaining()){
					b = source.get();
					if(b != '='){
						throw new TransformationException(String.valueOf((char)b));
					}
				}
				break;
			}
			value <<= 6;
			value |= getValue(b);
			bitsused += 6;
			// Each char adds 6 bits, and a byte is emitted once 8 are available, at most one per
			// char.
			if(bitsused >= 8){
				bitsused -= 8;
				result.put((byte)(value >> bitsused));
				value &= (1 << bitsused) - 1;
			}
		}
		// Unpadded input that leaves bits fails: "QQ" leaves 4 bits and throws, while "QQ=="
		// yields one byte.
		if(bitsused > 0){
			throw new TransformationException("Incomplete input");
		}
		result.flip();
		return result;
	}

	public ByteBuffer decode(ByteBuffer[] sources) throws TransformationException{
		// Once '=' is seen, any non-'=' byte throws, even in a later buffer.
		ByteBuffer result = ByteBuffer.allocate(measureDecodedSize(sources));
		int bitsused = 0;
		int value = 0;
		byte b = 0;
		boolean expectpad = false;
		for(ByteBuffer input: sources){
			while(input.hasRemaining()){
				b = input.get();
				if(b == '='){
					bitsused = 0;
					expectpad = true;
					continue;
				}
				if(expectpad){
					throw new TransformationException(String.valueOf((char)b));
				}
				value <<= 6;
				value |= getValue(b);
				bitsused += 6;
				if(bitsused >= 8){
					bitsused -= 8;
					result.put((byte)(value >> bitsused));
					value &= (1 << bitsused) - 1;
				}
			}
		}
		if(bitsused > 0){
			throw new TransformationException("Incomplete input");
		}
		result.flip();
		return result;
	}
	/**
	Converts b to an integer in the range 0..63.
	@param b input value to decode.
	@return integer in the range 0..63.
	@throws TransformationException if b is not part of the base64 (decoded) alphabet ({@linkplain #_alphabet}).
	*/
	private int getValue(byte b) throws TransformationException{
		// Letters and digits decode directly. Only the characters for values 62 and 63 are looked
		// up in this instance's alphabet, so each alphabet rejects the other's two extra
		// characters.
		char c=(char)b;
		if('A' <= c && c <= 'Z'){
			return c - 'A';
		}
		if('a' <= c && c <= 'z'){
			return 26 + c - 'a';
		}
		if('0' <= c && c <= '9'){
			return 52 + c - '0';
		}
		int found=ByteArrayUtils.findChar(b, _alphabet, 62, 2);
		if(found<0){
			throw new TransformationException(String.valueOf(c));
		}
		return found;
	}

	/**
	@return Transform which encodes data with this alphabet.
	*/
	public InvertableTransform getEncodingTransform(){
		return new Encoder();
	}
	/**
	@return Transform which decodes data encoded with this alphabet.
	*/
	public InvertableTransform getDecodingTransform(){
		return new Decoder();
	}

	private static int measureEncodedSize(ByteBuffer[] input){
		return measureBase64EncodedSize(BufferUtils.measureRemainingSize(input));
	}
	/**Size of the encoded output, including padding, for src_size bytes of input.
	 */
	public static int measureBase64EncodedSize(int src_size){
		// ceil(n/3)*4: 0→0, 1→4, 3→4, 4→8.
		int enc_size = src_size / 3;
		if(src_size % 3 != 0){
			enc_size++;
		}
		return (enc_size * 4);
	}

	private static int measureDecodedSize(int src_size){
		// Multiplies before dividing: 4→3 and 6→4. This overestimates padded input.
		return (src_size * 3/4);
	}

	private static int measureDecodedSize(ByteBuffer[] input){
		return measureDecodedSize(BufferUtils.measureRemainingSize(input));
	}
	/**
	@return localized name of this encoding.
	 */
	public String getName(){
		return TextFactory.getText(_name);
	}
	@Override
	public boolean equals(Object obj){
		if(obj==this)return true;
		if(!(obj instanceof ConversionOfBaseEncoder))return false;
		ConversionOfBaseEncoder that=(ConversionOfBaseEncoder)obj;
		// Equality is by alphabet only. The name is ignored.
		return Arrays.equals(this._alphabet, that._alphabet);
	}
	@Override
	public int hashCode(){
		return this.getClass().getName().hashCode()^Arrays.hashCode(_alphabet);
	}
	final String _name;
	/**
	 * Inner class: each instance holds its enclosing converter, which is serialized with it.
	 */
	class Encoder implements InvertableTransform, ArbitraryDataTransform, Serializable{
		@Override
		public ByteBuffer transform(ByteBuffer[] source) {
			return getConverter().encode(source);
		}

		@Override
		public ByteBuffer transform(ByteBuffer source) {
			return getConverter().encode(source);
		}

		@Override
		public Transform invert() {
			// A new Decoder on each call, but Decoders compare equal by converter.
			return getConverter().getDecodingTransform();
		}

		@Override
		public String getName() {
			return TextFactory.getText("X_Encoder", new Object[]{getConverter().getName()});
		}
		private ConversionOfBaseEncoder getConverter(){
			return ConversionOfBaseEncoder.this;
		}
		@Override
		public boolean equals(Object obj){
			if(obj==this)return true;
			if(!(obj instanceof Encoder))return false;
			Encoder that=(Encoder)obj;
			return this.getConverter().equals(that.getConverter());
		}
		@Override
		public int hashCode(){
			return this.getClass().getName().hashCode()^ConversionOfBaseEncoder.this.hashCode();
		}
		private static final long serialVersionUID = -234459845814340742L;
	}
	class Decoder implements InvertableTransform, Serializable{
		@Override
		public ByteBuffer transform(ByteBuffer[] source) throws TransformationException {
			return getConverter().decode(source);
		}

		@Override
		public ByteBuffer transform(ByteBuffer source) throws TransformationException {
			return getConverter().decode(source);
		}

		@Override
		public Transform invert() {
			return getConverter().getEncodingTransform();
		}

		@Override
		public String getName() {
			return TextFactory.getText("X_Decoder", new Object[]{getConverter().getName()});
		}
		private ConversionOfBaseEncoder getConverter(){
			return ConversionOfBaseEncoder.this;
		}
		@Override
		public boolean equals(Object obj){
			if(obj==this)return true;
			if(!(obj instanceof Decoder))return false;
			Decoder that=(Decoder)obj;
			return this.getConverter().equals(that.getConverter());
		}
		@Override
		public int hashCode(){
			return this.getClass().getName().hashCode()^ConversionOfBaseEncoder.this.hashCode();
		}
		private static final long serialVersionUID = 2558625383354062614L;
	}
	private final byte[] _alphabet;

	private static final byte PAD;
	private static final int BITS_PER_ENCODED_CHARACTER=6;//log2(_alphabet.length)
	/**
	Standard alphabet, using '+' and '/' for values 62 and 63.
*/
public static final ConversionOfBaseEncoder BASE64;
/**
	URL safe alphabet, using '-' and '_' for values 62 and 63.
*/
public static final ConversionOfBaseEncoder BASE64URL;
	private static final long serialVersionUID = 3053838326587530945L;
	static{
		PAD=(byte)'=';
		// The names are TextFactory keys used by getName.
		BASE64 = new ConversionOfBaseEncoder("Base64", '+', '/');
		BASE64URL = new ConversionOfBaseEncoder("Base64URL", '-', '_');
	}
}
