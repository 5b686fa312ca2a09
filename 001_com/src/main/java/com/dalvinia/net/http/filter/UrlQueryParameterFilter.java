/*
 * Replaces the value of one URL query parameter in the request line, picked by its index, with a
 * value taken from a user state variable or a data set parameter. mapFilter finds the byte range
 * to overwrite in the request line URL, and resolveFilter returns the replacement bytes, which the
 * user state or parameter provider hands back already encoded. The variable name and the parameter
 * ID exclude each other through the setters, and resolveFilter falls back to the parameter ID
 * whenever the variable name is null.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * This class creates a filter which will replace the value portion of a name=value pair provided in the URL
 * query parameters of the HTTP request line.
 */
public class UrlQueryParameterFilter extends BaseFilter implements Serializable {
    
    public UrlQueryParameterFilter(int parameter, String variable_name, int priority) {
        this(parameter, priority);
        _variable_name = variable_name;
    }
    public UrlQueryParameterFilter(int parameter, ParamID param_id, int priority) {
        this(parameter, priority);
        _param_id = param_id;
    }
    /**
     * Shared by both public constructors, which then set exactly one value source, so the -1
     * default of the index is always overwritten.
     */
    private UrlQueryParameterFilter(int parameter, int priority) {
        _parameter = parameter;
        _priority = priority;
    }
    public FilterTarget mapFilter(HttpMessage message) {
        FilterTarget filter_target = new FilterTarget();
        filter_target._filter = this;
        HttpUrl url = ((HttpRequest) message).getRequestLine().getUrl();
        // For a name=value pair only the value is targeted and the name and '=' stay in place;
        // otherwise the whole parameter text is replaced.
        if (url.isQueryParameterNameValuePair(_parameter)) {
            filter_target._offset = url.getQueryParameterValueStart(_parameter);
            // Example: for "id=42" the parameter length is 5 and the name length is 2, so 5 - 2 -
            // 1 = 2 bytes are targeted, starting at the '4'.
            filter_target._length = url.getQueryParameterLength(_parameter) -
                                    url.getQueryParameterNameLength(_parameter) - 1; //  -1 for the '='.
        } else {
            filter_target._offset = url.getQueryParameterStart(_parameter);
            filter_target._length = url.getQueryParameterLength(_parameter);
        }
        return filter_target;
    }
    public byte[] resolveFilter(HttpMessage message, UserState user_state, NetworkContext network_context,
                                FilterMap filters, FilterDataBuffer filter_data_buffer, FilterTarget target)
            throws OutOfDataError {
        byte[] replacement_bytes = null;
        // The variable name is checked first; the parameter ID is used only when no variable name
        // is set.
        if (_variable_name != null) {
            replacement_bytes = user_state.getEncodedVariable(_variable_name);
        } else {
            replacement_bytes = user_state.getParameterProvider().getEncodedValue(_param_id);
        }
        // Debug output only; it names the parameter index and the replacement in the context of
        // the original start line.
        if (_debug_show_filtration) {
            Debug.log.out("UrlQueryParameterFilter.resolveFilter(): replacing URL parameter #" + _parameter +
                          " with " + new String(replacement_bytes) + "\n  in: " + message.getStartLine());
        }
        return replacement_bytes;
    }
    public CharSequence getDescription() {
        return TextFactory.getText("UrlQueryParameterFilter.description",
                   new Object[]{_parameter,
                   BaseVUDataSource.suggestDataFieldDescriptionFor(this, true)});
    }
    public int getParameterIndex() {
        return _parameter;
    }

    public String getVariableName() {
        return _variable_name;
    }
    public void setVariableName(String variable_name) {
        _variable_name = variable_name;
        _param_id = null;
    }
    public ParamID getParamID() {
        return _param_id;
    }
    public void setParamID(ParamID param_id) {
        _param_id = param_id;
        _variable_name = null;
    }

    public int getPriority() {
        return _priority;
    }
    public int getMessageSegment() {
        return 0;
    }

    /**
     * Tells callers to encode replacement values as query parameter components.
     */
    protected URLEncoder getResultUrlEncoding() {
        return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
    }
    /**
     * An optional tag in brackets comes first, then the index and the value source, for example
     * "[t] Filter Query parameter value 2 from user state variable user".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(80);
        if (_tag != null) {
            buf.append('[');
            buf.append(_tag);
            buf.append("] ");
        }
        buf.append("Filter Query parameter value ");
        buf.append(_parameter);
        if (_variable_name != null) {
            buf.append(" from user state variable ");
            buf.append(_variable_name);
        } else {
            buf.append(" from parameter provider id=");
            buf.append(_param_id);
        }
        return buf.toString();
    }
    private int _parameter = -1;
    private String _variable_name = null;
    private ParamID _param_id = null;
    private int _priority = 0;
    static final long serialVersionUID = -7200059633985574755L;
}
