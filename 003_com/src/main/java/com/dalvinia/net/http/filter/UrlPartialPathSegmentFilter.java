/*
 * Narrows the target of UrlPathSegmentFilter to a sub-range inside one path segment, so only that
 * part of the segment is replaced by the variable's value. The sub-range start is measured from
 * the segment's start, and its length takes the place of the segment length.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

public class UrlPartialPathSegmentFilter
	extends
		UrlPathSegmentFilter
{
	public UrlPartialPathSegmentFilter(
		int path_segment,
		String variable_name,
		int sub_segment_start,
		int sub_segment_length,
		int priority
		)
	{
		super(path_segment, variable_name, priority);
		_sub_segment_start = sub_segment_start;
		_sub_segment_length = sub_segment_length;
	}
	
	public FilterTarget mapFilter(
		HttpMessage message
		)
	{
		FilterTarget target_filter = super.mapFilter(message);
		// E.g. a segment at offset 5 of length 8, with start 2 and length 3, gives offset 7 and
		// length 3; start plus length should stay within the segment, as nothing here clips it.
		target_filter._offset += _sub_segment_start;
		target_filter._length = _sub_segment_length;
		return(target_filter);
	}
	
	public CharSequence getDescription()
	{
		// The description gives the segment index, the sub-range start and length, and the
		// suggested source.
		CharSequence description = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
		return(
			TextFactory.getText(
				"UrlPartialPathSegment.description",
				Integer.valueOf(getPathSegment()),
				Integer.valueOf(_sub_segment_start),
				Integer.valueOf(_sub_segment_length),
				description
				)
			);
	}
	
	public int getSegmentStartOffset()
			{ return(_sub_segment_start); }
	
	public int getSegmentLength()
		{ return(_sub_segment_length); }
	
	// these are invariant over the life of the filter
	protected final int _sub_segment_start;
	protected final int _sub_segment_length;
	
	// standard serial
	static final long serialVersionUID = 4900694774274949951L;
}
