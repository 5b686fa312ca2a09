package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Picks a particular match out of some <em>e.g.</em> regular expression search.
 */
public abstract class DelimitedAssignment extends SingleExtractorAssignment
{

    private final DataSourceValueAdapter _value_adapter;
    protected final int _match_count;
    protected final IVariableDecoder _decoder;


    /**
     * Creates a new extractor. The new extractor is quite simply configured to extract the n'th group. Derived
     * classes retrieve the appropriate group and do with it what they will.
     * @param source the source value used by this extractor.
     * @param adapter applied to <code>source</code> to become configured value.
     * @param match match count to be extracted.
     * @param decode how to decode value.
     */
    public DelimitedAssignment(final AssignmentSource source, final DataSourceValueAdapter adapter,
        final int match, final IVariableDecoder decode)
    {
        super(source);
        // Null adapter and decoder are rejected so that equals and hashCode need no null checks.
        if (adapter == null)
            throw new NullPointerException("valueadapter");
        _value_adapter = adapter;
        _match_count = match;
        if (decode == null)
            throw new NullPointerException("decoder");
        _decoder = decode;
    }

    /** {@inheritDoc} */
    @Override
    protected DataSource getSource(final AssignmentContext context)
    {
        // The extracted source is wrapped by the adapter on every call.
        return _value_adapter.adapt(super.getSource(context));
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other)
    {
        if (!super.equals(other))
            return false;

        // This cast assumes super.equals has already rejected objects of other classes.
        DelimitedAssignment da = (DelimitedAssignment)other;
        return _value_adapter.equals(da._value_adapter) && _decoder.equals(da._decoder) && _match_count == da._match_count;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // The match count is added rather than XORed. Equal objects still get equal hashes,
        // because every part is compared in equals.
        return (super.hashCode() ^ _value_adapter.hashCode() ^ _decoder.hashCode()) + _match_count;
    }

}
