package com.dalvinia.trainer.playback.datasource;

import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * Base class for a source of data that is state-less - that is where the value
 * does not depend on the VU state to calculate. Often a primitive datatype, the
 * value does not depend on some value from a prior transaction, or a user
 * defined variable. The value can be derived constant or inlined within an
 * instruction, or the result of some state-less function, such as time of day,
 * or a fresh random value.
 * 
 */
public abstract class AbstractStatelessDataSource
	extends BaseVUDataSource
{
	private static final long serialVersionUID = 217336187261481384L;

	public AbstractStatelessDataSource(DataSourceInitializer dsf)
	{
		super(dsf);
	}
	/**
	 * Subclasses produce the value without any user state.
	 */
	public abstract byte[] getDecodedValue();

	public byte[] getUrlEncodedValue()
	{
		// The value is encoded again on every call unless a subclass overrides this.
		return URLEncoder.encode(getDecodedValue());
	}
	@Override
	public byte[] getDecodedValue(UserState user)
	{
		// The user is ignored, so every virtual user gets the same bytes.
		return getDecodedValue();
	}
	@Override
	public byte[] getUrlEncodedValue(UserState user)
	{
		return getUrlEncodedValue();
	}
}
