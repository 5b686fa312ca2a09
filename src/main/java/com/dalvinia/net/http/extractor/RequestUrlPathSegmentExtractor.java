package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Stores one path segment of the request URL in a user variable. It reads only the request, never
 * response content.
 */
public class RequestUrlPathSegmentExtractor extends BaseExtractor implements Serializable
{

	public RequestUrlPathSegmentExtractor(int segment, String variable_name)
	{
		_segment = segment;
		_var_name = variable_name;
	}



   public boolean requiresContent()
   {
      return false;
   }



	public String getVariableName()
	{
		return _var_name;
	}

	/**
	 * @param var_name the var_name to set
	 */
	public void setVariableName(String var_name)
	{
		_var_name = var_name;
	}

	/**
	 * @return the segment
	 */
	public int getPathSegmentIndex()
	{
		return _segment;
	}

	/**
	 * @param segment the segment to set This can be negative, in which case indexing will be relative to the last path segment.
	 * In other words, 0 is the first, 1 is the second, etc.
	 *
	 * Note that to get the LAST path segment (which may or may not be the final portion of the request), and
	 * treat it as a variable, simply specify the index as -1.  Also note that the existence of a final forward slash
	 * means that there will be a final empty path segment.
	 */
	public void setPathSegmentIndex(int segment)
	{
		_segment = segment;
	}

	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
	{
		// A missing request, request line or URL, or a URL without path segments, leaves the
		// variable unset and throws nothing.
		if (request == null)
		{
			return;
		}

		RequestLine request_line = request.getRequestLine();
		if (request_line == null)
		{
			return;
		}

		HttpUrl request_url = request_line.getUrl();
		if (request_url == null)
		{
			return;
		}

		int numSegments = request_url.getNumberPathSegments();
		if (numSegments == 0)
		{
			return;
		}

		int segment_index = _segment;
		// Negative indexes count from the end: with 4 segments, -1 becomes 3 (the last) and -4
		// becomes 0.
		if (segment_index < 0)
		{
			// Negative indexes count back from the end.
			segment_index = numSegments + segment_index;
		}

		// Indexes that stay out of range after adjustment skip the capture silently. With 4
		// segments that means 4 or above, or -5 or below.
		if ((segment_index < 0) || (segment_index >= numSegments))
			return;

		// Copy the segment bytes out of the raw request line.
		byte [] segment_data = ByteArrayUtils.copy(
				request_line.peekBytes(),
				request_url.getPathSegmentStart(segment_index),
				request_url.getPathSegmentLength(segment_index));
		user.setUrlSegment(_var_name, segment_data);

	}

	public CharSequence getDescription()
	{
		String seg_desc = _segment < 0 ? "from_end" : "from_beginning";
		// The text key is picked by the sign of the index, before the placeholder is filled.
		seg_desc = TextFactory.getText("RequestUrlPathSegmentExtractor." + seg_desc, new Object [] {seg_desc});
		// The position is shown counting from 1, so index 2 is displayed as 3 and index -1 as 1
		// from the end.
		return TextFactory.getText(
				"RequestUrlPathSegmentExtractor.description",
				new Object [] {"request URL", Integer.valueOf(_segment < 0 ? -_segment : _segment + 1), seg_desc, _var_name});
	}

	/**
	 * There are no DataSource references to replace, so the same instance is returned and not a
	 * copy.
	 */
	public Actor replaceReferences(DataSourceReplacementContext references)
	{
		// There is nothing monitored - the request URL is historical.
		return this;
	}

	//-------------------------SERIALIZABLE OBJECTS
	private String _var_name = null;
	// This can be negative to indicate extraction from the end.
	private int _segment;
	//-------------------------END SERIALIZABLE OBJECTS


	static final long serialVersionUID = 8472651893274651829L;
}
