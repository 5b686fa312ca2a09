/*
 * Adds one fixed header line, built once in the constructor as "name: value" plus CRLF, to the
 * header segment of each message. mapFilter gives a target with offset and length both zero, so no
 * recorded bytes are covered, and resolveFilter and convertToDataSource both hand back those same
 * prebuilt bytes.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

public class AddHeaderFilter
	extends BaseFilter
	implements Serializable
{
	public AddHeaderFilter (HeaderID id, String value, int priority)
	{
		this (id.getName(), value, priority);
	}

	public AddHeaderFilter (String header, String value, int priority)
	{
		// getBytes() with no argument uses the platform default charset, so non-ASCII names or
		// values encode according to the running JVM.
		_header_bytes = (header + ": " + value + "\r\n").getBytes();
		_priority = priority;
	}
	
	/**
	 * get source offset/length into passed bytes.
	 */
	@Override 
	public FilterTarget mapFilter (HttpMessage message)
	{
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
	{
		return _header_bytes;
	}

    /**
     * get description
     */
    public CharSequence getDescription()
    {
       // Dropping the last two bytes strips the trailing CRLF, so the description shows only
       // "name: value".
       return TextFactory.getText
        ("AddHeaderFilter.description",
         new Object[] {new String (_header_bytes, 0, _header_bytes.length - 2)});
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
	 * @return _priority 
	 */
	@Override 
	public int getPriority()
	{
		return _priority;
	}

	/**
	 * @return 1
	 */
	@Override 
	public int getMessageSegment()
	{
		// Segment 1 is the one the header-based filters here use; ContentFilter, which reads the
		// body, uses 2.
		return (1);
	}

	@Override
	public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) 
	{
		return FixedValueSource.createFromPreEncodedHttpHeaderValue(_header_bytes);
	}
	
    static final long serialVersionUID = -6905227320287256838L;
    
	byte[]	_header_bytes;
	int  	_priority;
}
