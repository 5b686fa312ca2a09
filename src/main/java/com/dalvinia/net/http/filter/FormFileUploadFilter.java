/*
 * Replaces the value of a file-upload form field with the content of a file chosen by name. The
 * file name comes from a dataset parameter when one is set, otherwise from a user variable.
 * mapFilter targets the entire value of the field at a fixed index. resolveFilter turns the name
 * into bytes through the user's file content provider and throws when no content is found. The
 * result is never URL-encoded, and convertToDataSource rebuilds the filter as a
 * FileUploadDataSource.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;

public class FormFileUploadFilter
    extends BaseFilter
    implements FormFilter
{
    /**
     * Only a non-negative field index is accepted; the variable name stays null, so resolveFilter
     * reads the parameter.
     */
    public
    FormFileUploadFilter(
        final ParamID              namer,
        final int                  field)
    {
        _file_namer = namer;

        if( field < 0 ) {
            throw new IllegalArgumentException();
        }

        _field_index = field;
    }


    /**
     * Variable-based form; the parameter id stays null, so resolveFilter reads this variable.
     */
    public
    FormFileUploadFilter(
        final String               variable,
        final int                  field)
    {
        _user_var_name = variable;

        if( field < 0 ) {
            throw new IllegalArgumentException() ;
        }

        _field_index = field;
    }


    public FilterTarget
    mapFilter(
        final HttpMessage         message)
    {
        final FilterTarget     target = new FilterTarget();
        // The target spans the whole value of the field, replacing the uploaded content entirely.
        final Field          f = BodyFieldMap.getMap( message ).getFieldByIndex( _field_index );

        target._filter = this;
        target._offset = f.getFieldValueStart();
        target._length = f.getFieldValueLength();

        return target;
    }


    public byte []
    resolveFilter(
        final HttpMessage         message,
        final UserState           user,
        final NetworkContext   network,
        final FilterMap           map,
        final FilterDataBuffer buffer,
        final FilterTarget     target)
        throws OutOfDataError
    {
        final String      filename;

        // The parameter id is checked first. The variable's bytes are turned into a file name with
        // the platform default charset.
        if( _file_namer != null ) {
            filename = user.getParameterProvider().getValue( _file_namer );
        } else {
            filename = new String( user.getVariable( _user_var_name ) );
        }
        final byte []     result = user.getFileContentProvider().getContent( filename );

        // Missing content is reported against whichever source supplied the name:
        // DatasetExhaustedError for a parameter, MissingVariableError for a variable.
        if( result == null ) {
            if( _file_namer != null ) {
                throw new DatasetExhaustedError( _file_namer );
            }
            throw new MissingVariableError( _user_var_name );
        }

        return result;
    }


    public CharSequence
    getDescription()
    {
        return TextFactory.getText(
            "FormFileUploadFilter.description",
            new Object [] { _field_index, BaseVUDataSource.suggestDataFieldDescriptionFor( this, false )}
        );
    }


    public ParamID          getParamID()                { return _file_namer; }
    /**
     * This does not clear the variable name, but because resolveFilter checks the id first, a
     * non-null id takes over.
     */
    public void             setParamID(final ParamID name) { _file_namer = name; }
    public String           getVariableName()           { return _user_var_name; }
    /**
     * Only a non-null name clears the parameter id; passing null leaves the current id in use.
     */
    public void             setVariableName(final String name){ _user_var_name = name; if( name != null ) { _file_namer = null; } }
    public int              getFieldIndex()             { return _field_index; }
    public void             setFieldIndex(int idx)      { _field_index = idx; }
    /**
     * The priority is fixed at 50 for every instance, unlike the filters that take it as an
     * argument.
     */
    public int              getPriority()               { return 50; }
    public int              getMessageSegment()         { return 2; }
    public boolean          isResultUrlEncoded()        { return false; }


    @Override
    public DataSource
    convertToDataSource(
        final byte []                    recorded_bytes,
        final int                        offset,
        final int                        length)
    {
        // The recorded bytes, offset and length are not used. The data source is built only from
        // this filter's own source description.
        final DataSource    file_name_field = BaseVUDataSource.suggestDataFieldFor( this );
        return new FileUploadDataSource(
            DataSourceInitializer.upgradeTag( this ),
            file_name_field
        );
    }


    protected ParamID    _file_namer = null;
    protected String     _user_var_name = null;
    private int        _field_index;


    private static final long serialVersionUID = -899271245773207654L;
}
