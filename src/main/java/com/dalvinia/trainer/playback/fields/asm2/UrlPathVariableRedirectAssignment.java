/*
 * Supplies a single-extractor assignment whose extractor pulls a partial URL path out of one
 * chosen response header, located by a byte prefix. Equality and hashing add the header and the
 * prefix contents to whatever the superclass already compares.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.extractor.HeaderUrlPartialPathExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.Arrays;

class UrlPathVariableRedirectAssignment extends SingleExtractorAssignment {

	private final byte[] _prefix;
	private final HeaderID _header_id;
	
	public UrlPathVariableRedirectAssignment(AssignmentSource source,
			HeaderID  header_id,
			byte[] prefix)
	{
		super(source);
		_prefix = prefix;
		_header_id = header_id;
	}
	
    protected HttpExtractor createExtractor(String varname) {
    	return new HeaderUrlPartialPathExtractor(_header_id, _prefix, varname);
    }

    @Override
    public boolean equals(Object obj) {
    	if (this == obj) return true;
    	if (!super.equals(obj)) return false;
    	
    	if (!(obj instanceof UrlPathVariableRedirectAssignment)) return false;
    	UrlPathVariableRedirectAssignment that = (UrlPathVariableRedirectAssignment) obj;
    	// Arrays.equals compares contents, so two assignments built from separate but identical
    	// prefix arrays are equal; hashCode agrees by using Arrays.hashCode on the same array.
    	if (!Arrays.equals(_prefix, that._prefix)) return false;
    	if (!_header_id.equals(that._header_id)) return false;
    	
    	return true;
    }

    @Override
    public int hashCode() {
    	return super.hashCode() ^ _header_id.hashCode() ^ Arrays.hashCode(_prefix);
    }

}
