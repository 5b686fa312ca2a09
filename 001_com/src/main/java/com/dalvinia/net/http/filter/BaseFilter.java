package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

public abstract class BaseFilter
    extends BaseActor
    implements HttpFilter, Serializable
{

    //--------------------------------------------------------------------------
    // Tagged Interface
    //--------------------------------------------------------------------------

    /** set/get tag */
    @Override 
    public void setTag (String tag)
    {
        _tag = tag;
    }

    /** set/get tag */
    @Override 
    public String getTag()
    {
        return _tag;
    }

    /** query tag */
    @Override 
    public boolean isTagged (String tag)
    {
        // A null argument throws, while a null _tag gives false.
        if (tag.equals (_tag))
            return (true);
        return (false);
    }


    //--------------------------------------------------------------------------
    // Transaction Interface
    //--------------------------------------------------------------------------

    /**
     * return string representation
     */
    @Override 
    public String toString()
    {
        return getClass().getName();
    }


    /**
     * return string representation forward to subclasses
     */
    public String getSuperString()
    {
        // Returns an empty string when untagged, so callers can append the result unconditionally.
        if (_tag == null)
            return "";
	else return ", tag=" + _tag;
    }

    /**
     * Create a full copy of a filter
     */
    @Override 
    public Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * return optional var name, relevant only to VarFilters
     */
    public String getVariableName()
    {
        return (null);
    }

    /**
     * does this filter use the given set ?
     */
     public boolean isUsing (DataSet set)
     {
         ParamID pid = getParamID();
         // Filters without a parameter ID never use a dataset.
         return pid != null && pid.usesDataSet(set);
     }

     /** return null unless overridden and defined in subclass */
     public ParamID getParamID()
     {
         return null;
     } 

     /**
      * throw exception if filter has invalid message segment
      */
     public static void validateMessageSegment (int seg)
     {
         // Valid segments are 0 through 2 inclusive. The header filters here return 1, and
         // ContentFilter returns 2.
         if (2 >= seg && seg >= 0)
             return;
         throw new IllegalArgumentException ("Invalid message segment: " + seg);
     }


 	//-------------------------
 	// Sequencing Support
 	//-------------------------
 	
 	/**
 	 * For "like request" filters, the transaction ID (from the transaction
 	 * map) that should be played before this transaction. 
 	 */
 	public int getPrerequisiteTransactionID() 
 	{
 		return _prerequisite_transaction_id;
 	}
 	
 	/**
 	 * For "like request" filters, sets the transaction ID (from the transaction
 	 * map) that should be played before this transaction. 
 	 */
 	public void setPrerequisiteTransactionID(int prerequisite_transaction_id) 
 	{
 		_prerequisite_transaction_id = prerequisite_transaction_id;
 	}

 	/**
 	 * This method should be overriden if it makes sense to produce reversed URL-encoding for this filter's data.
 	 * This is a feature for convertToDataSource()
 	 */
 	protected URLEncoder getResultUrlEncoding()
 	{
 		return null;
 	}
 	
 	
 	/**
 	 * This method returns the DataSource associated with the dynamic data, if there is any.
 	 */
 	public Set<DataSource<Http>> getDependencies()
 	{
        // The result is a single suggested source when one exists; otherwise the inherited
        // dependencies are used.
        DataSource<Http> source = BaseVUDataSource.suggestDataFieldFor(this);
        if (source != null)
        {
        	return Collections.singleton(source);
        }
        else
        {
        	return super.getDependencies();
        }
 	}
 	
 	
 	/**
 	 * This method is called whenever a Filter is converted to a data source.
 	 */
 	public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length)
 	{
        // A subclass with no suggested source must override this method, or conversion fails.
        DataSource source = BaseVUDataSource.suggestDataFieldFor(this);
        if (source == null)
        {
        	throw new UnsupportedOperationException("unable to determine DataSource for subclass "+getClass().getSimpleName());
        }
        
        URLEncoder encoder = getResultUrlEncoding();
        if (encoder != null)
        {	
	        	Transform transform;
			try {
				// The encoder is adapted to the recorded bytes so that converted output matches
				// the recorded encoding. If adapting fails, the unadapted encoder is used and the
				// data is logged.
				transform = encoder.adaptToOutput(ByteBuffer.wrap(recorded_bytes, offset, length));
			} 		
			catch (TransformationException e) 
			{
				transform = encoder;
				Debug.log.out("BaseFilter.convertToDataSource() - data to encode: "+new String(recorded_bytes, offset, length));
				Debug.log.out("BaseFilter.convertToDataSource()", e);
			}
	        // The wrapped source gets a copy context, so the original suggested source is not
	        // shared by the transform.
	        source = new TransformedDataSource(DataSourceInitializer.createCopyContext(source), source, transform);
        }
        
        return source;
 	}


 	/**
 	 * Not supported for filters: logs a warning and returns this filter unchanged.
 	 */
 	@Override
 	public Actor replaceReferences(DataSourceReplacementContext references)
 	{
 		Debug.log.out("Warning: Tried to perform \"replaceReferences\" on a Filter, but this method is not implemented because filters are deprecated.");
 		return this;
 	}
 	
 	
    //--------------------------------------------------------------------------
    // Private Data
    //--------------------------------------------------------------------------

    protected String           _tag = null;
    
    /**
     * 0 is the default prerequisite transaction ID.
     */
    protected int _prerequisite_transaction_id = 0;


    //--------------------------------------------------------------------------
    // debug flags
    //--------------------------------------------------------------------------

    public static boolean _debug_show_mapping    = DebugProperties.getDebugState ("BaseFilter.show_mapping");
    /**
     * Both debug flags are read once when the class loads.
     */
    public static boolean _debug_show_filtration = DebugProperties.getDebugState ("BaseFilter.show_filtration");


    //--------------------------------------------------------------------------
    // serial id
    //--------------------------------------------------------------------------
    
    static final long serialVersionUID = -5208168390129517983L;

}
