/*
 * Chains decoders so that each one decodes the output of the one before it, both for bytes and for
 * chars. The constructor demands at least one decoder and no nulls, so stage zero always exists
 * for the loops to start from. Equality compares the sequences position by position, so order
 * matters.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.ArrayUtils;

import java.io.Serializable;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MultiStageBufferedVariableDecoder implements IVariableDecoder, Serializable {
	public MultiStageBufferedVariableDecoder(final IVariableDecoder... decoders) {
		if(decoders.length < 1 )
			throw new IllegalArgumentException("Minimum 1 decoder required");
		final int nidx = ArrayUtils.indexOf(decoders, null);
		if(nidx >= 0)
			throw new IllegalArgumentException("Null decoder at index "+nidx);
		_decoder_sequence = decoders;
	}

	/**
	 * Only the first stage sees the caller's offset and length; each later stage gets the whole
	 * previous result from 0.
	 */
	public byte[] capture(byte[] content, int offset, int length) {
		byte [] intermediate = _decoder_sequence[0].capture(content, offset, length);
		for(int i = 1; i<_decoder_sequence.length; i++)
			intermediate = _decoder_sequence[i].capture(intermediate, 0,intermediate.length);
		return intermediate;
	}

	public CharSequence toDecodedForm(CharBuffer content) {
		CharSequence intermediate = _decoder_sequence[0].toDecodedForm(content);
		for(int i = 1; i<_decoder_sequence.length; i++)
			intermediate = _decoder_sequence[i].toDecodedForm(CharBuffer.wrap(intermediate));
		return intermediate;
	}
	/**
	 * A read-only view of the stages in order; combineDecoders copies it to append a stage.
	 */
	public List<IVariableDecoder> getDecoders() {
		return Collections.unmodifiableList(Arrays.asList(_decoder_sequence));
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(!(obj instanceof MultiStageBufferedVariableDecoder))
			return false;
		MultiStageBufferedVariableDecoder that = (MultiStageBufferedVariableDecoder)obj;
		return Arrays.equals(_decoder_sequence, that._decoder_sequence);
	}
	@Override
	public int hashCode() {
		return Arrays.hashCode(_decoder_sequence)^getClass().getName().hashCode();
	}

	private final IVariableDecoder [] _decoder_sequence;
	private static final long serialVersionUID = -6861587767176776674L;
}
