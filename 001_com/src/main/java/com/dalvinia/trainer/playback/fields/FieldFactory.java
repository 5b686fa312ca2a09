package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

/**
 * A factory which breaks up binary content into distinct fields and leaves.
 *
 */
public abstract class FieldFactory
{
	/**
	 * Constrains the source data to the given range and binds this factory to an optional parent,
	 * inheriting the parent's encodings.
	 * @param value - source data buffer
	 * @param offset - the parsed source offset within the buffer
	 * @param length - the parsed source length within the buffer
	 * @param parent - the owning factory, or null
	 * @param component_name - the component name within a component parent, or null
	 */
	private FieldFactory(ByteBuffer value, int offset, int length, FieldFactory parent, String component_name)
	{
		// validateConstraints moves the given buffer's position and limit in place. Callers pass
		// parent.getValue(), a duplicate, so the parent's own range is untouched.
		_buffer = validateConstraints(value, offset, length);
		_offset = offset;
		_parent = parent;
		_component_name = component_name;
		if (parent != null)
		{
			// Encodings are copied at construction, so later changes to the parent's encodings do
			// not reach this factory.
			_leaf_encoding = parent._leaf_encoding;
			_node_encoding = parent._node_encoding;
		}
	}

	/**
	 * Constructs a factory/builder on the given parameters.
	 * @param content - raw source data bytes, any encoding is applied or the bytes are used directly
	 * @param length - parsed source length for this field
	 */
	public FieldFactory(byte[] content, int length)
	{
		this(content, 0, length);
	}

	/**
	 * Constructs a factory/builder on the given parameters.
	 * @param content - raw source data bytes, any encoding is applied or the bytes are used directly
	 * @param offset - parsed source offset for this field
	 * @param length - parsed source length for this field
	 */
	public FieldFactory(byte[] content, int offset, int length)
	{
		// wrap sets position to offset and limit to offset + length over the shared array; the
		// bytes are not copied.
		this(ByteBuffer.wrap(content, offset, length));
	}

	/**
	 * This private constructor is used only by constructors with source data
	 * to wrap and no offset or length constraints.
	 * @param value - source data buffer
	 */
	private FieldFactory(ByteBuffer value)
	{
		// No range checks here; the buffer is used exactly as given.
		_buffer = value;
		_offset = 0;
		_parent = null;
		_component_name = null;
	}
	
	/**
	 * This constructor is used by a ContentStream parser, on a FieldData class
	 * with known details.
	 */
	protected FieldFactory(BinaryValueFieldData host)
	{
		this(host.getValue());
	}

	/**
	 * Constructor for factories populating a list with constraints on the range
	 * of the source data.  Encoding is unspecified since it is assumed that
	 * encoding applies to leaves only.
	 * @param parent - the owning/parent primitive-value field
	 * @param offset - the parsed source offset within the buffer (added to the parent's offset)
	 * @param length - the parsed source length within the buffer
	 */
	public FieldFactory(ListFieldFactory parent, int offset, int length)
	{
		this(parent.getValue(), offset, length, parent, null);
	}
	
	/**
	 * Constructor for factories populating a component list with constraints on the range
	 * of the source data.  Encoding is unspecified since it is assumed that
	 * encoding applies to leaves only.
	 * @param parent - the owning/parent primitive-value field
	 * @param offset - the parsed source offset within the buffer (added to the parent's offset)
	 * @param length - the parsed source length within the buffer
	 */
	public FieldFactory(ComponentFieldFactory parent, int offset, int length, String component_name)
	{
		this(parent.getValue(), offset, length, parent, component_name);
	}
	
	/**
	 * Constructor for factories populating a tree with constraints on the range
	 * of the source data.
	 * @param field - the underlying primitive-value field to parse content from within
	 * @param offset - the parsed source offset within the buffer (added to the parent's offset)
	 * @param length - the parsed source length within the buffer
	 */
	public FieldFactory(BinaryValueFieldData field, int offset, int length)
	{
		this(field.getValue(), offset, length, null, null);
	}
	/**
	 * Subclasses build the field here; createField then attaches it to the owning factory.
	 */
	protected abstract ParsedBinaryFieldData generateField();

	/**
	 * Generate a leaf field with an optional encoding layer applied to the source.
	 * @param value - source data buffer
	 * @param offset - offset value used to guess the position within the top-level binary-content field
	 * @return a field instance of the correct encoding
	 */
	protected ParsedBinaryFieldData createLeaf(ByteBuffer value, int offset)
	{
		// An adaptable encoding is first fitted to the actual bytes. If it rejects them, the leaf
		// is built unencoded instead. The read-only view lets adaptation read the bytes without
		// changing them or moving value's position.
		InvertableTransform encoding = _leaf_encoding;
		try
		{
			if (encoding instanceof AdaptableTransform)
				encoding = ((AdaptableTransform) encoding).adaptToOutput(value.asReadOnlyBuffer());
			if (encoding != null)
				return new BaseEncodedBinaryFieldData(value, offset, encoding);
		}
		catch (TransformationException te)
		{
			if (DEBUG_ADAPT_ENCODING)
				Debug.log.out("FieldFactory.createLeaf - factory configured encoding incompatible with encoded field, assuming not encoded", te);
		}
		return new BaseParsedFieldData(value, offset);
	}
	
	/**
	 * Constrains the buffer, ensuring that the specified parameters describe a valid region.
	 */
	protected static ByteBuffer validateConstraints(ByteBuffer buffer, int offset, int length)
	{
		// The OR is negative when either operand's sign bit is set. For example, offset 3 | length
		// -1 is negative.
		if ((offset | length) < 0)
			throw new IllegalArgumentException("Offset: " + offset + ", length: " + length);
		// The offset counts from the buffer's current position, not from zero. For example,
		// position 10, offset 4, length 6 gives position 14 and limit 20.
		buffer.position(buffer.position() + offset);
		if (length > buffer.remaining())
			throw new IndexOutOfBoundsException("Length " + length + " exceeds capacity " + buffer.remaining());
		buffer.limit(buffer.position() + length);
		return buffer;
	}
	
	/**
	 * Creates this field and binds the object being populated to its final place in the field tree.
	 */
	public ParsedBinaryFieldData createField()
	{
		ParsedBinaryFieldData field = generateField();
		// A component name is set only through the ComponentFieldFactory constructor, which is
		// what this cast relies on. A factory with no parent binds nothing.
		if (_component_name != null)
			((ComponentFieldFactory) _parent).addField(_component_name, field);
		else if (_parent instanceof ListFieldFactory)
			((ListFieldFactory) _parent).addField(field);
		return field;
	}
	
	public ByteBuffer getValue()
	{
		// The duplicate shares content but has its own position and limit, so callers can narrow
		// it without disturbing this factory's range.
		return _buffer.duplicate();
	}
	
	public InvertableTransform getEncoding()
	{
		return _leaf_encoding;
	}
	public void setLeafEncoding(InvertableTransform encoding)
	{
		_leaf_encoding = encoding;
	}
	public void setNodeEncoding(SanitizingTransform encoding)
	{
		_node_encoding = encoding;
	}
	
	private InvertableTransform _leaf_encoding = null;
	protected SanitizingTransform _node_encoding = null;
	protected final ByteBuffer _buffer;
	protected final int _offset;
	private final FieldFactory _parent;
	private final String _component_name;
	/**
	 * Read once when the class loads.
	 */
	public static boolean DEBUG_ADAPT_ENCODING = DebugProperties.getDebugState("FieldFactory.AdaptEncoding");
}
