/*
 * Replaces a fixed byte range of the message body with a value resolved at playback, taken either
 * from a per-user variable or from a dataset parameter. The constructor used decides which: a
 * non-null _variable_name selects the variable path in resolveFilter, getResultUrlEncoding and
 * getDescription, and otherwise _param_id is used. mapFilter returns the stored range unchanged
 * for every message, so the offsets must match the body each message carries.
 */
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

public class ContentFilter
    extends BaseFilter
    implements Serializable
{

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    /**
     * Create a new instance for a specific variable
     */
    public ContentFilter (int offset, int length, String variable_name, int priority)
    {
        // Offset and length index into the body bytes, as the debug output in resolveFilter shows;
        // neither is checked here.
        _offset = offset;
        _length = length;
        _variable_name = variable_name;
        _priority = priority;
    }

    /**
     * Create a new instance for a specific parameter
     */
    public ContentFilter (int offset, int length, ParamID param_id, int priority)
    {
        // This constructor leaves _variable_name null, which routes resolveFilter to the parameter
        // provider.
        _offset = offset;
        _length = length;
        _param_id = param_id;
        _priority = priority;
    }

    //--------------------------------------------------------------------------
    // Iterator Methods
    //--------------------------------------------------------------------------

    /**
     * get source offset/length into passed bytes
     */
    @Override 
    public FilterTarget mapFilter (HttpMessage message)
    {
        // The range is not searched for in the message; the recorded offset and length are reused
        // as they are.
        FilterTarget target = new FilterTarget();        
        target._filter = this;
        target._offset = _offset;
        target._length = _length;
        return target;
    }

    /**
     * get replacement bytes
     */
    @Override 
    public byte[] resolveFilter (HttpMessage message,
                                 UserState user,
                                 NetworkContext network,
                                 FilterMap map,
                                 FilterDataBuffer buffer,
                                 FilterTarget target)
        throws OutOfDataError
    {
        byte[] result;
        
        // Either we use a variable value..
        if (_variable_name != null)
        {
            // The variable path returns the stored bytes with no URL-encoding, which is why
            // getResultUrlEncoding returns null for it.
            result = user.getVariable(_variable_name);
        }
        else // ... or a body data parameter value
        {
            // The parameter path asks for the encoded value; FORM_URL_ENCODER in
            // getResultUrlEncoding matches this when the filter is converted to a data source.
            result = user.getParameterProvider().getEncodedValue(_param_id);
        }
        
        // debug output of the replaced content and its replacement
        if (_debug_show_filtration)
        {
            // This requires _offset and _length to lie within the body bytes; otherwise new String
            // throws IndexOutOfBoundsException.
            String replaced_content = new String(message.getBody().peekBytes (), _offset, _length);
            Debug.log.out ("ContentFilter.resolveFilter(): replace '" + replaced_content + "' with '" + new String (result) + "'");
        } // if
        
        return (result);
    } //resolveFilter


    /**
     * get description
     */
    public CharSequence getDescription()
    {
       // The flag is true exactly when no variable name is set, meaning the filter reads a dataset
       // parameter.
       return TextFactory.getText("ContentFilter.description", new Object[] {BaseVUDataSource.suggestDataFieldDescriptionFor(this, _variable_name == null)});
    }


    /**
     * produce URL-encoded output
     */
    @Override 
    protected URLEncoder getResultUrlEncoding()
    {
    	// A non-null encoder makes BaseFilter.convertToDataSource wrap the suggested source in a
    	// transform adapted to the recorded bytes.
    	if (_variable_name == null)
    	{
    		return URLEncoder.FORM_URL_ENCODER;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * return the paramID.
     * @return ParamID
     */
    @Override 
    public ParamID getParamID()
    {
        return(_param_id);
    }

    /**
     * set the paramID
     * @param param_id
     */
    public void setParamID(ParamID param_id)
    {
        // Setting a parameter does not clear _variable_name, so if a variable name is set,
        // resolveFilter still reads the variable and ignores this ParamID.
        _param_id = param_id;
    }

    /**
     * return variable name
     */
    @Override 
    public String getVariableName()
    {
        return _variable_name;
    }


    /**
    * @return _priority
    */
   @Override 
   public int getPriority()
   {
       return _priority;
   }

   /**
    * @return 2
    */
   @Override 
   public int getMessageSegment()
   {
       // Segment 2 is within the range 0 to 2 that BaseFilter.validateMessageSegment accepts.
       return (2);
   }


    //--------------------------------------------------------------------------
    // Serializable Interface
    //--------------------------------------------------------------------------

    static final long serialVersionUID = -5146541410590179879L;

    //--------------------------------------------------------------------------
    // Private Data
    //--------------------------------------------------------------------------

    private int _offset = -1;
    /**
     * The -1 and null defaults are always overwritten, since both constructors assign the offset
     * and length.
     */
    private int _length = -1;
    private String _variable_name = null;
    private ParamID _param_id = null;
    private int _priority = 0;
    
} // class ContentFilter
