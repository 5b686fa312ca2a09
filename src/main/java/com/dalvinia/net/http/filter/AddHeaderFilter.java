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

public class AddHeaderFilter extends BaseFilter implements Serializable {

    byte[] _header_bytes;
    int _priority;
    static final long serialVersionUID = -6905227320287256838L;

    /**
     * creates a new filter with the given header text
     * @param header_id a header ID
     * @param value one or more values to be assigned to the header
     */
    public AddHeaderFilter(HeaderID header_id, String value, int priority) {
        this( header_id.getName(), value, priority );
    }

    /**
     * creates a new filter with the given header text
     * @param header_name the header name
     * @param value one or more values to be assigned to the header separated by commas
     */
    public AddHeaderFilter(String header_name, String value, int priority ) {
        // The full header line is built once, separator and CRLF included, using the platform
        // default charset. For example, "Accept" and "text/html" give "Accept: text/html\r\n",
        // which is 19 bytes.
        _header_bytes = ( header_name +": " + value +"\r\n").getBytes();
        _priority = priority;
    }

	public FilterTarget mapFilter(HttpMessage message) {
	    FilterTarget target = new FilterTarget();
	    target._filter = this;
	    // A zero-length target at offset 0 covers no recorded bytes.
	    target._offset = 0;
        target._length = 0;
        return target;
    }

    public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map, FilterDataBuffer buffer, FilterTarget target )
    // As a part of resolving, the value would be retrieved. But since
    // the value is static (does not need to be retrieved) an array that
    // contains the header line is returned, terminated by \r\n.
    {
        // The same array is returned on every call.
        return _header_bytes;
	}

    //
    // Accessible area
    //

	public CharSequence getDescription() {
		// The length minus 2 drops the trailing CRLF from the description.
		return TextFactory.getText("AddHeaderFilter.description", new Object[]{new String( _header_bytes, 0, _header_bytes.length - 2 )});
	}

    public boolean isUsing(DataSet datasets)
    // For use with validating datasets
    {
        return false;
	}

    public int getPriority() {
		return _priority;
	}

    public int getMessageSegment() {
        return 1;
    }

    @Override
    public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) {
        // The fixed value is the whole prebuilt line, CRLF included, not just the header value.
        return FixedValueSource.createFromPreEncodedHttpHeaderValue(_header_bytes);
    }
}
