/*
 * Wraps a string-valued field in the facade tree and maps character regions of it onto data
 * sources owned by an ancestor binary facade. Region reads and writes climb through string-facade
 * parents, with each parsed field adding its source offset, until they reach a binary parent.
 * There the character counts are turned into byte counts in that parent's charset before the
 * region is read or replaced. convertToComposite tries each selected parser and wraps the first
 * composite result that does not merely repeat this field or an ancestor. Value equality goes
 * through the shared host, and otherwise compares plain string values.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

public class StringFieldFacade extends BaseFieldFacade {
  // ** Members
  private final StringValueFieldData _field;

  // ** Construction
  public StringFieldFacade(BaseFieldFacade parent, 
                           FieldFacadeRelativeUID region, 
                           String caption, 
                           StringValueFieldData field) {
    super(parent, region, caption);
    if (field == null) {
      // A null field is rejected here, so every later method can dereference _field without a
      // check.
      throw new NullPointerException("field");
    }
    _field = field;
  }

  protected NameValueStringFieldFacade wrapChild(FieldFacadeRelativeUID uid, String description, NameValueStringFieldData<?> field) {
    return new NameValueStringFieldFacade(this, uid, description, field);
  }

  protected StringFieldFacade wrapChild(FieldFacadeRelativeUID uid, String description, StringValueFieldData field) {
    // The type checks run in this order, so a field matching more than one type gets the first
    // matching facade; anything else becomes a plain StringFieldFacade.
    if (field instanceof ParsedListStringFieldData) {
      return new ListStringFieldFacade(this, uid, description, (ParsedListStringFieldData) field);
    }
    else if (field instanceof NameValueStringFieldData) {
      // The cast selects the overload above, which builds a NameValueStringFieldFacade.
      return wrapChild(uid, description, (NameValueStringFieldData<?>) field);
    }
    else if (field instanceof ComponentStringFieldData) {
      return new ComponentStringFieldFacade(this, uid, description, (ComponentStringFieldData) field);
    }

    return new StringFieldFacade(this, uid, description, field);
  }

  @Override
  protected CompositeFieldFacade convertToComposite() {
    // Parsers are tried in the order the registry returns them; a ParsingException just moves on
    // to the next one.
    for (StringParser parser: getParserRegistry().selectParsers(this)) {
      try {
        ParsedStringFieldData result = parser.parse(_field);
        BaseFieldFacade current = this;
        boolean skip_me = false;
        // skip results that repeat this field or one of its ancestors
        while (current != null) {
          FieldData hfield = current.getField();
          if (hfield != null) {
            // A composite with a single child equal in content to a field on the chain would only
            // rewrap that field, so the result is skipped.
            if (result instanceof  CompositeFieldData) {
              CompositeFieldData compResult = (CompositeFieldData)result;
              Collection children = compResult.getChildren();
              if (children.size() == 1) {
                ParsedStringFieldData firstField = (ParsedStringFieldData) CollectionUtils.first(children);
                if (firstField.isContentEqual(hfield)) {
                  skip_me = true;
                  break;
                }
              }
            }
            // A result from the same parser that produced a field on the chain, and equal to that
            // field, would just reproduce it.
            if (parser.equals(current.getParser())) {
              if (result.isContentEqual(hfield)) {
                skip_me = true;
                break;
              }
            }
          }
          // The walk covers this facade and every ancestor, ending at the root, whose _parent is
          // null.
          current = current._parent;
        }
        if (skip_me) {
          continue;
        }
        
        // create the facade to return
        StringFieldFacade facade = wrapChild(FieldFacadeRelativeUID.NULL, null, result);
        // reference the parser
        facade.setParser(parser);
        // If it is not a composite we have a problem, because we don't support that yet
        if (!(facade instanceof CompositeFieldFacade)) {
          Debug.log.out("StringFieldFacade.convertToComposite - Parser returned non composite result, which is not supported at this time");
          // The loop continues with the next parser, so one unusable result does not end the
          // search.
          continue;   // try the next parser
        }
        // return the new composite
        return (CompositeFieldFacade)facade;
      } catch (ParsingException e) {
        // parser not applicable; try the next one
      }
    }
    // The base behaviour is used only when no parser produced a usable composite.
    return super.convertToComposite();
  }

  // ** Properties
  @Override
  public StringValueFieldData getField() {
    return _field;
  }

  @Override
  public String getStringValue() {
    return _field.getValue();
  }

  @Override
  protected final StringFieldFacade asStringField() {
    return this;
  }

  @Override
  protected final StringFieldFacade convertToStringField() {
    return this;
  }

  // ** Facade Overrides Implementation
  protected DataSource getSourceAt(int start, int length, boolean recorded) throws DatasourceConflictException {
    // OR-ing the two values gives a negative result when either one is negative: for example,
    // start 3 and length -1 give -1.
    if (((start | length) < 0)) {
      throw new IllegalArgumentException("Negative value in region [" + start + ":" + length + "]");
    }
    StringFieldFacade parent;
    if ((_parent instanceof StringFieldFacade)) {
      parent = (StringFieldFacade)_parent;
      if ((_field instanceof ParsedStringFieldData)) {
        ParsedStringFieldData parsed = (ParsedStringFieldData)_field;
        int shared_source_length = parsed.getSourceLength();
        // The region must fit in the span of the parent that this parsed field covers: with a
        // source length of 10, start 4 and length 6 pass, but length 7 throws.
        if (start + length > shared_source_length) {
          throw new IllegalArgumentException("Region [" + start + ":" + length + "] not valid in [0:" + shared_source_length);
        }
        // This shifts into the parent's character coordinates: a source offset of 5 and a start of
        // 2 ask the parent for start 7.
        start += parsed.getSourceOffset();
      }
      return parent.getSourceAt(start, length, recorded);
    }
    else if (_parent instanceof BaseBinaryFieldFacade) {
      BaseBinaryFieldFacade parent2 = (BaseBinaryFieldFacade)_parent;
      int points[] = new int[]{start, length};
      // Start becomes the byte count of the first start characters of this value, and length
      // becomes the byte count of the length characters that follow.
      translateToBytes(points, parent2.getCharset(), _field.getValue());
      return parent2.getSourceAt(points[0], points[1]);
    }
    // With neither a string nor a binary parent, the whole current source is returned and the
    // region is not applied.
    return getCurrentSource(recorded);
  }

  protected void setSourceAt(int start, int length, DataSource source, DataSourceReplacementConflictHandler handler) {
    /** getSourceAt always translates values to the beginning of the origin */
    if ((_parent instanceof StringFieldFacade) && (_field instanceof ParsedStringFieldData)) {
      ParsedStringFieldData parsed = (ParsedStringFieldData)_field;
      start += parsed.getSourceOffset();
    }
    if (_parent instanceof StringFieldFacade) {
      StringFieldFacade parent = (StringFieldFacade)_parent;
      parent.setSourceAt(start, length, source, handler);
    }
    else {
      // Any parent that is not a string facade is cast to a binary facade, so a parent of another
      // kind raises ClassCastException.
      BaseBinaryFieldFacade parent2 = ((BaseBinaryFieldFacade)_parent);
      int points[] = new int[]{start, length};
      translateToBytes(points, parent2.getCharset(), _field.getValue());
      parent2.setSourceAt(points[0], points[1], source, handler);
    }
  }

  @Override
  protected BaseBinaryFieldFacade convertToBinaryField() {
    // Only a field with a string parent is converted; otherwise null is returned.
    if (!(_parent instanceof StringFieldFacade)) return null;
    StringFieldFacade sfacade = (StringFieldFacade)_parent;
    BaseBinaryFieldFacade binaryFacade = sfacade.asBinaryField();
    BinaryValueFieldData bfield = binaryFacade.getField();
    BaseBinaryValueFieldData field;
    if ((_field instanceof ParsedStringFieldData)) {
      ParsedStringFieldData strfield = (ParsedStringFieldData)_field;
      int[] points = new int[]{strfield.getSourceOffset(), strfield.getSourceLength()};
      // The character offsets within the parent's value become byte offsets in the binary facade's
      // charset, and the parent's byte slice is then narrowed to exactly those bytes.
      translateToBytes(points, binaryFacade.getCharset(), sfacade.getStringValue());
      final ByteBuffer bb = bfield.getSliceOfValue();
      final int index = points[0];
      final int len = points[1];
      bb.position(index).limit(index + len);
      field = new BaseParsedFieldData(bb, index);
    }
    else {
      field = new BaseBinaryValueFieldData(bfield.getValue());
    }
    return new BaseBinaryFieldFacade(this, FieldFacadeRelativeUID.NULL , null, field);
  }

  @Override
  public void setSource(DataSource source, boolean applyToEndpoints, DataSourceReplacementConflictHandler errorHandler) {
    // When another facade hosts this one, the call is delegated to it; otherwise the whole value,
    // measured in characters, is replaced.
    if (_self_host != this) {
      _self_host.setSource(source, applyToEndpoints, errorHandler);
    }
    else {
      int len = _field.getValue().length();
      setSourceAt(0, len, source,  errorHandler);
    }
  }

  // converts consecutive character counts in points into byte counts in the given charset
  private static void translateToBytes(int[] points, Charset charset, String value) {
    // With IGNORE, characters that cannot be encoded are dropped, so they count for no bytes.
    final CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.IGNORE).onUnmappableCharacter(CodingErrorAction.IGNORE);
    final CharBuffer buffer = CharBuffer.wrap(value);
    ByteBuffer bb2 = ByteBuffer.allocate(TRANSLATION_BUFFER_SIZE);
    for (int i = 0; i < points.length; i++) {
      final int point = points[i];
      if (point < 0) {
        throw new IllegalArgumentException("negative point supplied: points[" + i + "]=" + point);
      }
      // The limit is set from the current position, so the points are measured as consecutive
      // spans: in UTF-8, with the value "aébcd", {2, 3} becomes {3, 3}.
      buffer.limit(buffer.position() + point);
      points[i] = ContentDecoder.measureBytes(buffer, bb2, encoder);
    }
  }

  @Override
  public DataSource getCurrentSource(boolean useUpstream) {
    // The region spans the whole value in characters, and a conflict yields null rather than an
    // exception.
    int len = _field.getValue().length();
    try {
      return getSourceAt(0, len, useUpstream);
    } catch (DatasourceConflictException e) {
      return null;
    }
  }

  @Override
  public DataSource getRecordedSource() {
    if ((_field instanceof ParsedStringFieldData)) {
      ParsedStringFieldData parsed = (ParsedStringFieldData)_field;
      int[] points = new int[]{parsed.getSourceOffset(), parsed.getSourceLength()};
      BaseFieldFacade parent = _parent;
      StringValueFieldData field = parsed;
      // Only the start offset is summed up the chain; the length stays the same. The field left at
      // the end of the loop is the outermost string field, whose value is the one the offsets
      // refer to.
      while (parent instanceof StringFieldFacade) {
        StringFieldFacade sff = ((StringFieldFacade)parent);
        field = sff.getField();
        if ((field instanceof ParsedStringFieldData)) {
          ParsedStringFieldData p2 = ((ParsedStringFieldData)field);
          points[0] += p2.getSourceOffset();
        }
        parent = parent._parent;
      }
      // Null is returned unless the chain ends in a binary facade whose recorded source can be
      // partitioned.
      if (!(parent instanceof BaseBinaryFieldFacade)) {
        return null;
      }
      DataSource source = parent.getRecordedSource();
      if (!(source instanceof PartitionableDataSource)) {
        return null;
      }
      //
      // Translate from string to byte array
      //
      Charset charset = ((BaseBinaryFieldFacade) parent).getCharset();
      translateToBytes(points, charset, field.getValue());
      PartitionableDataSource pds = (PartitionableDataSource)source;
      return pds.getSourceAt(points[0], points[1]);
    }
    else {
      // An unparsed field covers the same span as its parent, so the parent's recorded source is
      // used as is.
      return _parent.getRecordedSource();
    }
  }

  @Override
  public boolean isFieldValueEqual(FieldFacade otherArg) {
    if (!(otherArg instanceof BaseFieldFacade)) {
      return false;
    }
    BaseFieldFacade other = (BaseFieldFacade)otherArg;
    // Facades sharing a host are equal at once; a hosted facade defers to its host. Otherwise a
    // facade with no string form is unequal, and string values are compared exactly.
    if (_self_host == other._self_host) {
      return true;
    }
    if (_self_host != this) {
      return _self_host.isFieldValueEqual(otherArg);
    }
    
    StringFieldFacade sff = other.asStringField();
    if (sff == null) {
      return false;
    }
    return sff.getField().getValue().equals(getField().getValue());
  }

  // ** Constants
  private static final int TRANSLATION_BUFFER_SIZE = 2048;
}
