/*
 * Base for assignments that take a field value from text between delimiters. It adds a value
 * adapter, an encoding match and the delimiter occurrence number to what SingleExtractorAssignment
 * holds. getSource passes the inherited source through the adapter, so a fragmented-value adapter
 * can surround it with constants, and isValuePreEncoded reports the encoding match's override
 * flag. Equality and hashing cover all three added fields on top of the superclass's.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

public abstract class DelimitedAssignment extends SingleExtractorAssignment
{
    /**
     * The adapter and the encoding spec must be non-null. The match count is stored unchecked;
     * DelimitedDetectorBase passes the 1-based occurrence number of the prefix.
     */
    public DelimitedAssignment(AssignmentSource source,
                               DataSourceValueAdapter valueadapter,
                               int matchcount,
                               EncodableDetectorBase.EncodingMatch encode_spec)
    {
        super(source);
        if (valueadapter==null) throw new NullPointerException("valueadapter");
        _value_adapter=valueadapter;
        _match_count=matchcount;
        if (encode_spec==null) throw new NullPointerException("encoding spec");
        _encoding_spec=encode_spec;
    }

    @Override
    protected DataSource getSource(AssignmentContext context)
    {
        DataSource core_source=super.getSource(context);
        return _value_adapter.adapt(core_source);
    }
    
    @Override
    protected boolean isValuePreEncoded()
    {
        return _encoding_spec._override_field_encoding;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The cast relies on super.equals returning false for any object that is not a
        // DelimitedAssignment.
        if (!super.equals(obj)) return false;
        DelimitedAssignment that=(DelimitedAssignment)obj;
        return this._value_adapter.equals(that._value_adapter) &&
               this._encoding_spec.equals(that._encoding_spec) &&
               this._match_count==that._match_count;
    }

    @Override
    public int hashCode()
    {
        // Every field compared in equals feeds the hash, so equal assignments hash alike.
        return (super.hashCode() ^ 
                _value_adapter.hashCode() ^
                _encoding_spec.hashCode())+
               _match_count;
    }

    private final DataSourceValueAdapter _value_adapter;
    protected final EncodableDetectorBase.EncodingMatch _encoding_spec;
    protected final int _match_count;
}
