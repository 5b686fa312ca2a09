package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/**
 * A VUStateDataSource is the interface used to retrieve data from the virtual
 * user (either values retrieved from previous transactions, or user defined
 * variables), or from a constant system wide setting.
 *
 */
public interface VUStateDataSource<Implementation>
extends Serializable, DataSource<Implementation>
{
	/**
	 * Both forms are read from the given user's state and may throw OutOfDataError.
	 */
	public byte[] getUrlEncodedValue(ContextualUserStateFacade user)
		throws OutOfDataError;

	public byte[] getDecodedValue(ContextualUserStateFacade user)
		throws OutOfDataError;
}
