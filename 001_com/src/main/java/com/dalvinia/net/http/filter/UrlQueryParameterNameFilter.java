/*
 * Replaces the name part of one URL query parameter in the request line, picked by its index, with
 * bytes from a user state variable or a data set parameter. mapFilter targets only the name, so
 * the '=' and any value after it are left unchanged, and resolveFilter returns the replacement,
 * which the user state or parameter provider encodes. As in the value filter, the setters keep the
 * variable name and the parameter ID from both being set, and resolution uses the parameter ID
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
 * This class creates a filter which will replace the name portion of a name=value pair provided in the URL
 * query parameters of the HTTP request line.
 */
public class UrlQueryParameterNameFilter extends BaseFilter implements Serializable {
    
    public UrlQueryParameterNameFilter(int parameter, String variable_name, int priority) {
        _parameter = parameter;
        _priority = priority;
        _variable_name = variable_name;
    }
    public UrlQueryParameterNameFilter(int parameter, ParamID param_id, int priority) {
        _parameter = parameter;
        _priority = priority;
        _param_id = param_id;
    }
    /**
     * The target starts where the parameter starts and spans the name length. For "id=42" that is
     * the 2 bytes "id", so the name is swapped and "=42" is kept.
     */
    public FilterTarget mapFilter(HttpMessage message) {
        FilterTarget filter_target = new FilterTarget();
        filter_target._filter = this;
        HttpUrl url = ((HttpRequest) message).getRequestLine().getUrl();
        filter_target._offset = url.getQueryParameterStart(_parameter);
        filter_target._length = url.getQueryParameterNameLength(_parameter);
        return filter_target;
    }
    public byte[] resolveFilter(HttpMessage message, UserState user_state, NetworkContext network_context,
                                FilterMap filters, FilterDataBuffer filter_data_buffer, FilterTarget target) throws OutOfDataError {
        byte[] replacement_bytes = null;
        // A variable name has priority over the parameter ID.
        if (_variable_name != null) {
            replacement_bytes = user_state.getEncodedVariable(_variable_name);
        } else {
            replacement_bytes = user_state.getParameterProvider().getEncodedValue(_param_id);
        }
        // Debug output re-reads the current parameter name from the URL so the log shows both the
        // old name and the new one.
        if (_debug_show_filtration) {
            HttpUrl url = ((HttpRequest) message).getRequestLine().getUrl();
            Debug.log.out("UrlQueryParameterNameFilter.resolveFilter(): replacing URL parameter name " +
                          url.getQueryParameterName(_parameter) + "(#" + _parameter +
                          ") with " + new String(replacement_bytes) + "\n  in: " + message.getStartLine());
        }
        return replacement_bytes;
    }
    /**
     * Names are encoded as query parameter components, the same as parameter values.
     */
    protected URLEncoder getResultUrlEncoding() {
        return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
    }
    public CharSequence getDescription() {
        return TextFactory.getText("UrlQueryParameterNameFilter.description",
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
     * Uses the same layout as the value filter's toString: an optional bracketed tag, then the
     * parameter index and the value source.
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
    static final long serialVersionUID = -5684113162568693288L;
}
