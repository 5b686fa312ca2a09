/*
 * Represents a constant byte value as a base source plus an ordered array of replacements, each
 * putting another data source in place of an offset/length region of the base. The fields are
 * final, and changes go through new instances. replaceRegion and wrapChildReplacements splice a
 * new array and return one of three results: a new instance, this instance when nothing changes,
 * or the bare base source when no replacements remain. write and writeRegion emit base bytes
 * between replacements and each replacement's source in array order. getSourceAt hands out a
 * replacement, this source or a SubRegion window, and the static toString renders the base text
 * with ${...} markers, cut off near 512 characters.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConstantRegionReplacerDataSource extends AbstractRegionReplacerDataSource implements IConstantRegionReplacerDataSource, LabeledDataSource
{
  private final static long serialVersionUID = -5053871570177936451L;
  /**
   * Character budget for toString output; writeBlock decodes at most this many characters minus
   * what the builder already holds before it appends an ellipsis.
   */
  private final static int TOSTRING_TRUNCATE_HINT = 512;

  private final ConstantDataSource _base_source;
  /**
   * Walked front to back by write and writeRegion, which compute base gaps as differences of
   * successive offsets, so the gaps are valid only while offsets ascend and regions do not
   * overlap.
   */
  private final Replacement[] _replacements;

  /**
   * The base is stored before validating because validateReplacement measures against
   * _base_source. The last array element is indexed directly, so at least one replacement must be
   * passed; callers that end up with none return the base source instead.
   */
  public ConstantRegionReplacerDataSource(DataSourceInitializer init, ConstantDataSource starting_value, Replacement ... replacements)
  {
    super(init);
    _base_source=starting_value;
    validateReplacements(Arrays.asList(replacements));
    _replacements = replacements;
    validateReplacement(replacements[replacements.length-1]);
  }

  /**
   * Used when splicing: keeps the same base source and takes a copy context derived from the
   * source instance.
   */
  private ConstantRegionReplacerDataSource(ConstantRegionReplacerDataSource copy_source, Replacement[] replacements)
  {
    this(DataSourceInitializer.createCopyContext(copy_source), copy_source._base_source, replacements);
  }

  private ConstantRegionReplacerDataSource(ConstantRegionReplacerDataSource copy_source, List<Replacement> replacements)
  {
    this(copy_source, replacements.toArray(new Replacement[replacements.size()]));
  }

  @Override
  public List<Replacement> getReplacements()
  {
    // The view is backed by the internal array but rejects writes, so callers cannot alter this
    // instance's replacements through it.
    return Collections.unmodifiableList(Arrays.asList(_replacements));
  }

  @Override
  public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, final DataSourceReplacementContext replacement_context)
  {
    PartitionableDataSource rr_source = replaceRegion(offset,length,replacement,replacement_context.getConflictHandler());

    // Only a genuinely different result is recorded in the context as the substitute for this
    // instance.
    if (rr_source!=this)
    {
      replacement_context.substitueReplacement(this,rr_source);
    }

    return rr_source;
  }

  @Override
  public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler conflict_handler)
  {
    // The new replacement is checked against the base bounds before any conflict search.
    Replacement new_replacement = new Replacement(replacement,offset,length);
    validateReplacement(new_replacement);

    List<Replacement> new_replacements;

    // Conflicts are the existing replacements overlapping [offset, offset+length), reported as the
    // index range from _conflict_start up to but excluding _conflict_end.
    ConflictListRegion<Replacement> conflict_list = getConflicts(offset,length);

    if (conflict_list.isEmpty())
    {
      new_replacements = DataSourceReplacementConflictHandler.just(new_replacement);
    }
    else
    {
      List<Replacement> conflict_list_actual = conflict_list.getConflicts();

      // The handler's result list takes the place of the entire conflicting index range in the
      // spliced array.
      new_replacements = conflict_handler.resolve(new_replacement,conflict_list_actual);

      if (new_replacements.equals(conflict_list_actual))
      {
        // The proposed new replacement has effectively been a no-op
        //
        return this;
      }
    }

    // When the new value matches the base bytes under the same author, the new replacement is
    // dropped; if conflicts existed, the splice still runs so the displaced conflicts disappear.
    if (!doesValueRequireReplacement(replacement,offset,length))
    {
      // Check to see if this replacement would be a no-op (i.e., would just the original source).
      //
      new_replacements.remove(new_replacement);

      if (new_replacements.isEmpty() && conflict_list.isEmpty())
      {
        return this;
      }
    }

    // Old count plus the resolved list minus the displaced conflicts; with 4 existing, conflicts
    // at indexes 1 and 2 and one resolved entry, this gives 4+1-2 = 3.
    int new_replacements_length = _replacements.length+new_replacements.size()-conflict_list.size();

    if (new_replacements_length==0)
    {
      // No replacements remain, so only the base source is left.
      //
      return _base_source;
    }

    // Splice order is the prefix before the conflict range, then the resolved entries, then the
    // suffix after it; with the numbers above, index 0 is copied, the resolved entry goes to index
    // 1, and old index 3 lands at index 2. The array is filled exactly only when _conflict_end
    // minus _conflict_start equals conflict_list.size(), including the empty case where both mark
    // the insertion point.
    Replacement[] propose_replacements = new Replacement[new_replacements_length];
    int copy_offset = conflict_list._conflict_start;
    System.arraycopy(_replacements,0,propose_replacements,0,copy_offset);
    int propose_offset = copy_offset;

    for (Replacement new_replacement_actual : new_replacements)
    {
      propose_replacements[propose_offset++] = new_replacement_actual;
    }

    copy_offset = conflict_list._conflict_end;
    System.arraycopy(_replacements,copy_offset,propose_replacements,propose_offset,_replacements.length-copy_offset);

    return new ConstantRegionReplacerDataSource(this,propose_replacements);
  }

  /**
   * Linear scan from index 0, used by writeRegion to find where to begin.
   */
  protected int seekToFirstReplacementAtOrAfter(int replacement_offset)
  {
    int replacement_ctr=0;

    // Returns the index of the first replacement that is not wholly before the offset, so one ending
    // exactly at the offset is skipped unless it is empty and starts there. Returns the array length
    // when none qualifies.
    for (; replacement_ctr<_replacements.length && _replacements[replacement_ctr].getOffset()<replacement_offset && _replacements[replacement_ctr].getEnd()<=replacement_offset; replacement_ctr++) { }

    return replacement_ctr;
  }

  @Override
  public void writeRegion(DataSourceAssembler asm_context, int range_offset, int range_length) throws OutOfDataError
  {    
    // Exclusive end of the requested range; range_offset itself advances past each replacement as
    // it is written.
    int range_offset_end = range_offset+range_length;
    int replacement_ctr = seekToFirstReplacementAtOrAfter( range_offset);

    Replacement replacement;
    
    // The counter advances inside the condition, so each replacement is visited once. Every
    // replacement starting before the range end, or empty and starting at it, is taken, and each
    // must lie wholly inside the range or OutOfDataError is thrown.
    while (replacement_ctr<_replacements.length && ((replacement=_replacements[replacement_ctr++]).getOffset()<range_offset_end || replacement.getEnd()<=range_offset_end))
    {
      // A replacement that started before the range or runs past its end cannot be written in
      // part, so the region is refused.
      if (!Coordinates1D.canRangeContainRange(range_offset,range_offset_end-range_offset,replacement.getOffset(),replacement.getLength()))
      {
        throw new OutOfDataError("Cannot compute region with overlapping replacement at: " + replacement.getOffsetLengthMessage());
      }

      // For range 10..30 with a replacement at offset 15 of length 5, this writes base 10..15,
      // then the replacement, then sets range_offset to 20 so the tail writes base 20..30.
      int region_end = replacement.getOffset();
      _base_source.writeRegion(asm_context,range_offset,region_end-range_offset);
      asm_context.write(replacement._source);
      range_offset=replacement.getEnd();
    }
    
    // Handle leftover bytes
    _base_source.writeRegion(asm_context,range_offset,range_offset_end-range_offset);
  }

  private void validateReplacement(Replacement replacement)
  {
    validateSubRegion(_base_source,replacement.getOffset(),replacement.getLength());
  }

  @Override
  public ConstantDataSource getStartingValue()
  {
    return _base_source;
  }

  @Override
  public int getLength()
  {
    return _base_source.getLength();
  }

  @Override
  public void write(DataSourceAssembler asm_context) throws OutOfDataError
  {
    // replacement_offset tracks the base position already covered. For a 20-byte base with
    // replacements (5,3) and (12,2), the output is base 0..5, the first source, base 8..12, the
    // second source, then base 14..20. Replaced base bytes are never written.
    int replacement_offset=0;

    for (Replacement replacement : _replacements)
    {
      int replacement_range_length = replacement._offset-replacement_offset;
      _base_source.writeRegion(asm_context,replacement_offset,replacement_range_length);
      replacement_offset += replacement_range_length;
      asm_context.write(replacement._source);
      replacement_offset += replacement._length;
    }

    _base_source.writeRegion(asm_context,replacement_offset,_base_source.getLength()-replacement_offset);
  }

  @Override
  public Collection<DataSource> getReferences()
  {
    Collection<DataSource> references = super.getReferences();
    // Adds the base source to whatever references the superclass reports.
    references.add(_base_source);
    return references;
  }

  @Override
  public String getLabelForChild(DataSource child)
  {
    String child_label = null;

    // Identity comparison: only this exact base instance gets the Initial_value label, and every
    // other child gets null.
    if (child==_base_source) { child_label = TextFactory.getText("Initial_value"); }

    return child_label;
  }

  /**
   * Returns true only for a constant source whose initial author is the same object as the base's.
   * It must also either equal the base, or be a PartitionedConstantDataSource whose every
   * reference is its parent, with that parent passing this test recursively. A partitioned source
   * with no references passes on author alone.
   */
  private boolean areReferencesIgnorable(DataSource obj)
  {
    // Reference information for certain substitutions and combinations are used to determine if replacements should occur
    // or be eventually thrown away.
    //
    if (!(obj instanceof ConstantDataSource)) { return false; }

    // Authors are compared by identity, not equals.
    boolean same_author = DataSourceAnalyzer.getInitialAuthor(_base_source)==DataSourceAnalyzer.getInitialAuthor(obj);

    if (same_author && _base_source.equals(obj))
    {
      // This at least shows uses the same content and the same author
      //
      return true;
    }
    if (obj instanceof PartitionedConstantDataSource)
    {
      PartitionedConstantDataSource partitioned_source = (PartitionedConstantDataSource) obj;
      DataSource parent_source = partitioned_source.getParentSource();

      for (DataSource reference : partitioned_source.getReferences())
      {
        if (reference!=parent_source) { return false; }
        if (!areReferencesIgnorable(reference)) { return false; }
      }


      // It's the same content and same author...
      //
      return same_author;
    }

    return false;
  }

  /**
   * Returns false only when the candidate is an ignorable constant with the same initial author
   * whose bytes match the base slice at offset/length. Any non-constant source, non-ignorable
   * reference or different author keeps the replacement.
   */
  private boolean doesValueRequireReplacement(DataSource replacement, int offset, int length)
  {
    if (!(replacement instanceof ConstantDataSource)) { return true; }

    if (!areReferencesIgnorable(replacement)) { return true; }
    
    ConstantDataSource base_source = _base_source.getSourceAt(offset,length);

    if (DataSourceAnalyzer.getInitialAuthor(base_source)!=DataSourceAnalyzer.getInitialAuthor(replacement))
    {
      // if two sources have the same value but different authors, then the replacement must always be preserved
      //
      return true;
    }
    else if (replacement.equals(base_source))
    {
      // if both value and source are exactly the same, then no replacement is needed
      //
      return false;
    }
    else
    {
      // authors are the same, so only a differing value requires the replacement
      //
      ConstantDataSource replacement_constant = (ConstantDataSource)replacement;
      ByteBuffer replacement_buff = replacement_constant.getValue();
      ByteBuffer base_buff = base_source.getValue();

      // ByteBuffer.equals compares the remaining bytes from each buffer's position to its limit.
      return !base_buff.equals(replacement_buff);
    }
  }

  @Override
  protected DataSource wrapChildReplacements(DataSourceReplacementContext replacement_context)
  {
    // Stays null until the first child changes, so the unchanged case allocates nothing and
    // returns this.
    List<Replacement> new_replacements = null;

    for (int child_ctr=0; child_ctr<_replacements.length; child_ctr++)
    {
      Replacement replacement = _replacements[child_ctr];
      DataSource replaced_source = replacement._source.replaceReferences(replacement_context);

      if (replaced_source==replacement._source)
      {
        // DataSource required no substitution, so it's untouched.
        if (new_replacements !=null) { new_replacements.add(replacement); }
      }
      else
      {
        if (new_replacements ==null)
        {
          new_replacements = new ArrayList<Replacement>(_replacements.length);
          // On the first change, the unchanged entries before it are copied. With three
          // replacements where only index 1 changes, index 0 is copied here, the changed entry is
          // added, and index 2 is added by the unchanged branch.
          List<Replacement> adjustable_replacement_list = getReplacements();
          List<Replacement> copyable_up_to_changes = adjustable_replacement_list.subList(0,child_ctr);
          new_replacements.addAll(copyable_up_to_changes); // loads in unmodified replacements
        }

        // A replacement whose source became null, or whose source now matches the base bytes, is
        // dropped; this can empty the list and reduce the result to the base source.
        if (replaced_source!=null && doesValueRequireReplacement(replaced_source,replacement._offset,replacement._length))
        {
          replacement = replacement.changeSource(replaced_source);
          new_replacements.add(replacement);
        }
        // else do not add it
      }
    }

    if (new_replacements==null)
    {
      return this; // unmodified
    }
    else if (new_replacements.isEmpty())
    {
      return _base_source;
    }
    else
    {
      // make new
      return new ConstantRegionReplacerDataSource(this,new_replacements);
    }
  }

  @Override
  public ConstantDataSource getBaseSource()
  {
    return _base_source;
  }

  @Override
  public DataSource getSourceAt(int offset, int length)
  {
    validateSubRegion(this,offset,length);

    DataSource result = null;

    // With one replacement at (10,10) and a 40-byte value, a request for (10,10) returns that
    // replacement's source, (0,30) gives a SubRegion, and (12,4) gives null because it starts
    // inside the replacement.
    ConflictListRegion<Replacement> conflict_list = getConflicts(offset,length);

    if (conflict_list.size()==1)
    {
      Replacement relevant_replacement = _replacements[conflict_list._conflict_start];

      if (relevant_replacement.getOffset()==offset && relevant_replacement.getLength()==length)
      {
        return relevant_replacement._source;
      }
    }

    // Null is returned when the region starts inside the first conflicting replacement or ends
    // before the last one does, so callers must allow for null.
    if (offset==0 && length==getLength()) { result = this; } // the whole value is requested
    else if (conflict_list.isEmpty() ||
             (offset<=_replacements[conflict_list._conflict_start].getOffset() &&
              _replacements[conflict_list._conflict_end-1].getEnd()<=offset+length) )
    {
      // return the SubRegion DataSource because it does not partially overlap a conflicting replacement
      //
      result = new SubRegion(DataSourceInitializer.createAutomaticContext(),this,offset,length);
    }

    return result;
  }

  @Override
  public String toString()
  {
    return toString("Text_with_replaced_regions",this);
  }

  /**
   * Shared by this class and SubRegion. Uses the charset named by a FixedValueSource base when the
   * JVM supports it and the platform default otherwise; undecodable bytes become replacement
   * characters instead of errors.
   */
  static String toString(String name_key, IConstantRegionReplacerDataSource g)
  {
    ConstantDataSource starting_value = g.getBaseSource();
    Charset charset = null;

    if (starting_value instanceof FixedValueSource)
    {
      try
      {
        FixedValueSource fixed_source = (FixedValueSource)starting_value;
        String starting_value_charset_name = fixed_source.getCharsetName();

        if (starting_value_charset_name!=null)
        {
          charset = Charset.forName(starting_value_charset_name);
        }
      }
      catch (UnsupportedCharsetException ignored) { }
    }

    if (charset==null) { charset = Charset.defaultCharset(); }
    
    CharsetDecoder decoder = charset.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPLACE);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

    CharBuffer charbuffer_temp = CharBuffer.allocate(TOSTRING_TRUNCATE_HINT);

    ByteBuffer bytebuffer_temp = starting_value.getValue();
    // Slicing makes position 0 the start of the base value, so replacement offsets can be used
    // directly as positions and limits.
    bytebuffer_temp = bytebuffer_temp.slice();

    StringBuilder buff = new StringBuilder(512);
    buff.append(TextFactory.getText(name_key));
    buff.append(": ");

    for (Replacement replacement : g.getReplacements())
    {
      // The read-only view starts at the current position, which after each pass is the previous
      // replacement's end, and stops at the next replacement's offset, so it covers only the base
      // text between them.
      ByteBuffer bytebuffer = bytebuffer_temp.asReadOnlyBuffer();
      bytebuffer.limit(replacement.getOffset()); // Take *only* the text leading up to the opening replacement

      if (writeBlock(bytebuffer,decoder,charbuffer_temp,buff))
      {
        // No replacements are written if this message is truncated
        //
        return buff.toString();
      }

      buff.append("${");
      buff.append(replacement.getDataSource());
      buff.append('}');

      // Skips the replaced base bytes; the remaining tail is decoded after the loop.
      bytebuffer_temp.position(replacement.getEnd());
    }

    writeBlock(bytebuffer_temp,decoder,charbuffer_temp,buff);

    return buff.toString();
  }

  /**
   * Decodes one block into the remaining character budget and appends it. Returns true when output
   * was cut short, either because the budget ran out or because an ISO control character was met;
   * the text then stops just before that point and an ellipsis follows. With 500 characters
   * already in buff, the budget is 12, so a 20-character block adds 12 characters plus the
   * ellipsis. Once ${...} text pushes buff past 512, the budget is 0 and any non-empty block is
   * truncated at once.
   */
  private static boolean writeBlock(ByteBuffer bytebuffer, CharsetDecoder decoder, CharBuffer charbuffer_temp, StringBuilder buff)
  {
    boolean truncate = false;
    int remaining_buff = Math.max(0,TOSTRING_TRUNCATE_HINT-buff.length());

    // Needed because the same decoder is reused for every block, and each earlier decode ended
    // with endOfInput set.
    decoder.reset();

    charbuffer_temp.clear();
    charbuffer_temp.limit(remaining_buff);

    CoderResult code = decoder.decode(bytebuffer,charbuffer_temp,true);

    // Flush runs only after a complete decode; a non-underflow result from either step means the
    // character buffer filled.
    if (code.isUnderflow()) { code = decoder.flush(charbuffer_temp); }

    charbuffer_temp.flip();

    if (!code.isUnderflow()) { truncate = true; }
  
    while (charbuffer_temp.hasRemaining())
    {
      if (Character.isISOControl(charbuffer_temp.get()))
      {
        truncate = true;
        // get() has already moved past the control character, so position-1 is its index and this
        // limit cuts it off; rewind then appends from index 0.
        charbuffer_temp.limit(charbuffer_temp.position()-1);
        break;
      }
    }

    charbuffer_temp.rewind();
    buff.append(charbuffer_temp);

    if (truncate)
    {
      buff.append('\u2026');
    }
    
    return truncate;
  }

  /**
   * A window of _length bytes starting at _offset in a parent ConstantRegionReplacerDataSource. It
   * reports the parent's replacements that touch the window, shifted into window coordinates,
   * together with a base sliced from the parent's base.
   */
  static class SubRegion extends PartitionedDataSource implements IConstantRegionReplacerDataSource, LabeledDataSource
  {
    private final static long serialVersionUID = 1198900284451290910L;

    SubRegion(DataSourceInitializer init, ConstantRegionReplacerDataSource source, int offset, int length)
    {
      super(init,source,offset,length);
    }

    protected List<Replacement> getParentReplacementsAffectingRegion()
    {
      ConflictListRegion<Replacement> conflict_list = getParent().getConflicts(_offset,_length);

      return conflict_list.getConflicts();
    }

    @Override
    public List<Replacement> getReplacements()
    {
      List<Replacement> replacements = getParentReplacementsAffectingRegion();
      replacements = convertParentToSelfReplacements(replacements);
      return replacements;
    }

    @Override
    public ConflictListRegion<Replacement> getConflicts(int offset, int length)
    {
      validateSubRegion(this,offset,length);

      ConstantRegionReplacerDataSource parent = getParent();

      final ConflictListRegion<Replacement>  resizeable_parent_conflicts = parent.getConflicts(_offset,_length);
      // Both lookups use parent coordinates; subtracting the window's first conflict index turns
      // the second range into indexes into this window's replacement list. For example, window
      // conflicts starting at parent index 3 and request conflicts 4 to 6 give local indexes 1 to
      // 3.
      final ConflictListRegion<Replacement>  variable_parent_conflicts = parent.getConflicts(offset+_offset,length);

      return new ConflictListRegion<Replacement>(variable_parent_conflicts._conflict_start-resizeable_parent_conflicts._conflict_start,
                                                 variable_parent_conflicts._conflict_end-resizeable_parent_conflicts._conflict_start)
      {
        @Override
        public List<Replacement> getConflicts()
        {
          // The list is shifted into window coordinates as well, matching the rebased indexes.
          return convertParentToSelfReplacements(variable_parent_conflicts.getConflicts());
        }
      };
    }

    List<Replacement> convertParentToSelfReplacements(List<Replacement> replacements)
    {
      // Returns the input unchanged when it is empty or the window starts at 0, and otherwise
      // builds shifted copies. A parent replacement at 40 of length 5 in a window starting at 30
      // becomes offset 10, length 5.
      if (!replacements.isEmpty() && 0!=_offset)
      {
        List<Replacement> replacements2 = new ArrayList<Replacement>(replacements.size());

        for (Replacement rpmt : replacements)
        {
          replacements2.add( new Replacement(rpmt._source,rpmt._offset-_offset,rpmt._length) );
        }

        replacements = replacements2;
      }

      return replacements;
    }

    private ConstantRegionReplacerDataSource getParent()
    {
      return (ConstantRegionReplacerDataSource)_parent_source;
    }

    @Override
    public Collection<DataSource> getReferences()
    {
      List<Replacement> parent_replacements = getParentReplacementsAffectingRegion();
      Collection<DataSource> result = new ArrayList<DataSource>(parent_replacements.size()+1);

      for (Replacement replacement : parent_replacements)
      {
        result.add(replacement._source);
      }

      result.add(getBaseSource());

      return result;
    }

    @Override
    public ConstantDataSource getBaseSource()
    {
      // Recomputed from the parent on each call rather than stored.
      return getParent().getBaseSource().getSourceAt(_offset,_length);
    }

    @Override
    public String getLabelForChild(DataSource child)
    {
      String child_label = null;

      // Compares with equals, since the base is fetched through getBaseSource on each call instead
      // of being a stored instance.
      if (child instanceof ConstantDataSource && child.equals(getBaseSource())) { child_label = TextFactory.getText("Initial_value"); }

      return child_label;
    }

    @Override
    public String toString()
    {
      // A window with no replacements prints as its plain base slice instead of the marked-up
      // format.
      if (getParentReplacementsAffectingRegion().isEmpty())
      {
        return getBaseSource().toString();
      }
      else
      {
        return ConstantRegionReplacerDataSource.toString("Block_of_text_with_replaced_regions",this);
      }
    }
  }
}
