/*
 * Builds parsed field data over a slice of a ByteBuffer. When the factory is created under a list
 * or component factory, it registers the result with that parent. Each constructor narrows a
 * buffer to an offset and length through validateConstraints. createField then calls the
 * overridable generateField, which by default makes a leaf that is decoded with the configured
 * encoding when it fits. Child factories copy the parent's encoding once, at construction.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

public class FieldFactory
{
  public FieldFactory(byte[] buffer, int size)
  {
    this(buffer, 0, size);
  }

  public FieldFactory(byte[] buffer, int offset, int length)
  {
    this(ByteBuffer.wrap(buffer, offset, length));
  }

  private FieldFactory(ByteBuffer buffer)
  {
    _buffer = buffer;
    _offset = 0;
    _parent = null;
    _component_name = null;
  }

  protected FieldFactory(BinaryValueFieldData binaryfield)
  {
    this(binaryfield.getValue());
  }

  public FieldFactory(ListFieldFactory parent, int offset, int length)
  {
    this(parent.getValue(), offset, length, parent, null);
  }

  public FieldFactory(ComponentFieldFactory parent, int offset, int length, String name)
  {
    this(parent.getValue(), offset, length, parent, name);
  }

  public FieldFactory(BinaryValueFieldData instance, int offset, int length)
  {
    this(instance.getValue(), offset, length, null, null);
  }

  /**
   * Parents hand over getValue(), a duplicate, so narrowing here moves only the copy's position
   * and limit. The offset is therefore relative to the start of the parent's slice.
   */
  private FieldFactory(ByteBuffer buffer, int offset, int length, FieldFactory parent, String componentName)
  {
    this._buffer = FieldFactory.validateConstraints(buffer, offset, length);
    this._offset = offset;
    this._parent = parent;
    this._component_name = componentName;
    if (parent != null)
    {
      this._encoding = parent._encoding;
    }
  }

  protected ParsedBinaryFieldData generateField()
  {
    return createLeaf(_buffer, _offset);
  }

  protected ParsedBinaryFieldData createLeaf(ByteBuffer buffer, int offset)
  {
    InvertableTransform transform = _encoding;

    try
    {
      if (transform instanceof AdaptableTransform)
      {
        // An adaptable transform is fitted to the actual bytes through a read-only view, so
        // adapting cannot write to the buffer.
        transform = ((AdaptableTransform) transform).adaptToOutput(buffer.asReadOnlyBuffer());
      }

      if (transform != null)
      {
        return new BaseEncodedBinaryFieldData(buffer, offset, transform);
      }
    }
    catch (TransformationException re)
    {
      // If the encoding does not fit the bytes, the field falls back to the plain leaf below
      // instead of failing.
      if (DEBUG_ADAPT_ENCODING)
      {
        Debug.log.out("FieldFactory.createLeaf - factory configured encoding imcompatible with encoded field," +
          " assuming not encoded", re);
      }
    }

    return new BaseParsedFieldData(buffer, offset);
  }

  protected static ByteBuffer validateConstraints(ByteBuffer buffer, int offset, int length)
  {
    // Bitwise OR sets the sign bit when either value is negative; for example, offset -1 with
    // length 5 gives -1.
    if ((offset|length) < 0) // reject negative offset or length
    {
      throw new IllegalArgumentException("Offset: " + offset + ", length: " + length);
    }

    // The buffer passed in is itself changed. The offset is added to its position and the limit is
    // set to position plus length, so position 10, offset 4 and length 6 give a view from 14 to
    // 20.
    buffer.position(buffer.position() + offset);

    if (length > buffer.remaining())
    {
      throw new IndexOutOfBoundsException("Length " + length + " exceeds capacity " + buffer.remaining());
    }

    buffer.limit(buffer.position() + length);
    return buffer;
  }

  public ParsedBinaryFieldData createField()
  {
    ParsedBinaryFieldData field = generateField();

    // A component name implies a ComponentFieldFactory parent, because only that constructor
    // supplies a name. Otherwise a list parent receives the field, and a parentless factory
    // registers nothing.
    if (_component_name != null)
    {
      ((ComponentFieldFactory) _parent).addField(_component_name, field);
    }
    else if (_parent instanceof ListFieldFactory)
    {
      ((ListFieldFactory) _parent).addField(field);
    }
    return field;
  }

  public ByteBuffer getValue()
  {
    return this._buffer.duplicate();
  }

  protected final ByteBuffer _buffer;
  protected final int _offset;
  private final FieldFactory _parent; // only used for list and component leafs
  private final String _component_name; // may be null

  private InvertableTransform _encoding = null;

  public static boolean DEBUG_ADAPT_ENCODING = DebugProperties.getDebugState("FieldFactory.AdaptEncoding");

  public InvertableTransform getEncoding()
  {
    return _encoding;
  }

  public void setEncoding(InvertableTransform transform)
  {
    this._encoding = transform;
  }
}
