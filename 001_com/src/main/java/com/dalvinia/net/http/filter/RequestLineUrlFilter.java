package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * This class creates a filter which will replace some portion of the URL in the request line.
 */
public class RequestLineUrlFilter extends BaseFilter implements Serializable {
    /**
     * Each constructor sets exactly one value source (variable, cookie or parameter); the others
     * stay null.
     */
    public RequestLineUrlFilter(byte[] target, String variable_name, int priority) {
        _target = target;
        _variable_name = variable_name;
        _priority = priority;
    }
    public RequestLineUrlFilter(byte[] target, byte[] cookie_name, int priority) {
        _target = target;
        _cookie_name = cookie_name;
        _priority = priority;
    }
    public RequestLineUrlFilter(String target, ParamID param_id, int priority) {
        // Converted with the platform default charset, so non-ASCII targets match only if the
        // request line was encoded the same way.
        _target = target.getBytes();
        _param_id = param_id;
        _priority = priority;
    }
    public FilterTarget mapFilter(HttpMessage message) {
        RequestLine request_line = ((HttpRequest) message).getRequestLine();
        // Scans the whole request line, terminators included, for the first occurrence of the
        // target; later occurrences are never replaced.
        int url_start_index = ByteArrayUtils.findSubarray(request_line.peekBytes(),
                                                          0,
                                                          request_line.getLengthWithLineTerminators(),
                                                          _target);
        // When the target is absent, null is returned and this request is left untouched.
        if (url_start_index >= 0) {
            FilterTarget filter_target = new FilterTarget();
            filter_target._filter = this;
            // The offset is relative to the start of the request line bytes, not the URL.
            filter_target._offset = url_start_index;
            filter_target._length = _target.length;
            if (_debug_show_mapping) {
                Debug.log.out("RequestLineUrlFilter.mapFilter() - resolved to replace '" +
                              new String(request_line.peekBytes(), filter_target._offset, filter_target._length) +
                              "' in '" + request_line.toString() + "'");
            }
            return filter_target;
        }
        return null;
    }
    public byte[] resolveFilter(HttpMessage message, UserState user_state, NetworkContext network_context,
                                FilterMap filters, FilterDataBuffer filter_data_buffer, FilterTarget target)
            throws OutOfDataError {
        URLEncoder encoder = getResultUrlEncoding();
        byte[] replacement_bytes = null;
        // Sources are tried in a fixed order: variable, then cookie, then data set parameter. A
        // cookie name, if set, still wins over a parameter ID, since neither setter clears it.
        if (_variable_name != null) {
            replacement_bytes = encoder.toEncodedForm(user_state.getVariable(_variable_name));
        } else if (_cookie_name != null) {
            try {
                replacement_bytes = encoder.toEncodedForm(user_state.getCookieJar().peekValue(_cookie_name));
            } catch (NullPointerException e) {
                //  A missing cookie surfaces as a NullPointerException.
                throw (new MissingCookieError(new String(_cookie_name)));
            }
            
        } else {
            // Reached only when neither a variable nor a cookie name is set; a null parameter ID
            // is passed through as is.
            replacement_bytes = encoder.toEncodedForm(user_state.getParameterProvider().getByteValue(_param_id));
        }
        if (_debug_show_filtration) {
            Debug.log.out("RequestLineUrlFilter.resolveFilter() - replacing source with '" +
                          new String(replacement_bytes) + "'");
        }
        return replacement_bytes;
    }
    /**
     * With no encoder set, values are encoded as a URI query parameter component.
     */
    public URLEncoder getResultUrlEncoding() {
        URLEncoder encoder = _encoder;
        if (encoder == null) {
            encoder = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
        }
        return encoder;
    }
    public CharSequence getDescription() {
        CharSequence value_description = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
        // Only the cookie-backed form lacks a data-field description, so the text falls back to
        // naming the cookie.
        if (value_description == null) {
            value_description = TextFactory.getText("Cookie_X_value", new Object[]{new String(_cookie_name)});
        }
        return TextFactory.getText("RequestLineUrlFilter.description",
                                   new Object[]{new String(_target), value_description});
    }

    /**
     * Gets the name of the user state variable which holds the value to be substituted into the request URL.
     * @return the user state variable name of the value to be substituted into the request URL.
     *         Null if this filter is not configured to replace the request URL with a value from a user state variable.
     */
    public String getVariableName() {
        return _variable_name;
    }
    /**
     * Sets the name of the user state variable containing the value to be substituted into the request URL.
     * Note that calling this method <font color="red">resets the parameter ID</font> to null.
     * @param variable_name - name of the user state variable that contains the value substituted into the request URL.
     */
    public void setVariableName(String variable_name) {
        // Only the parameter ID is cleared; a variable name still takes precedence over a cookie
        // name in resolveFilter.
        _variable_name = variable_name;
        _param_id = null; //  Change to a user state variable must nullify the parameter ID.
    }
    /**
     * Gets the ID value for the data set parameter for the data set value to be substituted into the request URL.
     * @return the ID value for the data set parameter for the data set value to be substituted into the request URL.
     *         Returns null if data set parameters are not used.
     */
    public ParamID getParamID() {
        return _param_id;
    }
    /**
     * Sets the data set parameter ID for the data set value to be substituted into the request URL.
     * Note that calling this method <font color="red">resets the variable name</font> to null to avoid ambiguity.
     * @param param_id - data set parameter ID that points to the data set value to be substituted into the
     *                   request URL.
     */
    public void setParamID(ParamID param_id) {
        _param_id = param_id;
        _variable_name = null; //  Change to parameter ID clears the variable name.
    }
    public byte[] getCookieName() {
        return _cookie_name;
    }
    public boolean isUsing(DataSet data_set) {
        // Only parameter-backed filters draw on a data set; variable and cookie sources always
        // report false.
        return ((_param_id != null) && _param_id.usesDataSet(data_set));
    }
    public int getPriority() {
        return _priority;
    }
    public int getMessageSegment() {
        // Segment 0: offsets from mapFilter point into the request line.
        return 0;
    }
    /**
     * Gets the unique target bytes that are to be replaced in request line URL use by this filter.
     * @return the unique portion of the request URL to be replaced.
     */
    public byte[] getTarget() {
        return _target;
    }
    public void setUrlEncoder(URLEncoder url_encoder) {
        _encoder = url_encoder;
    }
    private byte[] _target = null;
    private String _variable_name = null;
    private ParamID _param_id = null;
    private int _priority = 0;
    private URLEncoder _encoder = null;
    private byte[] _cookie_name = null;
    static final long serialVersionUID = 2095255057297876142L;
    public String toString() {
        return "RequestLineUrlFilter" + getSuperString();
    }
    /**
     * Reports the source in the order variable, parameter, cookie, or "unknown configuration" when
     * none is set.
     */
    public String getSuperString() {
        if (_variable_name != null) {
            return (", replace '" + (new String(_target)) +
                    "' with userstate variable " + _variable_name) +
                    super.toString();
        } else if (_param_id != null) {
            return (", replace '" + new String(_target) +
                    "' with dataset parameter " + _param_id) +
                    super.toString();
        } else if (_cookie_name != null) {
            return (", replace '" + new String(_target) +
                    "' with cookie " + new String(_cookie_name)) +
                    super.toString();
        }
        return (", unknown configuration") + super.toString();
    }
}
