package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.ContentUrlPartialPathExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.Arrays;

/**
 * Assignment whose value is read from part of a URL path in the response content, after the
 * given prefix bytes.
 */
class UrlPathVariableContentAssignment extends SingleExtractorAssignment {

	private final byte[] _prefix;

	public UrlPathVariableContentAssignment(AssignmentSource source, byte[] prefix)
	{
		super(source);
		_prefix = prefix;
	}

	@Override
	protected HttpExtractor createExtractor(String varname) {
		return new ContentUrlPartialPathExtractor(_prefix, varname);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		return Arrays.equals(_prefix, ((UrlPathVariableContentAssignment) obj)._prefix);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ Arrays.hashCode(_prefix);
	}
}
