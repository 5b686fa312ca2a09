package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Extract the VALUE attribute of an input field from the response content - used
 * to detect hidden fields when emulating form submission.
 * <p/>
 * The field name may contain a dynamic part which is replaced by the value of a
 * user variable before searching.
 *
 * @deprecated Replaced by more specific capture classes
 */

@Deprecated
public class ContentFormFieldExtractor extends BaseExtractor implements Serializable
{
    /**
     * match_count counts from 1: a value of 1 selects the first matching field.
     */
    public ContentFormFieldExtractor( byte[] field_name, String variable_name, int match_count )
    {
        _field_name = field_name;
        _variable_name = variable_name;
        _match_index = match_count;
    }

    public ContentFormFieldExtractor( byte[] field_name,
                                      String variable_name,
                                      int match_count,
                                      String dynamic_name_part,
                                      String dynamic_name_variable )
    {
        _field_name = field_name;
        _variable_name = variable_name;
        _match_index = match_count;

        _dynamic_name_part = dynamic_name_part;
        // locate the dynamic part within the field name
        if (dynamic_name_part != null) {
            _dynamic_name_part_bytes = dynamic_name_part.getBytes();
            // Index of the first occurrence of the dynamic part. Only that occurrence is replaced
            // at extraction time.
            _dynamic_name_part_index = ByteArrayUtils.findSubarray( _field_name, 0, _field_name.length, _dynamic_name_part_bytes );
        }
        _dynamic_name_variable = dynamic_name_variable;
    }


    public boolean requiresContent(){ return true; }

    /**
     * Read data from the response content
     */
    public void extractData(HttpRequest request, HttpResponse response, UserState user,
            DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError {
        // check for a dynamic variable name
        byte[] field_name;
        if ( _dynamic_name_part == null ) {
            field_name = _field_name;
        }
        else {
            // The variable's current value replaces the dynamic part, so the searched name follows
            // this user's state.
            byte[] dyn_name_fragment = user.getVariable( _dynamic_name_variable );
            if ( dyn_name_fragment.length == _dynamic_name_part_bytes.length ) {
                // same length: replace within a copy of the field name
                field_name = ByteArrayUtils.copy( _field_name );
                ByteArrayUtils.replace(field_name, _dynamic_name_part_index, _dynamic_name_part_bytes.length, dyn_name_fragment );
            }
            else {
                // different length: replace returns a new array
                field_name = _field_name;
                field_name = ByteArrayUtils.replace(field_name, _dynamic_name_part_index, _dynamic_name_part_bytes.length, dyn_name_fragment );
            }
        }

        extractData( response, field_name, _match_index, user, _variable_name );
    }

    public CharSequence getDescription()
    {
        String input_name_desc = new String( _field_name );
        DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);
        if (_dynamic_name_part != null) {
            input_name_desc = TextFactory.getText( "ContentFormField.dyn_name_description",
                                                   new Object[]{ input_name_desc,
                                                   new String( _dynamic_name_part ),
                                                   new UserStateSource( dsinit, _dynamic_name_variable ) } );
        }

        return TextFactory.getText( "ContentFormField.description", new Object[]{ Integer.valueOf(_match_index), VALUE, input_name_desc, new UserStateSource( dsinit, _variable_name ) } );
    }


   public static void extractData(HttpResponse response,byte[] field_name,int match_count,UserState userstate, String variable_name) throws ExtractorSourceNotFoundException
   {
       ByteArrayBuffer response_content = response.getContent();
       // A missing body is a failure. By contrast, a field without a VALUE attribute stores an
       // empty value.
       if (response_content == null) { throw new ExtractorSourceNotFoundException( "Response has no body" ); }
       byte[] content = response_content.peekByteArray();
       if (content == null) { throw new ExtractorSourceNotFoundException( "Response body has no content" ); }

       int length = response_content.getDataLength();

       SearchResult result = locateFieldValue( content, length, field_name, match_count );
       if (result == null) {
    	   userstate.setVariable( variable_name, ByteArrayUtils.EMPTY_DATA );
       }
       else {
    	   // The value is captured directly from the content buffer through RAW_HTML_DECODER.
    	   userstate.captureVariable( variable_name, content, result._match_start, result.length(), RAW_HTML_DECODER );
       }

       if (_debug_show_extraction) {
           Debug.log.out( "ContentFormFieldExtractor.extractData() - extracted value '" + (result == null ? "" : result.getString(content)) + "' from field " + new String(field_name) + " into " + variable_name );
       }
   }


   /**
    * Extract the value of the first occurrence of a form field from a response's body.
    *
    * @param content text buffer to scan
    * @param length number of bytes in the meaningful section of the buffer
    * @param field_name name of the form field to locate
    *
    * @return copy of the field's value, or an empty array if the field has no value
    *
    * @throws ExtractorSourceNotFoundException the field could not be found
    */

    public static byte[] getFieldValue(byte[] content, int length, byte[] field_name)
        throws ExtractorSourceNotFoundException
    {
        // A count of 1 selects the first occurrence.
        return getFieldValue( content, length, field_name, 1 );
    }


    /**
     * Determine the location of a field's value, which will appear to the right of the
     *  form field name in the VALUE="" attribute
     *
     * @param content Stream of HTML to parse
     * @param content_length Number of bytes in {@code content} considered to be part of the actual stream
     * @param field_name field name to locate
     * @param match_count  later instances of the same field within the form may be present, this
     *   indicates which instance will be used.
     */

    public static SearchResult locateFieldValue( byte[] content,
                                                 int content_length,
                                                 byte[] field_name,
                                                 int match_count )
                    throws ExtractorSourceNotFoundException
    {
        // found starts at -1, so the first search, after the increment, begins at offset 0.
        int found = -1;
        SearchResult vov = null;

        // Because this is a do-while, at least one match is examined even when match_count is zero
        // or negative. With such a count the result is whatever the first candidate gives,
        // possibly null.
        do {
            found++;
            found = ByteArrayUtils.findSubarray( content, found, (content_length - found), field_name);

            // Running out of matches before the requested instance is reached throws, rather than
            // returning null.
            if (found < 0) {
                throw new ExtractorSourceNotFoundException( "Could not find source input tag for form field " + new String(field_name) );
            }

            // locate the attribute value containing the match
            SearchResult found_name = TextContentParser.getAttributeValue( content, content_length, found, false );
            if (found_name != null) {
                // the match is the whole attribute value
                if (found_name._match_start == found  &&  (found_name.length() == field_name.length)) {
                    SearchResult input_tag = TextContentParser.enclosingTag( content, content_length, found );
                    // match_count is reduced only when an enclosing tag is found.
                    if (input_tag != null) {
                        // vov is null for an input without a VALUE attribute; a later matching
                        // instance overwrites it.
                        vov = TextContentParser.getAttributeValue( content, input_tag, VALUE_ATTRIB );

                        if (vov != null) {
                            // Resume after the value, so the field name appearing inside the value
                            // itself is not matched again.
                            if (vov._match_end > found) {
                                found = vov._match_end;
                            }
                        }
                        match_count--;
                    }
                }
                else {
                    // For a partial match inside a longer value, skip ahead to the last position
                    // where the name could still end that value, never moving backwards. For
                    // example, with a value ending at 30, a 5-byte name found at 12 gives found =
                    // 25, and the next search starts at 26.
                    found =  Math.max( found, (found_name._match_end - field_name.length) );
                }
            }
        } while (match_count > 0);

        // null means the selected input tag has no VALUE attribute.
        return vov;
    }


    /**
     * Extract the value of a form field from a response's body.
     *
     * @return copy of the field's value, or an empty array if the field has no value
     *
     * @throws ExtractorSourceNotFoundException the field could not be found
     */

    public static byte[] getFieldValue( byte[] content,
                                        int content_length,
                                        byte[] field_name,
                                        int matches )
                    throws ExtractorSourceNotFoundException
    {
        SearchResult vov = locateFieldValue( content, content_length, field_name, matches );
        if (vov == null) return ByteArrayUtils.EMPTY_DATA;
        else {
            return ByteArrayUtils.copy( content, vov._match_start, vov.length() );
        }
    }

    public String getVariableName() { return _variable_name; }

    public byte[] getFieldName()    { return _field_name;     }

    public boolean isDynamicallyNamedField()
    {
        if (_dynamic_name_part != null)
            return true;
        else
            return false;
     }


    public String toString(){ return "ContentFormFieldExtractor" + getSuperString(); }

    public String getSuperString() {
        String base;
        if (_dynamic_name_part == null) {
            base = ", extract field '" + new String(_field_name) + "' into user variable '" + _variable_name + "'";
        }
        else {
            base = ", extract field '" + new String(_field_name) + "' (" + _dynamic_name_part + "<--" + _dynamic_name_variable + ") into user variable '" + _variable_name + "'";
        }

        return base + super.getSuperString();
    }


    /**
     * Dynamically named fields depend on another variable (see getDependantVariable) and report
     * 1000 instead of the base 100.
     */
    public int getPriority()
    {
        if (_dynamic_name_part == null)
            return super.getPriority();
        else
            return 1000;
    }

    /**
     * null for a fixed field name, so the base class adds no dependency.
     */
    public String getDependantVariable(){ return _dynamic_name_variable; }

    public Actor replaceReferences( DataSourceReplacementContext references )
    {
        // there cannot be any contents
        return this;
    }


    private byte[] _field_name        = null;
    private String _variable_name     = null;
    private final int _match_index;                  // later instances of the same field within the form may be present, this indicates which instance will be used.
    private String _dynamic_name_part = null;        // part of the field name which is replaced by a variable value
    private byte[] _dynamic_name_part_bytes = null;  // bytes to search for
    private String _dynamic_name_variable   = null;  // changable variable which establishes the field name in the response
    private int _dynamic_name_part_index     = 0;    // index within orgininal field name where the variable name portion occurs

    // ========================================================================
    public   static final String VALUE       = "VALUE";
    public   static final byte[] FORM_TAG    = "FORM".getBytes();
    public   static final byte[] ACTION_ATTRIB = "action".getBytes();   // target of where form action will submit
    public   static final byte[] VALUE_ATTRIB  = VALUE.getBytes();
    public   static final byte[] TYPE_ATTRIB    = "type".getBytes();
    public   static final byte[] HIDDEN_TYPE_VALUE = "hidden".getBytes();

    // result decoding
    private final static IVariableDecoder FORM_FIELD_DECODER = EntityDecoder.suggestDecoder( URLEncoder.FORM_URL_ENCODER );
    private final static IVariableDecoder RAW_HTML_DECODER = EntityDecoder.suggestDecoder( IVariableDecoder.NULL_DECODER );

    private static final long serialVersionUID = -947777807736882187L;
}
