package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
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
 * This class creates a filter which will replace a path segment of the URL in the request line.
*/
public class UrlPathSegmentFilter extends BaseFilter implements Serializable {
    
    /**
     * Each constructor sets exactly one value source; the rest stay null.
     */
    public UrlPathSegmentFilter(int path_segment, String variable_name, int priority) {
        _segment = path_segment;
        _variable_name = variable_name;
        _priority = priority;
    }
    /**
     * The priority comes before the string here so this signature differs from the variable-name
     * constructor, which also takes (int, String, int).
     */
    public UrlPathSegmentFilter(int path_segment, int priority, String constant) {
        _segment = path_segment;
        // Stored with the platform default charset.
        _constant = constant.getBytes();
        _priority = priority;
    }
    public UrlPathSegmentFilter(int path_segment, ParamID param_id, int priority) {
        _segment = path_segment;
        _param_id = param_id;
        _priority = priority;
    }
    public UrlPathSegmentFilter(int path_segment, byte[] cookie_name, int priority) {
        _segment = path_segment;
        _cookie_name = cookie_name;
        _priority = priority;
    }
    public FilterTarget mapFilter(HttpMessage message) {
        FilterTarget target = new FilterTarget();
        target._filter = this;
        HttpUrl url = ((HttpRequest) message).getRequestLine().getUrl();
        // The whole path segment at this index is targeted; the index is passed to the URL
        // unchecked.
        target._offset = url.getPathSegmentStart(_segment);
        target._length = url.getPathSegmentLength(_segment);
        return target;
    }
    public byte[] resolveFilter(HttpMessage message, UserState user_state, NetworkContext network_context,
                                FilterMap filters, FilterDataBuffer filter_data_buffer, FilterTarget target)
            throws OutOfDataError {
        // Sources are tried in a fixed order: constant, variable, cookie, then data set parameter.
        // Constant and cookie values are encoded here; variable and parameter values come back
        // already encoded.
        if (_constant != null) {
            return URLEncoder.encode(_constant);
        } else if (_variable_name != null) {
            return user_state.getEncodedVariable(_variable_name);
        } else if (_cookie_name != null) {
            return URLEncoder.encode(user_state.getCookieJar().peekValue(_cookie_name));
        }
        // Reached only when no other source is set; a null parameter ID is passed through as is.
        return user_state.getParameterProvider().getEncodedValue(_param_id);
    }
    protected URLEncoder getResultUrlEncoding() {
        return URLEncoder.PATH_SEGMENT_ENCODER;
    }
    public CharSequence getDescription() {
        CharSequence replacement_description = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
        // Without a data-field description the text falls back to the quoted constant, the only
        // source lacking one.
        if (replacement_description != null) {
            return TextFactory.getText("UrlPathSegmentFilter.description",
                                       new Object[]{_segment, replacement_description});
        }
        return TextFactory.getText("UrlPathSegmentFilter.description",
                                   new Object[]{_segment, "'" + new String(_constant) + "'"});
    }

    /**
     * Gets the name of the user state variable which holds the value for replacing the URL path segment.
     * @return the user state variable name of the value which will replace the filtered URL path segment.
     *         Null if this filter is not configured to replace the URL path segment with a value from a variable.
     */
    public String getVariableName() {
        return _variable_name;
    }
    /**
     * Sets the name of the user state variable with the value that should replace the path segment.
     * Note that calling this method <font color="red">resets the parameter ID</font> to null.
     * @param variable_name - name of the user state variable that contains the value substituted into the path segment.
     */
    public void setVariableName(String variable_name) {
        // The constant and cookie name are left as they are; a constant still overrides the
        // variable in resolveFilter.
        _variable_name = variable_name;
        _param_id = null; //  Change to a user state variable must nullify the parameter ID.
    }
    /**
     * Gets the ID value for the data set parameter for the data set value to be substituted into the path segment.
     * @return the ID value for the data set parameter for the data set value to be substituted into the path segment.
     *         Returns null if data set parameters are not used.
     */
    public ParamID getParamID() {
        return _param_id;
    }
    /**
     * Sets the data set parameter ID for the data set value to be substituted into the path segment.
     * Note that calling this method <font color="red">resets the variable name</font> to null to avoid ambiguity.
     * @param param_id - data set parameter ID that points to the data set value to be substituted into the
     *                   URL path segment.
     */
    public void setParamID(ParamID param_id) {
        _param_id = param_id;
        _variable_name = null; //  Change to parameter ID clears the variable name.
    }
    public byte[] getConstant() {
        return _constant;
    }
    public byte[] getCookieName() {
        return _cookie_name;
    }
    public int getPathSegment() {
        return _segment;
    }
    public int getPriority() {
        return _priority;
    }
    public int getMessageSegment() {
        // Segment 0: offsets point into the request line.
        return 0;
    }
    protected int _segment = 0;
    private byte[] _constant = null;
    private String _variable_name = null;
    private byte[] _cookie_name = null;
    private ParamID _param_id = null;
    private int _priority = 0;
    static final long serialVersionUID = 7408553299785134858L;
}
