package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * Overrides part of a query parameter value.
 * <p>
 * This filter looks for the recorded content within a query parameter
 * value and replaces that content with the value of a user state variable.
 */
public class UrlQueryParameterPartialValueFilter extends BaseFilter implements Serializable
{
    /**
     * Constructor.
     */
    public UrlQueryParameterPartialValueFilter(int parameter,
                                               String variable_name,
                                               byte[] content,
                                               int priority)
    {
        // The content is kept as given, not copied; later changes to the caller's array show up in
        // matching and descriptions.
        _parameter = parameter;
        _variable_name = variable_name;
        _replace_content = content;
        _priority = priority;
    }

    /*
    * @see BaseFilter#mapFilter(HttpMessage)
    */
    @Override
    public FilterTarget mapFilter(HttpMessage message)
    {
        // Build the filter target, and set this filter into it
        // for future reference.
        FilterTarget target = new FilterTarget();

        target._filter = this;

        // Get the request URI and get determine the range of the parameter value.
        RequestLine req = ((HttpRequest)message).getRequestLine();
        HttpUrl     url = req.getUrl();

        // These positions are searched inside req.peekBytes() below, so they are taken as offsets
        // into the request line bytes.
        target._offset = url.getQueryParameterValueStart(_parameter);
        target._length = url.getQueryParameterValueLength(_parameter);

        // Make sure it is there.
        int found = ByteArrayUtils.findSubarray(req.peekBytes(),
                                                target._offset,
                                                target._length,
                                                _replace_content);

        // The recorded content does not occur in this parameter value, so the filter does not
        // apply to this message.
        if (found < 0)
        {
            return null;
        }

        // Narrow the target to the content found within the value.
        target._length = Math.min(_replace_content.length, target._length + target._offset - found);
        // The length above is computed first because it needs the value's end, which is the old
        // offset plus length. Example: value at 10 with length 8 (end 18) and 3 content bytes
        // found at 14 gives length min(3, 4) = 3 and offset 14.
        target._offset = found;

        return target;
    }

    /**
     * Resolves filter for a given filter target.
     * <p>
     * This particular method returns the encoded value of the user state
     * variable that replaces the content found in the query parameter value.
     */
    @Override
    public byte[] resolveFilter(HttpMessage      message,
                                UserState        user,
                                NetworkContext   network,
                                FilterMap        map,
                                FilterDataBuffer buffer,
                                FilterTarget     target) throws OutOfDataError
    {
    	// The returned bytes replace only the matched range, not the whole parameter value. An
    	// OutOfDataError from here reaches the caller.
    	byte[] result = user.getEncodedVariable(_variable_name);
    	
        if (_debug_show_filtration)
        {
            // new String uses the platform default charset. This affects only the log text.
            Debug.log.out("UrlQueryParameterFilter.resolveFilter(): replacing URL parameter #" + _parameter + " with " + new String(result) +
                          "\n  in: " + message.getStartLine());
        }
        return result;
    }

    /**
     * Returns required query parameter URL encoding.
     * <p>
     * This particular method returns {@link URLEncoder#URI_QUERY_PARAMETER_COMPONENT}
     * constant.
     */
    @Override
    protected URLEncoder getResultUrlEncoding()
    {
        // The replacement is treated as a query parameter component when encoding is applied.
        return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
    }

    @Override
    public CharSequence getDescription()
    {
        // The arguments are the recorded content, the parameter index and the suggested data field
        // description, in that order; the message text depends on this order.
        return TextFactory.getText("UrlQueryParameterPartialValueFilter.description",
                                   new Object[] { new String(_replace_content), Integer.valueOf(_parameter), BaseVUDataSource.suggestDataFieldDescriptionFor(this, true) });
    }

    /**
     * Accessor for the parameter index.
     */
    public int getParameterIndex()
    {
        return _parameter;
    }

    @Override
    public String getVariableName()
    {
        return _variable_name;
    }

    @Override
    public int getPriority()
    {
        return _priority;
    }

    /**
     * This implementation returns 0 indicating the message segment doesn't matter.
     */
    @Override
    public int getMessageSegment()
    {
        return 0;
    }

    /**
     * Overrides Object.toString().
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(80);
        if (_tag != null)
        {
            buf.append('[');
            buf.append(_tag);
            buf.append("] ");
        }
        buf.append("Filter Query parameter value ");
        buf.append(_parameter);
        buf.append(" with dynamic segment=").append(new String(_replace_content));
        buf.append(" from user state variable ");
        buf.append(_variable_name);
        return buf.toString();
    }

    /** Content to replace.  */
    private final byte[] _replace_content;

    /** Parameter index. */
    private final int _parameter;

    /** This variable's name. */
    private final String _variable_name;

    /** for sorting within the range */
    private final int _priority;

    /**
     * Keep this fixed while the serialized fields stay compatible, so that saved filters still
     * deserialize.
     */
    private static final long serialVersionUID = -1756538418862211632L;
}
