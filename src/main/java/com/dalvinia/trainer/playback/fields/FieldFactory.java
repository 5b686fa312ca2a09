package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

public abstract class FieldFactory {
    /** Abstract base class for FieldFactories which represent a known range of data
        for a field.  Operations are supported with an input buffer */
    protected abstract ParsedBinaryFieldData generateField();
    /** This should be overriden by any factory that provides a different
        type of field data object for leaves, allowing the factory to use
        its encoding when creating special field data */
    protected ParsedBinaryFieldData createLeaf (ByteBuffer value, int offset) {
        // An AdaptableTransform may be narrowed to fit this value. It gets a read-only view so
        // adapting cannot change the buffer.
        InvertableTransform encoding = this._leaf_encoding;
        try {
            if (encoding instanceof AdaptableTransform) {
                encoding = ((AdaptableTransform)encoding).adaptToOutput(value.asReadOnlyBuffer());
            }
            if (encoding != null) {
                return new BaseEncodedBinaryFieldData (value, offset, encoding);
            }
        }
        catch (TransformationException te) {
            // If the encoding does not fit, the value is treated as unencoded and a plain
            // BaseParsedFieldData is returned.
            if (DEBUG_ADAPT_ENCODING) {
                Debug.log.out ("FieldFactory.createLeaf - factory configured encoding incompatible with encoded field, assuming not encoded", te);
            }
        }
        return new BaseParsedFieldData (value, offset);
    }
    /** Creates a new buffer object which represents the range specified by
        offset and length.  This is useful in scenarios when you have a buffer, but do
        not want to be able to access nor modify data outside the range defined */
    protected static ByteBuffer validateConstraints (ByteBuffer buffer, int offset, int length) {
        // A bitwise OR is negative if either operand has its sign bit set, so this rejects a
        // negative offset or length in one test.
        if ((offset|length) < 0) {
            throw new IllegalArgumentException ("Offset: "+offset+", length: "+length);
        }
        // The caller's buffer is narrowed in place, and offset is relative to its current
        // position. Example: position 10, offset 4, length 6 gives position 14 and limit 20.
        // Buffer.position throws IllegalArgumentException if the new position passes the limit.
        buffer.position(buffer.position() + offset);
        if (length > buffer.remaining()) {
            throw new IndexOutOfBoundsException ("Length "+length+" exceeds capacity "+buffer.remaining());
        }
        buffer.limit (buffer.position()+length);
        return buffer;
    }
    private FieldFactory (ByteBuffer buffer, int offset, int length, FieldFactory parent, String component_name) {
        // Parents pass getValue(), a duplicate, so narrowing here leaves the parent's position and
        // limit intact.
        this._buffer = validateConstraints (buffer, offset, length);
        this._offset = offset;
        this._parent = parent;
        this._component_name = component_name;
        // Encodings are copied once, at construction; later setters on the parent do not reach
        // existing children.
        if (parent != null) {
            this._leaf_encoding = parent._leaf_encoding;
            this._node_encoding= parent._node_encoding;
        }
    }
    public FieldFactory (byte[] content, int length) {
        this (content, 0, length);
    }
    public FieldFactory (byte[] content, int offset, int length) {
        // wrap sets position to offset and limit to offset+length, and that range is used
        // unchanged with _offset 0.
        this (ByteBuffer.wrap (content, offset, length));
    }
    /** Constructor used to copy contents by a derived class in a fashion
        that can allow modifying the use of the encoding such that it is
        not copied. */
    private FieldFactory (ByteBuffer buffer) {
        // No parent to copy from, so both encodings start null.
        this._buffer = buffer;
        this._offset = 0;
        this._parent = null;
        this._component_name = null;
    }
    protected FieldFactory (BinaryValueFieldData host) {
        this(host.getValue());
    }
    public FieldFactory (ListFieldFactory parent, int offset, int length) {
        this(parent.getValue(), offset, length, parent, null);
    }
    public FieldFactory (ComponentFieldFactory parent, int offset, int length, String component_name) {
        this (parent.getValue(), offset, length, parent, component_name);
    }
    /** Allows a factory to wrap an existing field object such that parsing
        can be performed with it.  There is * *NO* support for setting parenting
        using this constructor.  The factory is simply designed to provide
        parsing capabilities for existing fields */
    public FieldFactory (BinaryValueFieldData field, int offset, int length) {
        this (field.getValue(), offset, length, null, null);
    }
    /** Constructs the field and inserts it into the parent, if present */
    public ParsedBinaryFieldData createField () {
        // _component_name is set only by the ComponentFieldFactory constructor, so the cast below
        // holds. List parents append in creation order.
        ParsedBinaryFieldData field = this.generateField();
        if (this._component_name != null) {
            ((ComponentFieldFactory)this._parent).addField (this._component_name, field);
        }
        else if (this._parent instanceof ListFieldFactory) {
            ((ListFieldFactory)this._parent).addField (field);
        }
        return field;
    }
    /** Returns a duplicate of the buffer which defines the value
        of the field.  This should be trimmed to span only the field
        represented by the factory, not the field's non-overlapping
        children */
    public ByteBuffer getValue () {
        // The duplicate shares content but has its own position and limit. Callers may move it
        // freely, but writes reach the factory's data.
        return this._buffer.duplicate();
    }
    public InvertableTransform getEncoding () {
        return this._leaf_encoding;
    }
    public void setLeafEncoding (InvertableTransform encoding) {
        this._leaf_encoding = encoding;
    }
    public void setNodeEncoding (SanitizingTransform encoding) {
        this._node_encoding = encoding;
    }
    private InvertableTransform _leaf_encoding = null;
    protected SanitizingTransform _node_encoding = null;
    protected final ByteBuffer _buffer;
    protected final int _offset;
    private final FieldFactory _parent;
    private final String _component_name;
    /**
     * Read once at class load.
     */
    static public boolean DEBUG_ADAPT_ENCODING = DebugProperties.getDebugState("FieldFactory.AdaptEncoding");
}
