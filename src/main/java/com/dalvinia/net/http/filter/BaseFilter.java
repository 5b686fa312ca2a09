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

/**
 * Base implementation for filters
 */

public abstract class BaseFilter
		extends BaseActor
		implements HttpFilter, Serializable {

	//
	// Member area
	//

	protected String _tag = null;
    /**
     * Zero means no prerequisite transaction.
     */
    protected int _prerequisite_transaction_id = 0;

    static final long serialVersionUID = -5208168390129517983L;

    //
    // Accessible area
    //

    public void setTag( String tag )
    {
        _tag = tag;
    }

    public String getTag()
    // Tags are used to tie filters to processors
    {
        return _tag;
    }

    public boolean isTagged( String tag )
    // A quick way to detect a match
    {
        // The tag argument must not be null. An untagged filter never matches.
        if( tag.equals( _tag) )
            return true;
        else
            return false;
    }

    /**
     * return a string suitable for a human description
     */
    public String toString()
    {
        return getClass().getName();
    }

    /**
     * Return additional info on behalf of subclasses
     */
    public String getSuperString()
    {
        // An empty string is returned for untagged filters, so callers can append the result
        // directly.
        if( _tag == null )
            return "";
        else
            return ", tag="+_tag;
    }

    //
    // Interface area - Cloneable
    //

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String getVariableName()
    // Provide an override hook for extracting variable names from HTTP filters
    // The default return value of null caters for filters that do not use
    // variables
    {
        return null;
    }

    public boolean isUsing(DataSet dataset) {

        // by default, this checks the parameter ID, if any
        ParamID pid = getParamID();
        if(pid != null && pid.usesDataSet(dataset))
            return true;
        else
            return false;
    }

    /** called by the default implementation of {@link #isUsing(com.aldelix.param.DataSet)}
     * to get the parameter associated with this filter.
     * @return the parameter associated with this filter, or null if there is not one
     */
    public ParamID getParamID() {
        return null;
    }

    //
    // Implementation area
    //

    public static void validateMessageSegment( int segment )
    {
        // Only segments 0 to 2 are accepted. The filters here use 1 and 2.
        if( 2 < segment || segment < 0 )
            throw new IllegalArgumentException( "Invalid message segment: " + segment );
    }

    /**
     * gets the id of a transaction that must be completed before this is executed.
     * This is used for correlations and other cross-transaction scripting
     * dependencies when a scripting construct must wait for another action
     * to be executed before it can begin
     * @return the transaction id, or zero if there isn't a transaction that must be
     * executed first
     */
    @Override
    public int getPrerequisiteTransactionID() {
        return _prerequisite_transaction_id;
    }

    /**
     * sets the transaction id of an execution that must precede this one if
     * this is to be queued for execution.
     * @param id id of an action that must complete first, or zero to indicate no dependency
     */
    @Override
    public void setPrerequisiteTransactionID(int id ) {
        _prerequisite_transaction_id = id;
    }

    /**
     * returns the manner by which data values are encoded in the result of this
     * action's processing, if such a transformation rule exists.
     * @return FORM_URL_ENCODER if data values that are output by this action need
     * to be encoded in the manner of the "application/x-www-form-urlencoded" mechanism.
     * null if the data is output verbatim.
     * @see URLEncoder#adaptToOutput(java.nio.ByteBuffer)
     */
    protected URLEncoder getResultUrlEncoding() {
        return null;
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // A suggested data field becomes the sole dependency. Without one, the inherited
        // dependencies apply.
        final DataSource<Http> source = BaseVUDataSource.suggestDataFieldFor(this);
        if( source != null )
            return Collections.singleton(source);
        else
            return super.getDependencies();
    }

    @Override
    public DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length) {
        DataSource source = BaseVUDataSource.suggestDataFieldFor(this);
        // Subclasses with no suggested data field must override this method.
        if( source == null )
            throw new UnsupportedOperationException("unable to determine DataSource for subclass "+getClass().getSimpleName() );

        final URLEncoder encoder = getResultUrlEncoding();
        if( encoder != null ) {
            Transform transform = encoder;
            try {
                // If the encoder cannot adapt to the recorded bytes, the failure is logged and the
                // unadapted encoder is used, so a source is still returned.
                transform = encoder.adaptToOutput( ByteBuffer.wrap(recorded_bytes, offset, length) );
            } catch (TransformationException e) {
                Debug.log.out("BaseFilter.convertToDataSource() - data to encode: "+new String(recorded_bytes,offset,length));
                Debug.log.out("BaseFilter.convertToDataSource()", e);
            }
            // Wrapping makes played-back values come out with the same encoding as the recorded
            // ones.
            source = new TransformedDataSource(DataSourceInitializer.createCopyContext(source), source, transform);
        }
        return source;
    }

    /**
     * replace all datasource references with new ones
     * @param references API in which replacement happens
     */
    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        Debug.log.out("Warning: Tried to perform \"replaceReferences\" on a Filter, but this method is not " +
           "implemented because filters are deprecated.");
        // Filters are returned unchanged, so any references they hold are not replaced.
        return this;
    }

    //
    // Debug area
    //

    public static boolean _debug_show_mapping = DebugProperties.getDebugState( "BaseFilter.show_mapping" );
    /**
     * Both debug flags are read once, when the class loads.
     */
    public static boolean _debug_show_filtration = DebugProperties.getDebugState( "BaseFilter.show_filtration" );

}
