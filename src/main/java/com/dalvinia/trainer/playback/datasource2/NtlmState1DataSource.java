package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * NTLM Type 1 Message data source
 * 
 * @deprecated writing always fails with an OutOfDataError
 */
@Deprecated
public class NtlmState1DataSource extends AbstractCompoundDataSource<Http> {

    public NtlmState1DataSource(
        DataSourceInitializer init,
        DataSource domain_source
    ) {
        super(init);
        _domain_source = domain_source;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError {
        // Always throws, whatever the assembler, so this source can never be written.
        throw new OutOfDataError("NTLM requires CAN configuration from User Identity wizard");
    }

    /**
     * Creates a copy using the replaced domain source if the domain source
     * had its references replaced.
     * @param replacements the replacements so far requested.
     * @return the replacement that would be put in the place of this source
     */
    @Override
    protected DataSource wrapChildReplacements(
        final DataSourceReplacementContext replacements
    ) {
        // When the domain source is unchanged, this instance is returned, so callers can detect
        // "no replacement" by identity.
        DataSource replacement = _domain_source.replaceReferences(replacements);
        if (replacement != _domain_source) {
            return new NtlmState1DataSource(
                DataSourceInitializer.createCopyContext(this),
                replacement
            );
        }
        return this;
    }

    @Override
    public Collection<DataSource<Http>> getReferences() {
        // The domain source is the only child reported.
        return Collections.<DataSource<Http>>singleton(_domain_source);
    }

    private final DataSource<Http> _domain_source;

    static final private long serialVersionUID = 5751304987391181685L;
}
