package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * This class adds dynatrace headers to all http requests.
 */

@Deprecated
public class AddDynatraceHeaderFilter
	extends BaseFilter
	implements Serializable
{
	private VUStateDataSource _username_source;
	byte[]	_prefix_bytes;
	
	/**
	 * The prefix depends on whether a username source is given. With a source, the prefix ends in
	 * ";VU=" and the encoded username is appended at playback. Without one, the prefix ends in
	 * CRLF and is returned after the header name and separator.
	 */
	public AddDynatraceHeaderFilter ( String testcase_name, String page_name, String txn_name, VUStateDataSource source)
	{
		_username_source = source;
		StringBuffer buffer = new StringBuffer();
		buffer.append("PC=");
		buffer.append(URLEncoder.encode(testcase_name));
		// The " / " separator between test case and page name goes through the same URL encoding
		// as the names themselves.
		buffer.append(URLEncoder.encode (" / "));
		buffer.append(URLEncoder.encode(page_name));
		buffer.append(";NA=");
		buffer.append(URLEncoder.encode(txn_name));
		
		if (_username_source != null)
		{
			buffer.append(";VU=");
		}
		else
		{
			buffer.append(new String(ByteUtils.CRLF));
		}
		// getBytes() uses the platform default charset, so non-ASCII text depends on the JVM
		// default.
		_prefix_bytes = buffer.toString().getBytes();
	}
	

	/**
	 * get source offset/length into passed bytes.
	 */
	@Override 
	public FilterTarget mapFilter (HttpMessage message)
	{
		// A zero-length target at offset 0 covers no recorded bytes, so this filter replaces
		// nothing that was recorded.
		FilterTarget target = new FilterTarget();
		target._filter = this;
		target._offset = 0;
		target._length = 0;
		return target;
	}

	/**
	 * get replacement bytes
	 */
	@Override 
	public byte[] resolveFilter (HttpMessage message,
					 UserState user,
					 NetworkContext network,
					 FilterMap map,
					 FilterDataBuffer buffer,
					 FilterTarget target)
	throws OutOfDataError
	{
		if (_username_source == null)
		{
			return ByteArrayUtils.join(new byte[][] {HeaderID.DYNATRACE.getName().getBytes(), 
					HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, 
					_prefix_bytes});
		}
		else {
			// The username is resolved for each call from the current user state, so each virtual
			// user gets its own value. The layout is header name, separator, prefix, encoded
			// username, CRLF.
			return ByteArrayUtils.join(new byte[][] {HeaderID.DYNATRACE.getName().getBytes(), 
					HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, 
					_prefix_bytes, 
					_username_source.getUrlEncodedValue(new ContextualUserStateFacade(user)), 
					ByteUtils.CRLF});
		}
	}

    /**
     * get description
     */
    public CharSequence getDescription()
    {
       return TextFactory.getText("AddDynatraceHeaderFilter.description");
    }


    /**
     * @return false because this filter does not require any datasets.
     */
	@Override 
	public boolean isUsing (DataSet set)
	{
		return false;
	}
	
	/**
	 * @return 50 
	 */
	@Override 
	public int getPriority()
	{
		return (50);
	}

	/**
	 * @return 1
	 */
	@Override 
	public int getMessageSegment()
	{
		return (1);
	}
	
	public VUStateDataSource getUsernameSource()
	{
		return _username_source;
	}
	
	@Override
	public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) 
	{
		if (_username_source == null)
		{	// If there's no username source then just write the header name, separator and the prefix
			// bytes, which contain whatever the recorded values were
			return new ByteArrayDataSource(DataSourceInitializer.upgradeTag(this), ByteArrayUtils.join(new byte[][] {HeaderID.DYNATRACE.getName().getBytes(), 
					HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, 
					_prefix_bytes}));
		}
		else
		{	// if there is a username source, assemble the bytes with a placeholder and replace it with the source
			// The placeholder only marks where the username goes. The first match found in the
			// assembled bytes is taken as that place.
			byte[] dummy_username = "<username>".getBytes();
			byte[] bytes = ByteArrayUtils.join(new byte[][] {HeaderID.DYNATRACE.getName().getBytes(), 
					HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, 
					_prefix_bytes,
					dummy_username, 
					ByteUtils.CRLF});
			int location = ByteArrayUtils.findSubarray(bytes, 0, bytes.length, dummy_username);
			ConstantDataSource basesource = new ByteArrayDataSource(DataSourceInitializer.upgradeTag(this), bytes);
			// The placeholder's region is swapped for the username source, so the username stays
			// dynamic after conversion.
			return basesource.replaceRegion(location, dummy_username.length, _username_source, new DataSourceReplacementContext());
		}
	}

	static final long serialVersionUID = -6905227320287256838L;
    
}
