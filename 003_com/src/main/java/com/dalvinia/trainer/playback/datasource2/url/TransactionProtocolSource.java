/*
 * Generates the URL scheme prefix from the transaction being played back rather than from recorded
 * bytes. The same source therefore serves both plain and secure transactions, and
 * BaseUrlDataSource can recreate it whenever its protocol child is removed.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

class TransactionProtocolSource extends AbstractDataSource implements DataSource
{
	public TransactionProtocolSource(DataSourceInitializer a_context)
	{
		super(a_context);
	}
	@Override
	public void write(DataSourceAssembler a_output) throws OutOfDataError
	{
		byte[] bytes = HTTP_PROTOCOL_FULL;
		if (a_output.getTransaction ().isSecure ())
		{
			bytes = HTTPS_PROTOCOL_FULL;
		}
		a_output.write (bytes);
	}
	@Override
	public String toString()
	{
		return TextFactory.getText ("protocol");
	}
	private static final byte[] HTTPS_PROTOCOL_FULL = "https://".getBytes ();
	private static final byte[] HTTP_PROTOCOL_FULL = "http://".getBytes ();

	private static final long serialVersionUID = -4165789994611510343L;
}
