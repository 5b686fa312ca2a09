/*
 * Replaces the file-name part of a file-upload form field with a value from a user variable or a
 * dataset parameter. mapFilter looks up the field at a fixed index and, only when that field is a
 * FileUploadField, targets its file-name range. resolveFilter returns the raw bytes from the
 * chosen source with no URL encoding.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

public class FormFileUploadNameFilter
    extends BaseFilter
{
    /**
     * The field index is stored unchecked; mapFilter passes it straight to getFieldByIndex.
     */
    public
    FormFileUploadNameFilter(
        final ParamID      paramId,
        final int          field)
    {
        _paramId = paramId;
        _field_index = field;
    }


    /**
     * The name argument is a user variable name whose value supplies the file name.
     */
    public
    FormFileUploadNameFilter(
        final String name,
        final int    field)
    {
        _fileName = name;
        _field_index = field;
    }


    public FilterTarget
    mapFilter(
        final HttpMessage    message)
    {
        final FilterTarget     target = new FilterTarget();
        final Field          f      = BodyFieldMap.getMap( message ).getFieldByIndex( _field_index );

        target._filter = this;

        // Any other field type is logged and skipped, so the message is left unchanged.
        if( ! ( f instanceof FileUploadField ) ) {
            Debug.log.out( "FormFileUploadNameFilter.mapFilter() - bad field" );
            return null;
        }

        final FileUploadField    upload = (FileUploadField) f;

        // Only the file-name bytes inside the field are replaced, not the field's content.
        target._offset = upload.getFilenameStart();
        target._length = upload.getFilenameLength();

        return target;
    }


    public byte []
    resolveFilter(
        final HttpMessage    message,
        final UserState          user,
        final NetworkContext  network,
        final FilterMap          map,
        final FilterDataBuffer  buffer,
        final FilterTarget    target)
        throws OutOfDataError
    {
        final byte []    result;

        // The variable is checked first; the parameter provider is used when no variable name is
        // set.
        if( _fileName != null ) {
            result = user.getVariable( _fileName );
        } else {
            result = user.getParameterProvider().getByteValue( _paramId );
        }

        return result;
    }


    public CharSequence
    getDescription()
    {
        return TextFactory.getText(
            "FormFileUploadNameFilter.description",
            new Object [] { _field_index, BaseVUDataSource.suggestDataFieldDescriptionFor( this, false )}
        );
    }


    public ParamID          getParamID()                { return _paramId; }
    /**
     * Each setter clears the other source, so after any setter call exactly the last-set source is
     * in effect.
     */
    public void             setParamID(final ParamID name) { _paramId = name; _fileName = null; }
    public String           getVariableName()           { return _fileName; }
    public void             setVariableName(final String   variable_name){ _fileName = variable_name; _paramId = null; }
    public int              getFieldIndex()             { return _field_index; }
    public void             setFieldIndex(final int    idx){ _field_index = idx; }
    public int              getPriority()               { return 50; }
    public int              getMessageSegment()         { return 2; }


    protected ParamID    _paramId = null;
    /**
     * Holds a user variable name, not a literal file name.
     */
    protected String     _fileName = null;
    protected int        _field_index;


    private static final long serialVersionUID = 6889268098481789018L;
}
