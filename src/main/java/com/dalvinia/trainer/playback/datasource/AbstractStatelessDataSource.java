/*
 * Base for sources whose value does not depend on user state: subclasses implement the no-argument
 * getDecodedValue, and both state-taking methods ignore the state and delegate to the no-argument
 * forms.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

public abstract class AbstractStatelessDataSource<Implementation extends IDataSourceAssembler>
extends BaseVUDataSource<Implementation>
{
	public AbstractStatelessDataSource(DataSourceInitializer init)
	{
		super(init);
	}

	public abstract byte[] getDecodedValue();
	
	public byte[] getUrlEncodedValue()
	{
		// Encodes again on every call; nothing is cached here.
		return URLEncoder.encode(this.getDecodedValue());
	}
	
	@Override
	public byte[] getDecodedValue(ContextualUserStateFacade contextual_state)
	{
		return this.getDecodedValue();
	}
	
	@Override
	public byte[] getUrlEncodedValue(ContextualUserStateFacade contextual_state)
	{
		return this.getUrlEncodedValue();
	}
	
	private static final long serialVersionUID = 217336187261481384L;
}
