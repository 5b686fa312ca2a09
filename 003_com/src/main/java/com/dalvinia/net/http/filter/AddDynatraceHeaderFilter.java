/*
 * Builds one header value from three strings in the constructor and emits it under the header name
 * from HeaderID.DYNATRACE. With a username source, the stored prefix ends at ";VU=", and each
 * resolveFilter call appends that source's URL-encoded value for the current user state plus CRLF.
 * Without one, the prefix already ends with CRLF and is emitted as is. convertToDataSource builds
 * the same header as a data source, with the username source spliced in where resolveFilter puts
 * the value.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * A filter that adds a Dynatrace header to all messages.
 */
public class
AddDynatraceHeaderFilter extends BaseFilter
    implements Serializable
{
/**
 * When null, the header carries only the PC and NA parts; this also decides how _prefix_bytes
 * ends.
 */
private VUStateDataSource _username_source;
/**
 * Header value without the name and separator; it ends with CRLF only when _username_source is
 * null.
 */
byte[] _prefix_bytes;
static final long serialVersionUID = -6905227320287256838L;

//
// PUBLIC INSTANCE METHODS.
//

public
AddDynatraceHeaderFilter(
    String pc,
    String sub,
    String na,
    VUStateDataSource usource)
{
    _username_source = usource;

    StringBuffer sb = new StringBuffer();
    // Each input is URL-encoded on its own, and so is the " / " joining pc and sub: pc "A", sub
    // "B", na "C" give "PC=A", the encoded separator, then "B;NA=C".
    sb.append("PC=")
        .append(URLEncoder.encode(pc))
        .append(URLEncoder.encode(" / "))
        .append(URLEncoder.encode(sub))
        .append(";NA=")
        .append(URLEncoder.encode(na));

    if (_username_source != null)
    {
        // Left open so the per-user value and the closing CRLF can be appended at resolve time.
        sb.append(";VU=");
    }
    else
    {
        sb.append(new String(HttpConstants.CRLF));
    }

    _prefix_bytes = sb.toString().getBytes();
}

@Override
public FilterTarget
mapFilter(HttpMessage message)
{
    // Zero length at offset 0, so the target covers none of the message's existing bytes.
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
    throws OutOfDataError
{
    byte[] dataBytes;

    if (_username_source == null)
    {
        dataBytes = ByteArrayUtils.join(HeaderID.DYNATRACE.getName().getBytes(), HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, _prefix_bytes);
    }
    else
    {
        // The username value can differ for each user state, so this join is done on every call
        // rather than stored.
        dataBytes = ByteArrayUtils.join(HeaderID.DYNATRACE.getName().getBytes(), HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, _prefix_bytes, _username_source.getUrlEncodedValue(ustate), HttpConstants.CRLF);
    }

    return dataBytes;
}

/**
 * Returns a description of this action. 
 */
@Override
public CharSequence
getDescription(
    )
{
    return TextFactory.getText("AddDynatraceHeaderFilter.description");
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
    // Returns false even when a username source is set.
    return false;
}

/**
 * Returns the priority for this filter.
 *
 * @return the priority
 */
public int
getPriority()
{
    return 50;
}

/**
 * Returns the segment of a message to which this filter applies.
 *
 * @return the appropriate message segment as an integer constant.
 */
public int
getMessageSegment()
{
    return 1;
}

public VUStateDataSource getUsernameSource()
{
    return _username_source;
}

@Override
public DataSource convertToDataSource(byte[] body, int offset, int length)
{
    if (_username_source == null)
    {
        return new ByteArrayDataSource(DataSourceInitializer.upgradeTag(this), ByteArrayUtils.join(HeaderID.DYNATRACE.getName().getBytes(), HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, _prefix_bytes));
    }
    else
    {
        // A placeholder is joined where the username goes, found again by findSubarray, and that
        // region is replaced by _username_source. The data source then yields the same bytes that
        // resolveFilter builds.
        byte[] usernameParamName = "<username>".getBytes();
        byte[] newBody = ByteArrayUtils.join(HeaderID.DYNATRACE.getName().getBytes(), HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES, _prefix_bytes, usernameParamName, HttpConstants.CRLF);
        int paramNameIndex = ByteArrayUtils.findSubarray(newBody, 0, newBody.length, usernameParamName);
        return new ByteArrayDataSource(DataSourceInitializer.upgradeTag(this), newBody).replaceRegion(paramNameIndex, usernameParamName.length, _username_source, new DataSourceReplacementContext());
    }
}
}
