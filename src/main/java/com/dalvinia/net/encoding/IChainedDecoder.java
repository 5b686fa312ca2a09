package com.dalvinia.net.encoding;

/**
 * A decoder that hands its decoded output on to a sub-decoder.
 */
public interface IChainedDecoder extends IVariableDecoder {

	/** @return the decoder the output is handed on to. */
	IMultiPassVariableDecoder getSubDecoder();

	/** @return a decoder like this one that hands its output on to the given decoder. */
	IVariableDecoder replaceSubDecoder(IMultiPassVariableDecoder decoder);
}
