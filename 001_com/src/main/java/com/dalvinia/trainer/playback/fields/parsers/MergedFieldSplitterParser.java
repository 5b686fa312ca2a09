/*
 * Presents a set of pattern splitters as one string parser whose children never overlap. parse has
 * every splitter add its matches to one shared list through gatherChildren. It then sorts that
 * list with ParseResultComparator and drops each child that overlaps the last child it kept. The
 * result is a list field over the whole value. shouldParse needs every splitter to accept the
 * field, and the identity joins the identities of all wrapped splitters.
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

/////////////////////////////////////////////////////////////////////////////
/**
 * This parser wraps <b>many</b> similar field splitters, attempting to make
 * them feel like a single parser so that the parsed result does not contain
 * overlapping fields.
 */
class MergedFieldSplitterParser implements StringParser
  {

  public MergedFieldSplitterParser(Set<PatternizedParser> splitters)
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
    StringBuilder merged_id = new StringBuilder("MergedFieldSplitter(");
    // The flag puts "&" between identities but not before the first one. Splitters A and B give
    // "MergedFieldSplitter(A&B)", and an empty set gives "MergedFieldSplitter()". The order
    // follows the set's iteration order.
    boolean concat = false;
    for (Parser p : _splitters)
      {
      if (concat)
        merged_id.append("&");
      concat = true;
      merged_id.append(p.getIdentity().getValue());
      }
    merged_id.append(")");
    return new FieldFacadeRelativeUID(merged_id.toString());
    }

  @Override
  public boolean shouldParse(StringFieldFacade field)
    {
    // One refusal rejects the field; an empty set accepts every field.
    for (PatternizedParser pp : _splitters)
      {
      if (!pp.shouldParse(field))
        return false;
      }
    return true;
    }

  @Override
  public ParsedStringFieldData parse(StringValueFieldData host)
          throws ParsingException
    {
    String fieldvalue = host.getValue();

    List<ParsedStringFieldData> children = new ArrayList<ParsedStringFieldData>();

    for (PatternizedParser pp : _splitters)
      {
      pp.gatherChildren(fieldvalue, children);
      }

    // Sorting must come first, because removeConflicts only compares each child with the last one
    // kept. The comparator order therefore decides which of two overlapping children survives.
    Collections.sort(children, ParseResultComparator.INSTANCE);

    removeConflicts(children);

    // Offset 0: the list covers the host value from its start.
    return new ParsedListStringFieldData<>(fieldvalue, 0, children);
    }

  /**
   * Filters in place through the iterator. Each child is tested against the last child kept, not
   * the last one seen. With [0,5) kept, [3,1) is removed, and the next child is still tested
   * against [0,5).
   */
  private static void removeConflicts(List<? extends ParsedFieldData> children)
    {
    ParsedFieldData last_child = null;
    for (Iterator<? extends ParsedFieldData> it = children.iterator(); it.hasNext();)
      {
      ParsedFieldData nextchild = it.next();
      if ((last_child != null)
          && Coordinates1D.doRangesOverlap(last_child.getSourceOffset(), last_child.getSourceLength(),
                  nextchild.getSourceOffset(), nextchild.getSourceLength()))
        it.remove();
      else
        last_child = nextchild;
      }
    }

  @Override
  public ParserConfiguration getConfiguration()
    {
    return null;
    }

  private final Set<PatternizedParser> _splitters;
  }
