package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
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
 * Extracts the specified path segment from a Location: header.  For example
 * 	https://host.example/a/b/c.html
 * 		# extracts the first segment - "a"
 * 		_segment=0
 * 
 * 		# extracts the second segment - "b"
 * 		_segment=1
 * 
 *      # extracts the last segment - "c.html"
 *      _segment=-1
 * 
 */
public class RedirectPathSegmentExtractor extends BaseExtractor
	implements Serializable
{
	static final long serialVersionUID = -1801268851382865409L;

	/**
	 * Constructor.
	 *
	 * @param segment
	 * @param var_name
	 */
	public RedirectPathSegmentExtractor(int segment, String var_name)
	{
		// A segment of 0 or more counts from the start of the path, starting at 0. A negative
		// segment counts back from the end, with -1 being the last.
		this._segment  = segment;
		this._var_name = var_name;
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
	 * @return the m_segment
	 */
	public int getPathSegmentIndex()
	{
		return this._segment;
	}
	/**
	 * @param m_segment the m_segment to set
	 */
	public void setPathSegmentIndex(int m_segment)
	{
		this._segment = m_segment;
	}
	/**
	 * Unlike the other redirect extractors, this never throws when no Location header exists; the
	 * variable is simply not set. Every Location header is handled, so with several, the last
	 * one's segment is the value left in the variable.
	 */
	@Override
	public void extractData(HttpRequest req, HttpResponse res, UserState us,
			DataSourceAssembler sda)
	{
		HeaderSet headers = res.getHeaders();
		int index = headers.getNumberHeaders();
		for (int i=0; i<index; ++i){
			if (headers.getHeaderType(i)==HeaderID.LOCATION)
			{
				// The URL is parsed in place over the peekBytes buffer. Its segment offsets are
				// then used directly against that same buffer.
				HttpUrl url = new HttpUrl(
						headers.peekBytes(),
						headers.getHeaderValueStart(i),
						headers.getHeaderValueLength(i));
				int pos = this._segment;
				// negative indexes count from the end of the path
				if( pos < 0 ){
					// For /a/b/c.html there are 3 segments, so -1 becomes 2 ("c.html") and -3
					// becomes 0 ("a").
					pos += url.getNumberPathSegments();
				}
				byte[] barr = headers.peekBytes();
				int posSegment = url.getPathSegmentStart(pos);
				int lenSegment = url.getPathSegmentLength(pos);
				barr = ByteArrayUtils.copy(barr, posSegment, lenSegment);
				us.setUrlSegment(this._var_name, barr);
			}
		}
	}

	@Override
	public CharSequence getDescription()
	{
		String lastFirst = "from_beginning";
		if( this._segment < 0 )
		{
			lastFirst = "from_end";
		}
		lastFirst = TextFactory.getText("RedirectPathSegementExtractor." + lastFirst);
		return TextFactory.getText("RedirectPathSegementExtractor.description", 
				HeaderID.LOCATION,
				Integer.valueOf(this._segment < 0 ? Math.abs(this._segment) : this._segment+1),
				lastFirst,
				this._var_name);
	}




	private String _var_name = null;
	private int _segment;
}
