package com.dalvinia.net.encoding;

import com.aldelix.util.Debug;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Decodes character entity references ("&amp;amp;", "&amp;#65;", "&amp;#x41;") using an
 * {@link EntityTable}, and hands the decoded text on to a sub-decoder. A reference that is not
 * terminated by ';' or that the table does not know is passed on unchanged.
 */
public final class EntityDecoder implements IVariableDecoder, IChainedDecoder, Serializable {

	public EntityDecoder(EntityTable table, IMultiPassVariableDecoder sub_decoder) {
		if (table == null)
			throw new NullPointerException("table");
		if (sub_decoder == null)
			throw new NullPointerException("sub_decoder");
		_table = table;
		_sub_decoder = sub_decoder;
	}

	/**
	 * @return an HTML entity decoder that copies the decoded text unchanged, or null when the
	 *         HTML entity table can not be loaded.
	 */
	public static EntityDecoder getHTMLEntityDecoder() {
		try {
			return new EntityDecoder(EntityTable.getHtmlEntityTable(), NULL_DECODER);
		} catch (IOException e) {
			Debug.log.out("EntityDecoder.getHTMLEntityDecoder() - the HTML entity table is not available", e);
			return null;
		}
	}

	/**
	 * @return a decoder that decodes HTML entities first and then applies the given decoder.
	 * @throws IOException when the HTML entity table can not be loaded.
	 */
	public static IVariableDecoder getHtmlEntityDecoder(IVariableDecoder then) throws IOException {
		EntityTable table = EntityTable.getHtmlEntityTable();
		if (then instanceof IMultiPassVariableDecoder)
			return new EntityDecoder(table, (IMultiPassVariableDecoder) then);
		return new MultiStageBufferedVariableDecoder(new EntityDecoder(table, NULL_DECODER), then);
	}

	/**
	 * @return a decoder that decodes HTML entities and then applies the given decoder; only the
	 *         given decoder when the HTML entity table can not be loaded.
	 */
	public static IVariableDecoder suggestDecoder(IVariableDecoder then) {
		try {
			return getHtmlEntityDecoder(then);
		} catch (IOException e) {
			Debug.log.out("EntityDecoder.suggestDecoder() - the HTML entity table is not available", e);
			return then;
		}
	}

	/**
	 * Decode the HTML entities of the joined buffers (their remaining bytes are consumed).
	 * @return the decoded bytes; the joined input when the entity table can not be loaded.
	 */
	public static ByteBuffer transform(ByteBuffer[] encoded) {
		ByteArrayBuffer input = new ByteArrayBuffer();
		for (ByteBuffer part : encoded) {
			while (part.hasRemaining())
				input.addByte(part.get());
		}
		EntityDecoder decoder = getHTMLEntityDecoder();
		if (decoder == null)
			return ByteBuffer.wrap(input.peekByteArray(), 0, input.getDataLength());
		return ByteBuffer.wrap(decoder.capture(input.peekByteArray(), 0, input.getDataLength()));
	}

	public byte[] capture(byte[] content, int offset, int length) {
		final int end = offset + length;
		ByteArrayBuffer result = new ByteArrayBuffer(length);
		int start = offset;
		int amp = indexOf(content, (byte) '&', offset, end);
		while (amp >= 0) {
			int limit = Math.min(end, amp + 2 + _table._max_entity_name_length);
			int semi = indexOf(content, (byte) ';', amp + 1, limit);
			if (semi > amp + 1) {
				_sub_decoder.capturePart(content, start, amp - start, result);
				if (_table.replaceEntity(content, amp + 1, semi - amp - 1, result, _sub_decoder)) {
					start = semi + 1;
				} else {
					_sub_decoder.capturePart(content, amp, 1, result);
					start = amp + 1;
				}
			}
			amp = indexOf(content, (byte) '&', Math.max(amp + 1, start), end);
		}
		_sub_decoder.capturePart(content, start, end - start, result);
		_sub_decoder.completeCapture(result);
		return result.getByteArrayCopy();
	}

	public CharSequence toDecodedForm(CharBuffer content) {
		final String text = content.toString();
		StringBuilder result = new StringBuilder(text.length());
		int start = 0;
		int amp = text.indexOf('&');
		while (amp >= 0) {
			int limit = Math.min(text.length(), amp + 2 + _table._max_entity_name_length);
			int semi = text.indexOf(';', amp + 1);
			if (semi > amp + 1 && semi < limit) {
				_sub_decoder.capturePart(text.subSequence(start, amp), result);
				if (_table.replaceEntity(CharBuffer.wrap(text, amp + 1, semi), result, _sub_decoder)) {
					start = semi + 1;
				} else {
					_sub_decoder.capturePart('&', result);
					start = amp + 1;
				}
			}
			amp = text.indexOf('&', Math.max(amp + 1, start));
		}
		_sub_decoder.capturePart(text.subSequence(start, text.length()), result);
		_sub_decoder.completeCapture(result);
		content.position(content.limit());
		return result;
	}

	private static int indexOf(byte[] content, byte b, int from, int to) {
		for (int i = from; i < to; i++) {
			if (content[i] == b)
				return i;
		}
		return -1;
	}

	public IMultiPassVariableDecoder getSubDecoder() {
		return _sub_decoder;
	}

	public EntityDecoder replaceSubDecoder(IMultiPassVariableDecoder decoder) {
		if (decoder.equals(_sub_decoder))
			return this;
		return new EntityDecoder(_table, decoder);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof EntityDecoder))
			return false;
		EntityDecoder that = (EntityDecoder) obj;
		return _table.equals(that._table) && _sub_decoder.equals(that._sub_decoder);
	}

	@Override
	public int hashCode() {
		return _table.hashCode() ^ _sub_decoder.hashCode() ^ 0x2E4D1C0B;
	}

	private final EntityTable _table;
	private final IMultiPassVariableDecoder _sub_decoder;

	private static final long serialVersionUID = 1L;
}
