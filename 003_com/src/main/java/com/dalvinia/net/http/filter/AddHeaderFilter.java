/*
 * Formats one header line from a name and value in the constructor and returns those same bytes
 * for every message, at the given priority. mapFilter gives each message a zero-length target at
 * offset 0. The description and the data source are both derived from the stored bytes.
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

public class
AddHeaderFilter extends BaseFilter
    implements Serializable
{
//
// INSTANCE FIELDS.
//

byte[] _header_bytes;
int _priority;
static final long serialVersionUID = -6905227320287256838L;

//
// PUBLIC INSTANCE METHODS.
//

public
AddHeaderFilter(
    HeaderID id,
    String value,
    int priority
    )
{
    this( id.getName(), value, priority );
}

public
AddHeaderFilter(
    String name,
    String value,
    int priority
    )
{
    StringBuilder builder = new StringBuilder( );
    // Name "X-A" and value "1" give "X-A: 1\r\n", using the platform default charset.
    // getDescription relies on the two trailing bytes.
    builder.append( name ).append( ": " ).append( value ).append( "\r\n" );
    _header_bytes = builder.toString( ).getBytes( );
    _priority = priority;
}

@Override
public FilterTarget
mapFilter(
    HttpMessage message
    )
{
    FilterTarget target = new FilterTarget();
    target._filter = this;
    target._offset = 0;
    target._length = 0;
    return target;
}

@Override
public byte[]
resolveFilter(
    HttpMessage message,
    UserState ustate,
    NetworkContext context,
     FilterMap map,
    FilterDataBuffer mbuffer,
    FilterTarget filter
    )
{
    // Returns the stored array itself, not a copy, whatever message or state is passed.
    return _header_bytes;
}

/**
 * Returns a description of this action. 
 */
@Override
public CharSequence
getDescription(
    )
{
    // Drops the final two bytes, the CRLF, so "X-A: 1\r\n" is described as "X-A: 1".
    return TextFactory.getText
        ( "AddHeaderFilter.description",
            new String( _header_bytes, 0, _header_bytes.length-2 ) );
}
/**
 * Determines if a given dataset is used by this object.
 * 
 * @param set       Possible dataset.
 * 
 * @return <i>true</i> if the parameter takes information from this dataset; <i>false</i> otherwise.
 */
@Override
public boolean
isUsing(
    DataSet set
    )
{
    return false;
}

@Override
public int
getPriority(
    )
{
    return _priority;
}
@Override
public int
getMessageSegment(
    )
{
    return 1;
}

@Override
public DataSource convertToDataSource(byte[] body, int offset, int length)
{
    return FixedValueSource.createFromPreEncodedHttpHeaderValue(_header_bytes);
}
}
