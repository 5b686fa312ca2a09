/*
 * Second-stage NTLM authorization filter that carries parameter ids for the user name (held by the
 * base class as _param_id), password and domain, plus an extractor. Resolving always throws
 * OutOfDataError. Its data lives on through convertToDataSource and createIdentity, which wrap the
 * same ids in dataset sources built from one upgraded initializer.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.net.http.extractor.NtlmExtractor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.NtlmState2DataSource;

import java.util.Map;

/**
 * A legacy filter for the second NTLM authorization header, using the
 * user name, password and domain parameters
 * @see HttpFilterList#addFilter(HttpFilter)
 * @see AuthorizationHeaderFilter
 */
public class NtlmState2Filter
		extends AuthorizationHeaderFilter implements NtlmActor {
	private ParamID _param_id_passwd;
	private ParamID _param_id_domain;
	/**
	 * Supplies the identifier for the user-state source in convertToDataSource and must be
	 * non-null there.
	 */
	private NtlmExtractor _extractor;

	static final long serialVersionUID = -8538411465528733025L;

	public NtlmState2Filter(ParamID param_id_username, ParamID param_id_passwd,
							ParamID param_id_domain,
							NtlmExtractor ex,
							int priority) {
		super(param_id_username, priority);
		_param_id_passwd = param_id_passwd;
		_param_id_domain = param_id_domain;
		_extractor = ex;
	}

	@Override public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map, FilterDataBuffer buffer, FilterTarget target) throws OutOfDataError {
		throw new OutOfDataError("Legacy NTLM no longer supported");
	}

	/**
	 * True if any of the three parameter ids draws from set; null ids are skipped.
	 */
	@Override public boolean isUsing(DataSet set) {
		if (_param_id != null && _param_id.usesDataSet(set))
			return true;

		if (_param_id_domain != null && _param_id_domain.usesDataSet(set))
			return true;

		if (_param_id_passwd != null && _param_id_passwd.usesDataSet(set))
			return true;

		return false;
	}

	public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) {
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
		// All four sources receive the same initializer instance. Unlike in createIdentity, null
		// ids are passed straight to DatasetParameterSource.
		return new NtlmState2DataSource(dsinit,
				new UserStateSource<>(dsinit, _extractor.getNtlmIdentifier()),
				new DatasetParameterSource(dsinit, _param_id),
				new DatasetParameterSource(dsinit, _param_id_passwd),
				new DatasetParameterSource(dsinit, _param_id_domain));
	}

	public Identity createIdentity(SetParameters datasets, Map<ParamID, Identity> basic_conversion_map) {
		DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
		// Null ids become null sources through toDataSource; the fourth argument is always null.
		return new SimpleIdentity(toDataSource(dsinit, _param_id), toDataSource(dsinit, _param_id_passwd), toDataSource(dsinit, _param_id_domain), null);
	}

	private static DatasetParameterSource toDataSource(DataSourceInitializer dsinit, ParamID param) {
		if (param == null)
			return null;
		return new DatasetParameterSource(dsinit, param);
	}
}
