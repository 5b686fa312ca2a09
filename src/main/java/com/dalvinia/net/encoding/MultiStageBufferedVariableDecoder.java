package com.dalvinia.net.encoding;

import com.aldelix.util.ArrayUtils;

import java.io.Serializable;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs an input stream through a series of decoders. This implementation is
 * useful when encodings must be "undone" BEFORE they are analyzed. This
 * implementation conforms to the restrictions on {@link IVariableDecoder}s, and
 * so has the same general limitations on matching and replacement behavior.
 * 
 */
@SuppressWarnings("serial")
public class MultiStageBufferedVariableDecoder implements IVariableDecoder, Serializable
{
	/**
	 * Constructs a new decoder with the specified decoders. These decoders
	 * will be called in the order in which they appear in the array (i.e. index
	 * 0 on first, index 1 second, etc.)
	 * 
	 * @param decoders The sequence of decoders used for each subsequent
	 *            decoding invocation. This parameter must be an array with 1 or
	 *            more elements and must not contain any null values. The array
	 *            itself is not kept as a field; the references are copied so
	 *            that subsequent modification of the <i>decoders</i> array has
	 *            no effect on the behavior of this object.
	 * @throws IllegalArgumentException if the array has less than one element
	 *             or if any of the array's values are <b>null</b>
	 */
	public MultiStageBufferedVariableDecoder(IVariableDecoder... decoders)
	{
		if (decoders.length < 1)
			throw new IllegalArgumentException("Minimum 1 decoder required");

		int nullIndex = ArrayUtils.indexOf(decoders, null);
		if (nullIndex >= 0)
			throw new IllegalArgumentException("Null decoder at index " + nullIndex);
		// Copied, so later changes to the caller's array do not alter this decoder.
		_decoder_sequence = decoders.clone();
	}

	public byte[] capture(byte[] buffer, int offset, int length)
	{
		// Each stage decodes the whole output of the previous stage, starting at index 0.
		byte[] intermediate = _decoder_sequence[0].capture(buffer, offset, length);
		for (int i = 1; i < _decoder_sequence.length; ++i)
			intermediate = _decoder_sequence[i].capture(intermediate, 0, intermediate.length);

		return intermediate;
	}

	public CharSequence toDecodedForm(CharBuffer content)
	{
		CharSequence intermediate = _decoder_sequence[0].toDecodedForm(content);
		for (int i = 1; i < _decoder_sequence.length; ++i)
			intermediate = _decoder_sequence[i].toDecodedForm(CharBuffer.wrap(intermediate));

		return intermediate;
	}

	/**
	 * Gets the sequence of sub-decoders used by this object
	 * @return a collection containing the decoder objects, in order
	 */
	public List<IVariableDecoder> getDecoders()
	{
		// A read-only view over the internal array; callers cannot change the sequence through it.
		return Collections.unmodifiableList(Arrays.asList(_decoder_sequence));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof MultiStageBufferedVariableDecoder))
			return false;
		MultiStageBufferedVariableDecoder that = (MultiStageBufferedVariableDecoder) obj;

		// Order matters: decoders [A, B] are not equal to [B, A].
		return Arrays.equals(_decoder_sequence, that._decoder_sequence);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(_decoder_sequence) ^ getClass().getName().hashCode();
	}

	/**
	 * The list of decoders that are invoked in sequence for each method.
	 */
	private final IVariableDecoder[] _decoder_sequence;

	// Regardless of underlying charset, all formal Serializable objects should
	// have a declared serialVersionUID. Run the 'serialver' command to generate
	// its value.

	/**
	 * The serial version ID for this class. Any time the fields change in this
	 * type, this number must change. See the description in
	 * {@link java.io.Serializable} for policy details.
	 */
	private static final long serialVersionUID = -6861587767176776674L;
}
