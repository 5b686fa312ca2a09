/*
 * Abstract assignment that passes the superclass's data source through a value adapter and takes
 * its pre-encoded flag from an encoding match. The adapter, encoding spec and match count also
 * take part in equality, so instances that differ only in match count are not equal.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

public abstract class DelimitedAssignment extends SingleExtractorAssignment
{
	public DelimitedAssignment (final AssignmentSource source,
								final DataSourceValueAdapter valueadapter,
								final int matchcount,
								final EncodableDetectorBase.EncodingMatch encode_spec)
	{
		super (source);
		// A null adapter or encoding spec throws NullPointerException; the match count is stored
		// unchecked.
		if (valueadapter == null)
			throw new NullPointerException ("valueadapter");
		this._value_adapter = valueadapter;
		this._match_count = matchcount;
		if (encode_spec == null)
			throw new NullPointerException ("encoding spec");
		this._encoding_spec = encode_spec;
	}
	@Override
	protected DataSource getSource(final AssignmentContext context)
	{
		return this._value_adapter.adapt (super.getSource (context));
	}
	@Override
    protected boolean isValuePreEncoded ()
    {
        return this._encoding_spec._override_field_encoding;
    }
	@Override
	public boolean equals (final Object obj)
	{
		if (!super.equals (obj))
			return false;
		final DelimitedAssignment that = (DelimitedAssignment) obj;
		if (this._value_adapter.equals (that._value_adapter) &&
			this._encoding_spec.equals (that._encoding_spec) &&
			this._match_count == (that._match_count))
		{
			return true;
		}
		return false;
	}
	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals together with the base hash, so equal instances
		// hash equally; the count is added after the XORs.
		return (super.hashCode () ^ this._value_adapter.hashCode () ^ this._encoding_spec.hashCode ()) + this._match_count;
	}
	
	private final DataSourceValueAdapter _value_adapter;
	protected final int _match_count;
	protected final EncodableDetectorBase.EncodingMatch _encoding_spec;
}
