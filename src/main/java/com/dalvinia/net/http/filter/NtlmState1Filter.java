/*
 * Keeps the first-stage NTLM authorization filter loadable but unusable at playback. Resolving
 * always throws OutOfDataError, while convertToDataSource carries its parameter into an
 * NtlmState1DataSource.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.NtlmState1DataSource;

import java.util.Map;

/**
 * A legacy filter for the first NTLM authorization header
 * @see HttpFilterList#addFilter(HttpFilter)
 * @see AuthorizationHeaderFilter
 */
public class NtlmState1Filter 
    extends AuthorizationHeaderFilter implements NtlmActor 
{
    static final long serialVersionUID = -8538411465528733025L;

    public NtlmState1Filter(ParamID param_id, 
                            int priority) 
    {
        super(param_id, priority);
    }

    public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map, FilterDataBuffer buffer, FilterTarget target) throws OutOfDataError {
        // Playback of any message using this filter stops here with OutOfDataError.
        throw new OutOfDataError("Legacy NTLM no longer supported");
    }

    public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length)
    {
        // The tag is upgraded from this filter, and the parameter id is wrapped in a dataset
        // source.
        return new NtlmState1DataSource(DataSourceInitializer.upgradeTag(this),
          new DatasetParameterSource(getParamID()));
    }

    public Identity createIdentity(SetParameters datasets, Map<ParamID, Identity> basic_conversion_map)
    {
        // No identity comes from this stage; null is returned whatever datasets are passed.
        return null;
    }
}
