package com.dalvinia.net.http.extractor;

import com.dalvinia.net.encoding.IVariableDecoder;

/**
 * An extractor that decodes what it extracts before storing it.
 */
public interface DecodingExtractor extends HttpExtractor {

	/** @return the decoder applied to extracted values. */
	IVariableDecoder getDecoder();
}
