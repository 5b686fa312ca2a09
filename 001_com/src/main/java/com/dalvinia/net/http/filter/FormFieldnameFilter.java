/*
 * Replaces a form field's name, or one fixed substring inside it, with a value taken either from a
 * user variable or from a dataset parameter. mapFilter locates the field by index when the index
 * is non-negative, otherwise by looking up its name. It targets either the whole name or the first
 * match of the dynamic part inside the name. mapFilter also records whether the field needs URL
 * encoding, and resolveFilter and the encoding accessors read that flag later. A non-null variable
 * name takes precedence over the parameter id when resolving.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

public class FormFieldnameFilter
    extends BaseFilter
    implements FormFilter, Serializable
{
    /**
     * Targets the whole field name and draws the value from a dataset parameter; _variable_name
     * stays null, which is what steers resolveFilter to the parameter.
     */
    public
    FormFieldnameFilter(
        final int             field_index,
        final String         field_name,
        final ParamID         param_id,
        final int               priority)
    {
        _field_index = field_index;
        _field_name  = field_name;
        _param_id    = param_id;
        _priority    = priority;
    }


    /**
     * Targets the whole field name and draws the value from a user variable.
     */
    public
    FormFieldnameFilter(
        final int             field_index,
        final String         field_name,
        final String        variable_name,
        final int               priority)
    {
        _field_index   = field_index;
        _field_name    = field_name;
        _variable_name = variable_name;
        _priority      = priority;
    }


    /**
     * Only the first occurrence of dynamic_part within the name is replaced, not the whole name.
     */
    public
    FormFieldnameFilter(
        final int             field_index,
        final String          field_name,
        final String        variable_name,
        final String          dynamic_part,
        final int              priority)
    {
        _field_index   = field_index;
        _field_name    = field_name;
        _variable_name = variable_name;
        _dynamic_part  = dynamic_part;
        _priority      = priority;
    }


    /**
     * Parameter-sourced counterpart of the constructor above: it replaces only dynamic_part within
     * the name.
     */
    public
    FormFieldnameFilter(
        final int             field_index,
        final String          field_name,
        final ParamID      param_id,
        final String          dynamic_part,
        final int              priority)
    {
        _field_index   = field_index;
        _field_name    = field_name;
        _param_id      = param_id;
        _dynamic_part  = dynamic_part;
        _priority      = priority;
    }


    @Override
    public FilterTarget
    mapFilter(
        final HttpMessage    message)
    {
        final BodyFieldMap  map = BodyFieldMap.getMap( message );

        final int field_num;

        // A negative index, the default, means the field is found by name. Example: index -1 and
        // name "qty" gives whatever findField returns for "qty".
        if( _field_index >= 0 ) {
            field_num = _field_index;
        } else {
            field_num = map.findField( _field_name );
        }

        // Checks both bounds, so an index at or above the field count, or a negative lookup
        // result, maps to no target.
        if( field_num < map.getNumberFields()
        &&  field_num >= 0 ) {
            final int    name_start = map.getFieldNameStart( field_num );
            final int   name_length = map.getFieldNameLength( field_num );

            final FilterTarget target = new FilterTarget();

            target._filter = this;

            if( _dynamic_part == null ) {
                target._offset = name_start;
                target._length = name_length;
            } else {
                // The search is limited to the name bytes, and the pattern is converted with the
                // platform default charset.
                final int    dynamic_part_index = ByteArrayUtils.findSubarray(
                    message.getBody().peekBytes(),
                    name_start,
                    name_length,
                    _dynamic_part.getBytes()
                );
                // A name that lacks the dynamic part produces no target, so the field is left
                // alone.
                if( dynamic_part_index == -1 ) {
                    return null;
                }

                target._offset = dynamic_part_index;
                // The length is the dynamic part's String length. It matches the searched byte
                // length when each character encodes to one byte.
                target._length = _dynamic_part.length();
            }

            // Remembered on the instance for resolveFilter, isResultUrlEncoded and
            // getResultUrlEncoding.
            _encoding_required = map.requiresUrlEncoding( field_num );

            return target;
        }

        return null;
    }


    @Override
    public byte []
    resolveFilter(
        final HttpMessage     message,
        final UserState           user,
        final NetworkContext   network,
        final FilterMap           map,
        final FilterDataBuffer buffer,
        final FilterTarget     target)
        throws OutOfDataError
    {
        final byte []    result;

        // The variable name is checked first. The parameter provider is used only when no variable
        // name is set, and in that case _param_id is expected to be set.
        if( _variable_name != null ) {
            if( _encoding_required ) {
                result = user.getEncodedVariable( _variable_name );
            } else {
                result = user.getVariable( _variable_name );
            }
        } else {
            if( _encoding_required ) {
                result = user.getParameterProvider().getEncodedValue( _param_id );
            } else {
                result = user.getParameterProvider().getByteValue( _param_id );
            }
        }

        // The log line names the source as the variable or, failing that, the parameter. Its
        // wording depends on whether the field was chosen by index and whether only a dynamic part
        // is replaced.
        if( _debug_show_filtration ) {
            String    var_name = _variable_name;
            if( var_name == null ) {
                var_name = _param_id.toString();
            }
            if( _field_index >= 0 ) {
                if( _dynamic_part == null ) {
                    Debug.log.out(
                        "FormFieldnameFilter.resolveFilter(): form field replacing field name #" +
                        _field_index + "(" + _field_name + ") with " + new String(result) +
                        " from " + var_name +
                        "\n  in: " + message.getStartLine()
                    );
                } else {
                    Debug.log.out(
                        "FormFieldnameFilter.resolveFilter(): form field replacing " + _dynamic_part +
                        " in #" + _field_index + "(" + _field_name + ") with " + new String(result) +
                        " from " + var_name +
                        "\n  in: " + message.getStartLine()
                    );
                }
            } else {
                if( _dynamic_part == null ) {
                    Debug.log.out(
                        "FormFieldnameFilter.resolveFilter(): form field replacing field name " +
                        _field_name + " with " + new String(result) +
                        " from " + var_name +
                        "\n  in: " + message.getStartLine()
                    );
                } else {
                    Debug.log.out(
                        "FormFieldnameFilter.resolveFilter(): form field replacing " + _dynamic_part +
                        " in " + _field_name + " with " + new String(result) +
                        " from " + var_name +
                        "\n  in: " + message.getStartLine()
                    );
                }
            }
        }

        return result;
    }


    public CharSequence
    getDescription()
    {
        // Two message keys separate the whole-name case from the partial one, which also shows the
        // dynamic part.
        if( _dynamic_part == null ) {
            return TextFactory.getText(
                "FormFieldnameFilter.description.full",
                new Object [] { _field_name, BaseVUDataSource.suggestDataFieldDescriptionFor( this, _encoding_required ) }
            );
        } else {
            return TextFactory.getText(
                "FormFieldnameFilter.description.partial",
                new Object [] { _field_name, _dynamic_part, BaseVUDataSource.suggestDataFieldDescriptionFor( this, _encoding_required )}
            );
        }
    }


    public String          getFieldName()                   { return _field_name; }
    @Override
    public int             getFieldIndex()                  { return _field_index; }
    @Override
    public void            setFieldIndex(int idx)           { _field_index = idx; }
    @Override
    public String          getVariableName()                { return _variable_name; }
    /**
     * Clearing the parameter id leaves the variable as the only source.
     */
    public void            setVariableName(
                               final String   variable_name)
                               {
                                   _variable_name = variable_name;
                                   _param_id      = null;
                               }
    @Override
    public ParamID         getParamID()                     { return _param_id; }
    /**
     * The variable name is not cleared, so while one is set, resolveFilter keeps reading the
     * variable and ignores this id.
     */
    public void            setParamID(
                               final ParamID   param_id)
                               {
                                   _param_id      = param_id;
                               }
    @Override
    public int             getPriority()                    { return _priority; }
    @Override
    public int             getMessageSegment()              { return 2; }


    @Override
    public String
    toString()
    {
        return "FormFieldnameFilter" + getSuperString();
    }


    /**
     * The text starts with ", " because toString appends it directly after the class name, for
     * example "FormFieldnameFilter, replace form field #3(qty) from user variable v" plus the
     * superclass text.
     */
    @Override
    public String
    getSuperString()
    {
        String          result;

        if( _field_index >= 0 ) {
            result =
                ", replace form field #" +
                _field_index +
                "(" + _field_name + ") from ";
        } else {
            result = ", replace form field " + _field_name + " from ";
        }

        if( _variable_name != null ) {
            result += "user variable " + _variable_name;
        } else {
            result += "dataset parameter " + _param_id;
        }

        result += super.getSuperString();

        return result;
    }


    @Override
    public boolean
    isResultUrlEncoded()
    {
        return _encoding_required;
    }

    @Override
    protected URLEncoder 
    getResultUrlEncoding()
    {
        return isResultUrlEncoded() ? URLEncoder.FORM_URL_ENCODER : null;
    }


    /**
     * -1 selects lookup by _field_name in mapFilter.
     */
    private int            _field_index = -1;
    private String         _field_name = null;
    private String         _variable_name = null;
    private ParamID        _param_id = null;
    /**
     * Null means the whole field name is the target.
     */
    private String         _dynamic_part = null;
    private int            _priority = 0;
    private boolean        _encoding_required;

    static final long serialVersionUID = 8071414213374870561L;
}
