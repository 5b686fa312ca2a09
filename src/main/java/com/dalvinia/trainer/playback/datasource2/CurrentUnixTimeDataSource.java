/*
 * Writes the current wall-clock time as decimal milliseconds since the Unix epoch, encoded with
 * the platform default charset.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;

public class CurrentUnixTimeDataSource 
	<Implementation extends IDataSourceAssembler>
	extends AbstractDataSource<Implementation>
	implements Serializable
{
	public CurrentUnixTimeDataSource(DataSourceInitializer init)
	{
		super(init);
	}
	
	
	@Override
	public void write(Implementation assembler) throws OutOfDataError
	{
		// A fresh value is read on every write, so each assembly gets the time of that call.
		assembler.getAssembler().write(Long.toString(System.currentTimeMillis()).getBytes());
	}
	
	
	@Override
	public String toString()
	{
		return TextFactory.getText("CurrentUnixTimeDataSource.name");
	}

	
	private static final long serialVersionUID = 8666899838718728603L;
}
