/*
 * Transformation that URL-encodes a field's bytes with the given encoder. Its equality adds the
 * encoder to the base class's check of class and field, and ParamID caches one instance per id.
 */
package com.aldelix.param;

import com.aldelix.util.URLEncoder;

class UrlEncodeTransformation extends ValueTransformation {

	public UrlEncodeTransformation(String field, URLEncoder encoder) {
		super(field);
		if(encoder == null) throw new NullPointerException("encoder");
		_encoder = encoder;
	}

	public byte[] transform(byte[] source) {
		return _encoder.toEncodedForm(source);
	}
	
	public boolean equals(Object obj) {
		return super.equals(obj) && _encoder.equals(((UrlEncodeTransformation)obj)._encoder);
	}
	
	public int hashCode() {
		return super.hashCode()^_encoder.hashCode();
	}
	
	final URLEncoder _encoder;
}
