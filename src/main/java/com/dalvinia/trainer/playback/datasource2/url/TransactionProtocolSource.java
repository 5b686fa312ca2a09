package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

public class TransactionProtocolSource extends AbstractDataSource<Http> implements DataSource<Http>
{
	public TransactionProtocolSource(DataSourceInitializer init)
	{
		super(init);
	}

	@Override
	public void write(Http assembler) throws OutOfDataError
	{
		// Plain http is the default, and the prefix switches only when isSecure is true.
		byte[] protocol = HTTP_PROTOCOL_FULL;
		if(assembler.getAssembler().getTransaction().isSecure())
			protocol = HTTPS_PROTOCOL_FULL;
		assembler.getAssembler().write(protocol);
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("protocol");
	}

	/**
	 * getBytes uses the platform default charset; these ASCII-only strings encode to the same
	 * bytes in common charsets.
	 */
	private static final byte[] HTTPS_PROTOCOL_FULL = "https://".getBytes();
	private static final byte[] HTTP_PROTOCOL_FULL = "http://".getBytes();
	
	private static final long serialVersionUID = -4165789994611510343L;
}
