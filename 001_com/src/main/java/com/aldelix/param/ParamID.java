package com.aldelix.param;

import com.aldelix.util.URLEncoder;

import java.io.Serializable;

/**
 * Immutable key for referencing a data item from a dataset.
 * <p/>
 * This class is immutable and therefore thread safe.
 *
 */
public final class ParamID implements Serializable
{
    /**
     *   Construct a new parameter ID object. The parameter ID can
     * be used in two ways:
     * <p/>
     *    1. The parameter ID will be replaced with data from the
     * specified dataset.
     * <p/>
     *    2. The parameter ID indicates that the plan contains a
     * user variable with the name of this object's fieldName.
     *
     * @param dataset_name Name of the dataset referenced by the parameter.
     * @param field_name This is a dataset field name if a dataset is specified, otherwise this is the name of
     * a user variable.
     */
    public ParamID( String dataset_name, String field_name )
    {
        // Neither name is checked, but equals() and hashCode() dereference both, so both must be
        // non-null.
        _dataset = dataset_name;
        _field   = field_name;
    }

    //------------------------------------------------------------------------------------------------------------------

    public boolean equals( Object o )
    {
        boolean result = false;
        if( o instanceof ParamID )
        {
            ParamID other = (ParamID) o;

            result = other._dataset.equals( this._dataset ) && other._field.equals( this._field );
        }
        return result;
    }

    //------------------------------------------------------------------------------------------------------------------

    public int hashCode()
    {
        // XOR of the class hash and both field hashes, consistent with equals() comparing both
        // fields.
        return ParamID.class.hashCode() ^ _dataset.hashCode() ^ _field.hashCode();
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Does the ParamID use the dataset specified in the dataset_name argument?
     *
     * @param ds A dataset object that to be compared with the dataset name used by this ParamID.
     * @return true  - if the dataset name passed in the constructor matches the name of this dataset.
     * False - No match
     */
    public boolean usesDataSet( DataSet ds )
    {
        // Matches by name only, and ds must be non-null.
        return ds.getName().equals( _dataset );
    }

    //------------------------------------------------------------------------------------------------------------------

    public String toString()
    {
        // For ParamID("users", "login") this gives "users:login".
        StringBuilder sb = new StringBuilder();
        sb.append(_dataset);
        sb.append(":");
        sb.append(_field);
        return sb.toString();
    }

    //------------------------------------------------------------------------------------------------------------------

    synchronized AuthorizationHeaderTransformation getAuthorizationTransformer()
    {
        // Built once per ParamID and shared by all callers. Because it is transient, it is rebuilt
        // lazily after deserialization.
        if( _auth_transformer == null )
            _auth_transformer = new AuthorizationHeaderTransformation( _field );

        return _auth_transformer;
    }

    synchronized UrlEncodeTransformation getUrlEncodedTransformation( URLEncoder encoder )
    {
        // Only the last encoder's transformation is kept, so alternating encoders rebuilds it on
        // every call.
        if( _url_transformation == null || ! _url_transformation._encoder.equals(encoder) )
            _url_transformation = new UrlEncodeTransformation(_field, encoder);

        return _url_transformation;
    }

    public String getDataset()
    {
        return _dataset;
    }

    public String getField()
    {
        return _field;
    }

    //------------------------------------------------------------------------------------------------------------------

    final String _dataset;
    final String _field;

    /**
     * The cached transformations are transient and excluded from equals(), hashCode() and
     * serialization.
     */
    private transient AuthorizationHeaderTransformation _auth_transformer;

    private transient UrlEncodeTransformation           _url_transformation;

    private static final long serialVersionUID = 3994795647654865830L;
}
