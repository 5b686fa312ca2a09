/*
 * Replaces the first occurrence of a fixed byte sequence inside one form field's value with the
 * bytes of a user variable. mapFilter finds the field's value range through BodyFieldMap, searches
 * that range for the sequence, and returns a FilterTarget covering the match. resolveFilter then
 * supplies the replacement bytes. mapFilter also records whether the field needs URL encoding, and
 * resolveFilter, isResultUrlEncoded and getResultUrlEncoding read that flag, so mapFilter must run
 * on a message before the others are relied on for it.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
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

/**
 * <P>Replaces a section of an HTML Form field.
 * Specify the section with an String.  The first occurrence of the String within the
 * form field will be replaced with the value.
 **/
public class FormFieldPartialValueFilter
    extends BaseFilter
    implements Serializable, FormFilter
{
    /**
     * The replace argument is the byte sequence searched for in the field, not the new value. The
     * new value comes from the user variable named user_state_name. The field index is not checked
     * here; mapFilter returns null when it is at or above the number of body fields.
     */
    public
    FormFieldPartialValueFilter(
        final int                field,
        final String      user_state_name,
        final byte []      replace,
        final int                priority)
    {
        _field         = field;
        _variable_name = user_state_name;
        _replace_content = replace;
        _priority      = priority;
    }


    public FilterTarget
    mapFilter(
        final HttpMessage    message)
    {
        final FilterTarget  target = new FilterTarget();

        target._filter = this;

        final BodyFieldMap mapper = BodyFieldMap.getMap(message);

        // A message with fewer fields than the configured index gets no replacement.
        if( _field >= mapper.getNumberFields() ) {
            return null;
        }
        target._offset = mapper.getFieldValueStart( _field );
        target._length = mapper.getFieldValueLength( _field );

        // The search is confined to the field's value range. The returned position is used as-is
        // for the new offset, so it is a position in the whole content array, or negative when the
        // sequence is absent.
        final int    pos = ByteArrayUtils.findSubarray(
            message.getContent().peekByteArray(),
            target._offset,
            target._length,
            _replace_content
        );
        if( pos < 0 ) {
            return null;
        }

        // Caps the length so the target never runs past the field's end. Example: value at 100
        // with length 20 and an 8-byte sequence found at 110 gives min(8, 20 + 100 - 110) = min(8,
        // 10) = 8.
        target._length = Math.min(
            _replace_content.length,
            target._length + target._offset - pos
        );
        target._offset = pos;
        
        // Stored on the instance, not in the target, so it holds whatever the most recently mapped
        // message set.
        _encoding_required = mapper.requiresUrlEncoding( _field );

        return target;
    }


    public byte []
    resolveFilter(
        final HttpMessage         message,
        final UserState               user,
        final NetworkContext       network,
        final FilterMap               map,
        final FilterDataBuffer     buffer,
        final FilterTarget         target)
        throws OutOfDataError
    {
        byte []    result;

        // Picks the encoded or raw form of the variable to match how the field was found to be
        // encoded during mapping.
        if( _encoding_required ) {
            result = user.getEncodedVariable( _variable_name );
        } else {
            result = user.getVariable( _variable_name );
        }

        // new String(result) decodes with the platform default charset, for logging only.
        if( _debug_show_filtration ) {
            Debug.log.out(
                "FormFieldFilter.resolveFilter(): form field #" + _field + " with " + new String(result) +
                " from " + _variable_name +
                "\n  in: " + message.getStartLine()
            );
        }

        return result;
    }


    public CharSequence
    getDescription()
    {
        return TextFactory.getText(
            "FormFieldPartialValueFilter.description",
            new Object [] { new String( _replace_content ), _field, BaseVUDataSource.suggestDataFieldDescriptionFor( this, _encoding_required )}
        );
    }


    public int     getFieldIndex()             { return _field; }
    public void    setFieldIndex(int idx)      { _field = idx; }
    public String  getVariableName()           { return _variable_name; }
    public int     getPriority()               { return _priority; }
    /**
     * Segment 2 is shared by the form filters here; HeaderValueConstantFilter returns 1.
     */
    public int     getMessageSegment()         { return 2; }


    public String
    toString()
    {
        return "FormFieldPartialValueFilter, " + getSuperString();
    }


    @Override
    public String
    getSuperString()
    {
        final StringBuilder   result = new StringBuilder(80);

        result.append("replace form field #");
        result.append(_field);
        result.append(" dynamic segment= ");
        result.append(new String(_replace_content));
        result.append(" from user variable ");
        result.append(_variable_name);
        result.append( super.getSuperString() );

        return result.toString();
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
        // Only the form URL encoder is offered, and only when the last mapped field needed
        // encoding.
        return isResultUrlEncoded() ? URLEncoder.FORM_URL_ENCODER : null;
    }


    private int                       _field;
    private final   String     _variable_name;
    private final int                 _priority;
    private final byte []    _replace_content;
    /**
     * Set by mapFilter and false until it first runs.
     */
    private boolean            _encoding_required;

    private static final long serialVersionUID = -7597382882416874751L;
}
