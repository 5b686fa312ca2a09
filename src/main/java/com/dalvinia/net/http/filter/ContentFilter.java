package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

public class ContentFilter extends BaseFilter implements Serializable {

    //
    // Member area
    //

    private int _offset = -1;
    /**
     * The -1 defaults are always overwritten by both constructors.
     */
    private int _length = -1;

    private String _variable_name = null;
    private ParamID _param_id = null;

    private int _priority = 0;

    static final long serialVersionUID = -5146541410590179879L;

    //
    // Constructor area
    //

    public ContentFilter( int offset, int length, String variable_name, int priority )
    // Filter with variable
    {
        _offset = offset;
        _length = length;

        // Assign
        _variable_name = variable_name;
        _priority = priority;
    }

    public ContentFilter( int offset, int length, ParamID param_id, int priority )
    // Filter with parameter
    {
        _offset = offset;
        _length = length;

        // Assign
        _param_id = param_id;
        _priority = priority;
    }

    //
    // Implementation area - HttpFilter
    //

    public FilterTarget mapFilter( HttpMessage message )
    // This is a static filter, so it always maps to the fixed offset and
    // length given at construction. This assumes there is enough data in
    // the buffer to cover this area of offset and length
    {
        // Target the region
        FilterTarget target = new FilterTarget();
        target._filter = this;
        target._offset = _offset;
        target._length = _length;

        return target;
    }

    public byte[] resolveFilter(
            HttpMessage message, UserState user, NetworkContext network,
            FilterMap filter_map, FilterDataBuffer buffer,
            FilterTarget target
            ) throws OutOfDataError {
        byte[] result;
        // A variable name, when set, selects the variable source; otherwise the parameter is used.
        if( _variable_name != null )
            result = user.getVariable(_variable_name);
        else
            result = user.getParameterProvider().getEncodedValue(_param_id);

        // Debug
        if( _debug_show_filtration )
        {
            // Describe what is getting replaced and the with data
            String replaced_content = new String( message.getBody().peekBytes(), _offset, _length );
            Debug.log.out( "ContentFilter.resolveFilter(): replace '" + replaced_content + "' with '" + new String(result) + "'" );
        }

        return result;

    }

    //
    // Interface area - Object
    //

    /**
     * return human readable description of this filter
     */
    public CharSequence getDescription() {
        return TextFactory.getText("ContentFilter.description", new Object[]{ BaseVUDataSource.suggestDataFieldDescriptionFor(this, _variable_name == null)});
    }


    protected URLEncoder getResultUrlEncoding() {
        // Form URL encoding applies only to parameter values; variable values are output verbatim.
        return _variable_name==null ? URLEncoder.FORM_URL_ENCODER : null;
    }

    public ParamID getParamID() {
        return _param_id;
        
    }

    public void setParamID( ParamID paramid ) {
        _param_id = paramid;
    }

    //
    // Accessible area
    //

    public String getVariableName()
    // Override
    {
        return _variable_name;
    }

    public int getPriority()
    {
        return _priority;
    }

    public int getMessageSegment()
    {
        // The offsets are read against the message body, unlike the header filters, which return
        // 1.
        return 2;
    }
}
