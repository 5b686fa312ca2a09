/*
 * Holds authorization, username, password and domain sources for an NTLM second-state message.
 * Writing always throws OutOfDataError, so the class serves only for reference listing and
 * replacement. Replacement rebuilds a copy when any of the four sources is replaced, and otherwise
 * keeps this instance.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Arrays;
import java.util.Collection;

/**
 * NTLM Type 2 Message Data Source
 * @deprecated writing always fails with an OutOfDataError
 */
@Deprecated
public class NtlmState2DataSource extends AbstractCompoundDataSource<Http> {

    public NtlmState2DataSource(
        DataSourceInitializer init,
        DataSource authorization,
        DataSource username,
        DataSource password,
        DataSource domain
    ) {
        super(init);
        _username = username;
        _password = password;
        _domain = domain;
        // The constructor takes authorization first, while the fields and getReferences list it
        // last.
        _authorization = authorization;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError {
        throw new OutOfDataError("NTLM requires CAN configuration from User Identity wizard");
    }

    @Override
    protected DataSource wrapChildReplacements(
        final DataSourceReplacementContext replacements
    ) {
        // All four are replaced before any comparison, so each child sees the context.
        DataSource userrep = _username.replaceReferences(replacements);
        DataSource passrep = _password.replaceReferences(replacements);
        DataSource domrep = _domain.replaceReferences(replacements);
        DataSource authrep = _authorization.replaceReferences(replacements);

        // Identity checks: only when every child is unchanged is this kept.
        if ( _username == userrep &&
            _password == passrep &&
            _domain == domrep &&
            _authorization == authrep
        ) {
            return this;
        }
        // Arguments follow the constructor order: authorization, username, password, domain.
        return new NtlmState2DataSource(
            DataSourceInitializer.createCopyContext(this),
            authrep,userrep,passrep,domrep
        );
    }

    @Override
    public Collection<DataSource<Http>> getReferences() {
        // List order is username, password, domain, authorization.
        return Arrays.<DataSource<Http>>asList(
            _username, _password, _domain, _authorization
        );
    }

    private final DataSource<Http> _username;
    private final DataSource<Http> _password;
    private final DataSource<Http> _domain;
    private final DataSource<Http> _authorization;

    static final private long serialVersionUID = 6580745669795039091L;
}
