/*
 * Overwrites the value of one HTTP header with fixed bytes held by the filter. mapFilter finds the
 * header's index in the message's header map and targets just its value. resolveFilter ignores the
 * user and network state and returns the stored bytes. isUsing reports no dataset use.
 * convertToDataSource turns the bytes into a fixed-value source that treats them as an
 * already-encoded header value.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

public class HeaderValueConstantFilter
    extends BaseFilter
    implements Serializable
{
    public HeaderValueConstantFilter(
        final HeaderID        header_id,
        final String          value,
        final int             priority)
    {
        _header_id = header_id;
        // Converted once with the platform default charset; a null value throws
        // NullPointerException here.
        _value = value.getBytes();
        _priority = priority;
    }


    public FilterTarget
    mapFilter(
        final HttpMessage    message)
    {
        final HeaderSetMap   map = message.getHeaders().getMap();
        final FilterTarget   target  = new FilterTarget();

        final int    index = map.findHeaderIndex( _header_id );
        // A message without this header gets no replacement.
        if( index == -1 ) {
            return null;
        }

        // Only the header's value is targeted; the header name is kept.
        target._offset = map.getHeaderValueIndex( index );
        target._length = map.getHeaderValueLength( index );
        target._filter = this;

        return target;
    }


    public byte []
    resolveFilter(
        final HttpMessage         message,
        final UserState           user,
        final NetworkContext   network,
        final FilterMap           map,
        final FilterDataBuffer buffer,
        final FilterTarget     target)
    {
        // Returns the stored array itself, so any change a caller makes to it alters every later
        // result; setValue likewise keeps the reference it is given.
        return _value;
    }


    public CharSequence
    getDescription()
    {
        return TextFactory.getText(
            "HeaderValueConstantFilter.description",
            new Object [] { _header_id, new String( _value ) }
        );
    }


    public int  getPriority()       { return _priority; }
    /**
     * Segment 1, unlike the form filters, which use 2.
     */
    public int  getMessageSegment() { return 1; }
    public boolean isUsing(final DataSet    dataset)     { return false; }
    public HeaderID    getHeaderID() { return _header_id; }
    public byte []     getValue()    { return _value; }
    public void        setValue(byte [] value){ _value = value; }


    @Override
    public DataSource
    convertToDataSource(
        final byte []                    recorded_bytes,
        final int                        offset,
        final int                        length)
    {
        // The recorded bytes, offset and length are not used; the stored value alone defines the
        // source.
        return FixedValueSource.createFromPreEncodedHttpHeaderValue( _value );
    }


    private HeaderID    _header_id;
    private byte []     _value;
    private int         _priority;

   static final long serialVersionUID = -3063717810252634318L;
}
