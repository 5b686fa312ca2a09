/*
 * Combines several pattern-based splitters into one string parser. It parses a field only when
 * every splitter agrees. It then collects the children all splitters find in the value, sorts them
 * with ParseResultComparator and drops each child whose range overlaps the last kept one. The
 * result is a list of non-overlapping pieces over the value. Its identity joins the identities of
 * its members.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParseResultComparator;
import com.dalvinia.trainer.playback.fields.ParsedFieldData;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class MergedFieldSplitterParser implements StringParser
{
	private final Set<PatternizedParser> _splitters;
	public MergedFieldSplitterParser( final Set<PatternizedParser> splitters )
	{
		_splitters = splitters;
	}
	@Override
	public String getName()
	{
		return "Merged Field Splitter";
	}
	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		//generate a unique id for the merged set of field splitters.
		final StringBuilder merged_id = new StringBuilder("MergedFieldSplitter(");
		boolean concat = false;
		for( final Parser p : _splitters )
		{
			if(concat){merged_id.append("&");}
			concat=true;
			merged_id.append( p.getIdentity().getValue() );
		}
		merged_id.append(")");
		return new FieldFacadeRelativeUID( merged_id.toString() );
	}
	@Override
	public boolean shouldParse( final StringFieldFacade field )
	{
		// An empty set accepts every field, because no splitter is there to refuse.
		for( final PatternizedParser pp : _splitters )
		{
			if( !pp.shouldParse(field) )return false;
		}
		return true;
	}
	@Override
	public ParsedStringFieldData parse( final StringValueFieldData data )throws ParsingException
	{
		final String fieldvalue = data.getValue();
		final List<ParsedStringFieldData> children = new ArrayList<ParsedStringFieldData>();
		for( final PatternizedParser pp : _splitters )
		{
			pp.gatherChildren( fieldvalue, children );
		}
		//the children are not ordered by beginning offset, so we sort them.
		Collections.sort( children, ParseResultComparator.INSTANCE );
		//remove conflicts.
		removeConflicts( children );
		return new ParsedListStringFieldData(fieldvalue,0,children);
	}
	private static void removeConflicts( final List<? extends ParsedFieldData> children )
	{
		// Greedy pass over the sorted children: a child is kept only if it does not overlap the
		// most recently kept child. With offset and length pairs (0,5), (3,4) and (6,2), the
		// second is removed because it overlaps 0..4. The third is kept because it is compared
		// only with (0,5).
		ParsedFieldData last_child = null;
		for( final Iterator<? extends ParsedFieldData> it = children.iterator(); it.hasNext(); )
		{
			final ParsedFieldData nextchild = it.next();
			if( last_child != null && Coordinates1D.doRangesOverlap(last_child.getSourceOffset(), last_child.getSourceLength(), nextchild.getSourceOffset(), nextchild.getSourceLength()) )
			{
				it.remove();
			}
			else
			{
				last_child = nextchild;
			}
		}
	}
	@Override
	public ParserConfiguration getConfiguration()
	{
		return null;
	}
}
