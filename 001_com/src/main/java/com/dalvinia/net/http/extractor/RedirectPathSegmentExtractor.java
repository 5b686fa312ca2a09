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
 * Grab data from the path segment of the Location redirect header
 */
public class RedirectPathSegmentExtractor extends BaseExtractor implements Serializable {
	/**
	 * A negative segment counts back from the end of the path, so -1 is the last segment.
	 */
	public RedirectPathSegmentExtractor(int segment,String variable_name) {
		_segment = segment;
		_var_name = variable_name;
	}
	
	/**
	 * Only the response headers are read, never the body.
	 */
	public boolean requiresContent() { return false; }
	public String getVariableName() { return _var_name; }
	public void setVariableName(String var_name) { _var_name = var_name; }
	
	public int getPathSegmentIndex() { return _segment; }
	public void setPathSegmentIndex(int segment) { _segment = segment; }

	// url segment #'s may also be counted from the END. example URL with 4 segments...
	// SEGMENT /folder/folder/folder/page.end
	// INDEX       0      1      2     3
	// a negative index counts from the end: -1=page.end  (index 3)

	
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) {
		HeaderSet headers = response.getHeaders();

		// find location header
		int num_headers = headers.getNumberHeaders();
		// Every Location header is handled, so with several the last one wins. With none, the
		// variable is left unchanged and no error is raised.
		for (int i=0; i<num_headers; i++) {
			if (headers.getHeaderType(i) == HeaderID.LOCATION) {
				// create url from location
				HttpUrl url = new HttpUrl(headers.peekBytes(),headers.getHeaderValueStart(i),headers.getHeaderValueLength(i));
				// assign folder as variable
				
				// convert index -1 to last segment
				int segment_index = _segment;
				if (segment_index<0) {
					// Converts a negative index to a forward one. With 4 segments, -1 becomes 4 +
					// (-1) = 3.
					segment_index = url.getNumberPathSegments() + segment_index;
				}
				
				// The url was built over headers.peekBytes(), so its segment offsets index that
				// same array.
				byte[] segment_data = ByteArrayUtils.copy(headers.peekBytes(), url.getPathSegmentStart(segment_index), url.getPathSegmentLength(segment_index));
				user.setUrlSegment(_var_name,segment_data);
							
			} // end location
		} // end headers
	}

	public CharSequence getDescription() {
		String seg_desc;
		if (_segment < 0)
			seg_desc = "from_end";
		else
			seg_desc = "from_beginning";
		
		seg_desc = TextFactory.getText("RedirectPathSegementExtractor." + seg_desc);
		
		// For a forward index the shown number is 1-based, so segment 0 is described as 1.
		return TextFactory.getText("RedirectPathSegementExtractor.description",new Object[]{HeaderID.LOCATION,Integer.valueOf(_segment < 0 ? -_segment : _segment+1),seg_desc,_var_name});
	}

	/**
	 * There are no data-source references to rewrite, so the same instance is returned.
	 */
	public Actor replaceReferences(DataSourceReplacementContext references) {
		return this;
	}

	private String _var_name = null;
	private int _segment;
	
	static final long serialVersionUID = -1801268851382865409L;

} // end extractor
