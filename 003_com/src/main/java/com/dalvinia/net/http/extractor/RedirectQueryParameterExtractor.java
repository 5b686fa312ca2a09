/*
 * Finds the first Location header of a response, parses its value as a URL and stores one query
 * parameter from it in a user variable. The parameter is chosen by a zero-based index. Either its
 * value alone or the whole name=value text is stored, depending on a flag that the constructor
 * sets to value-only. The index, variable name and flag can be changed through setters.
 * getDescription and toString report these settings in readable form.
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
 * Extracts the specified query parameter from a Location: header
 * and returns it into a user variable.
 */
public class RedirectQueryParameterExtractor extends BaseExtractor
	implements Serializable
{
	private static final long serialVersionUID = -1801268851382865409L;

	/**
	 * Constructor.
	 *
	 * @param param_index
	 * @param var_name
	 */
	public RedirectQueryParameterExtractor(int param_index, String var_name)
	{
		this._param_index  = param_index;
		this._var_name = var_name;
		// A new extractor stores only the value side until setExtractValueOnly(false) is called.
		this._value_only = true;
	}
	@Override
	public boolean requiresContent()
	{
		return false;
	}
	@Override
	public Actor replaceReferences(DataSourceReplacementContext context)
	{
		return this; // no internal references to replace
	}

	/**
	 * @return the var_name
	 */
	@Override
	public String getVariableName()
	{
		return this._var_name;
	}
	/**
	 * @param var_name the var_name to set
	 */
	public void setVariableName(String var_name)
	{
		this._var_name = var_name;
	}
	/**
	 * @return the parameter_index
	 */
	public int getParameterIndex()
	{
		return this._param_index;
	}
	/**
	 * @param m_param_index the m_param_index to set
	 */
	public void setParameterIndex(int m_param_index)
	{
		this._param_index = m_param_index;
	}

	/**
	 * If true, only the value side of the parameter will be extracted
	 * If false, name=value will be extracted
	 */
	public boolean isExtractValueOnly()
	{
		return this._value_only;
	}

	public void setExtractValueOnly(boolean m_value_only)
	{
		this._value_only = m_value_only;
	}
	@Override
	public void extractData(HttpRequest req, HttpResponse res, UserState us,
			DataSourceAssembler sda) throws ExtractorSourceNotFoundException
	{
		// only the first Location header is used
		HeaderSet headers = res.getHeaders();
		int index = headers.getNumberHeaders();
		for (int i=0; i<index; ++i){
			if (headers.getHeaderType(i)==HeaderID.LOCATION)
			{
				// The URL is parsed in place over the header byte array. The start offsets it
				// returns are therefore positions in that same array, which is why both copies
				// below read from headers.peekBytes().
				HttpUrl url = new HttpUrl(
						headers.peekBytes(),
						headers.getHeaderValueStart(i),
						headers.getHeaderValueLength(i));
				byte[] value;
				// For a query like ?a=1&b=2 with index 1, value-only mode copies "2" and full mode
				// copies "b=2".
				if (this._value_only)
					value = ByteArrayUtils.copy(
							headers.peekBytes(),
							url.getQueryParameterValueStart(this._param_index),
							url.getQueryParameterValueLength( this._param_index));
				else{
					value = ByteArrayUtils.copy(
							headers.peekBytes(),
							url.getQueryParameterStart(this._param_index),
							url.getQueryParameterLength(this._param_index));
				}
				// The extracted text and its source URL are logged only when this debug flag is
				// set.
				if (_debug_show_extraction)
				{
					Debug.log.out("RedirectQueryParameterExtractor.extractData(): "
							+ new String(value)
							+ "\n  from: "
							+ url);
				}
				// The header loop ends at this first Location header, even if later ones exist.
				us.setUrlSegment(this._var_name, value);
				return;
			}
		}
		// Thrown only when the response has no Location header at all. The message shows the raw
		// zero-based index.
		throw new ExtractorSourceNotFoundException( "Could not find Location header assigning query parameter #" + this._param_index);
	}

	@Override
	public CharSequence getDescription()
	{
		String lastFirst = "value";
		if( ! this._value_only )
		{
			lastFirst = "full";
		}
		lastFirst = TextFactory.getText("RedirectQueryParameterExtractor." + lastFirst);
		// The index is shown counted from one, so _param_index 0 is described as parameter 1.
		return TextFactory.getText("RedirectQueryParameterExtractor.description", 
				HeaderID.LOCATION,
				lastFirst,
				Integer.valueOf(this._param_index+1),
				this._var_name);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" extracting parameter #");
		// Unlike getDescription, the index here is printed as stored, counted from zero.
		sb.append(this._param_index);
		sb.append(" as ");
		if (this._value_only)
			sb.append("value");
		else
			sb.append("name value pair");
		sb.append(" into user variable ");
		sb.append(this._var_name);
		return sb.toString();
	}


	private String _var_name = null;
	private int _param_index;
	private boolean _value_only;
}
