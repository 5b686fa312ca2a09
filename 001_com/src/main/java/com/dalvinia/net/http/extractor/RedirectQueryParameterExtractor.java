/*
 * Copies one query parameter out of the URL in a response's Location header into a user variable,
 * without needing the response body. extractData walks the headers and parses the first Location
 * value as an HttpUrl over the header bytes. It then copies either the parameter's value or its
 * whole name-value pair, chosen by the value-only flag, into the user state. A response with no
 * Location header fails with ExtractorSourceNotFoundException.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Grab data from the query parameters of the Location redirect header
 */
public class RedirectQueryParameterExtractor extends BaseExtractor implements Serializable {
	public RedirectQueryParameterExtractor(int param_index,String variable_name) {
		_param_index = param_index;
		_var_name = variable_name;
		// New extractors copy only the value; the full name-value pair must be requested through
		// setExtractValueOnly(false).
		_value_only = true;
	}
	
	public boolean requiresContent() { return false; }
	public String getVariableName() { return _var_name; }
	public void setVariableName(String var_name) { _var_name = var_name; }
	
	public int getParameterIndex() { return _param_index; }
	public void setParameterIndex(int param_index) { _param_index = param_index; }
	
	public boolean isExtractValueOnly() { return _value_only; }
	public void setExtractValueOnly(boolean value_only) { _value_only = value_only; }

	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException {
		HeaderSet headers = response.getHeaders();

		// find location header
		int num_headers = headers.getNumberHeaders();
		for (int i=0; i<num_headers; i++) {
			// Only the first Location header is used, because the return below ends the scan and
			// any later ones are ignored.
			if (headers.getHeaderType(i) == HeaderID.LOCATION) {
				// create url from location
				HttpUrl url = new HttpUrl(headers.peekBytes(),headers.getHeaderValueStart(i),headers.getHeaderValueLength(i));
				// assign parameter as variable
				byte[] param_data;
				// The url was parsed over this same byte array, so its query offsets index
				// straight into headers.peekBytes() for both kinds of copy.
				if (_value_only) {
					// value only
					param_data = ByteArrayUtils.copy(headers.peekBytes(), url.getQueryParameterValueStart(_param_index), url.getQueryParameterValueLength(_param_index));
				} else {
					// full name value pair
					param_data = ByteArrayUtils.copy(headers.peekBytes(), url.getQueryParameterStart(_param_index), url.getQueryParameterLength(_param_index));
				}
				
				if (_debug_show_extraction) { 
					Debug.log.out("RedirectQueryParameterExtractor.extractData(): " +  new String(param_data) + "\n  from: " + url);
				}

				user.setUrlSegment(_var_name,param_data);
				return; // done, first header only
			} // end location
		} // end headers
		
		// Reached only when no header had type LOCATION; a Location header never falls through to
		// here.
		throw new ExtractorSourceNotFoundException("Could not find Location header assigning query parameter #" + _param_index);
	}

	public CharSequence getDescription() {
		String extract_type;
		if (_value_only) 
			extract_type = "value";
		else
			extract_type = "full";
		
		extract_type = TextFactory.getText("RedirectQueryParameterExtractor." + extract_type);
		// The parameter number is shown one-based here, so index 0 reads as parameter 1, while
		// toString prints the raw index.
		return TextFactory.getText("RedirectQueryParameterExtractor.description",new Object[]{HeaderID.LOCATION,extract_type,Integer.valueOf(_param_index+1),_var_name});
	}
	
	public String toString() {
		StringBuilder desc = new StringBuilder(super.toString());
		desc.append(" extracting parameter #");
		desc.append(_param_index);
		desc.append(" as ");
		if (_value_only) 
			desc.append("value");
		else
			desc.append("name value pair");
		
		desc.append(" into user variable "); 
		desc.append(_var_name);
		return desc.toString();
	}

	public Actor replaceReferences(DataSourceReplacementContext references) {
		// The extractor holds no data-source references, so the same instance is returned and
		// shared.
		return this;
	}

	private String _var_name = null;
	private int _param_index;
	private boolean _value_only;
	
	private static final long serialVersionUID = -1801268851382865409L;

} // end extractor
