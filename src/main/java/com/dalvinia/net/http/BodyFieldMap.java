package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.dalvinia.net.http.parsing.BodyParserFormEncoded;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.CumulativeBodyField;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.MultipartBodyParser;
import com.dalvinia.net.http.parsing.MultipartFormField;
import com.dalvinia.net.http.parsing.MultipartMap;
import com.dalvinia.net.http.parsing.MultipartPart;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.PartField;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds boundary records (Field objects) into the body bytes of one message rather than copies of
 * the values; names and values are decoded from that message on each access.
 */
public class BodyFieldMap
{
        /* Methods ----------------------------------------------------------------*/
        /** Given a message this finds the list of fields in the body.  It dispatches
            message parsing by content type.  If the content does not match one
            of the established types, the entire message body is included as a single
            CumulativeBodyField. This method allocates a new map if none is given. */
    private static BodyFieldMap createMap( HttpMessage message, BodyFieldMap map)
    {
        if (map == null)
            map = new BodyFieldMap();
        // Assumes the message has a header set. Matching is by case-sensitive prefix, so
        // "multipart/form-data; boundary=x" matches but "Multipart/Form-Data" does not.
        String content_type
                = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        // Set before parsing so every accessor reads boundaries against this message.
        map.setSource( message);

        // handle content categories
        if ( content_type != null && content_type.startsWith("application/x-www-form-urlencoded"))
        {
            // The form-encoded parser fills the given map, and its result is returned as is.
            return BodyParserFormEncoded.mapContent( message.getBody(), map);
        }
        else if ( content_type != null && content_type.startsWith("multipart/form-data"))
        {
            // add to the field list
            try
            {
                MultipartMap part_map = MultipartBodyParser.mapParts( message);
                for (MultipartPart part : part_map.getParts())
                {
                    // Parts without a filename become plain form fields; parts with one become
                    // file uploads that also carry the filename bounds.
                    if (part.getFilename() == null)
                    {

                        map.addField(
                            new MultipartFormField(
                                part.getNameStart(),
                                part.getNameLength(),
                                part.getPartContentStart(),
                                part.getPartContentLength()));
                    }
                    else
                        map.addField(
                            new FileUploadField(
                                part.getNameStart(),
                                part.getNameLength(),
                                part.getPartContentStart(),
                                part.getPartContentLength(),
                                part.getFilenameStart(),
                                part.getFilenameLength()));
                }
            }
            catch (ParsingException pex)
            {
                // On a parse failure, fields added before it stay and the partial map is returned;
                // no cumulative field is added as a fallback.
                Debug.log.out("BodyFieldMap.createMap()", pex);
            }
        }
        else if ( content_type != null && content_type.startsWith("multipart/related"))
        {
            // add to the field list
            try
            {
                MultipartMap part_map = MultipartBodyParser.mapParts( message);
                // For multipart/related, every part becomes a PartField whether or not it has a
                // filename.
                for (MultipartPart part : part_map.getParts())
                    map.addField(
                        new PartField(
                            part.getNameStart(),
                            part.getNameLength(),
                            part.getPartContentStart(),
                            part.getPartContentLength()));
            }
            catch (ParsingException pex)
            {
                Debug.log.out("BodyFieldMap.createMap()", pex);
            }
        }
        else
            parseUnrecognizedContentType( message, map);
        return map;
    }


    public static BodyFieldMap createMap( HttpMessage message)
    {
        return createMap( message, null);
    }


    /** Returns the field map for the specified message.  This provides access
        to field name and value boundaries.  This method saves the map to the
        message if one was created.  If an existing one is saved, the existing
        one is returned. */
    public static BodyFieldMap getMap( HttpMessage message)
    {
        // A message without a body has nowhere to keep the map, so a new one is built on every
        // call.
        BodyFieldMap map = null;
        MessageBody body = message.getBody();
        if ( body != null)
            map = body.peekFieldMap();
        if ( map == null)
        {
            map = createMap( message);  // compute
            if ( body != null)
                body.setFieldMap( map);        // save for now
        }
        return map;
    }


    private static void parseUnrecognizedContentType( HttpMessage message,
                                                      BodyFieldMap map)
    {
        // The single field spans the full body length, 0 when there is no body.
        int message_body_length = message.getBodyLength();
        CumulativeBodyField body_field = new CumulativeBodyField( message_body_length);
        map.addField( body_field);
    }


    /** Returns the number of fields found */
    public int getNumberFields()
    {
        return _fields.size();
    }


    /** Adds a field to the mapping */
    public void addField( Field field)
    {
        _fields.add( field);
    }


    /** Indicates whether the specified field indexed has a field-name:field-value
        pair.  This is used for elements like form parameters.  If true, the field
        name and value fields can be accessed.  Otherwise, only the field field
        string can be accessed. */
    public boolean isFieldNameValuePair( int ii)
    {
        // Only the upper bound is checked here; a negative index reaches List.get(), which throws
        // IndexOutOfBoundsException.
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).isFieldNameValuePair();
    }


    /** Returns the start index of the specified field.
        This method throws an IllegalArgumentException if the field is
        invalid. */
    public int getFieldStart( int ii)
    {
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).getFieldStart();
    }


    /** Returns the length of the specified field.
        This method throws an IllegalArgumentException if the field is
        invalid. */
    public int getFieldLength( int ii)
    {
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).getFieldLength();
    }


    /** Returns the start index of the specified field name.
        This method throws an IllegalArgumentException if the field is
        invalid. */
    public int getFieldNameStart( int ii)
    {
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).getFieldNameStart();
    }


    /** Returns the length of the specified field name.
        This method throws an IllegalArgumentException if the field is
        invalid. */
    public int getFieldNameLength( int ii)
    {
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).getFieldNameLength();
    }


    /** Returns the start index of the specified field value.
        This method throws an IllegalArgumentException if the field is
        invalid. */
    public int getFieldValueStart( int ii)
    {
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).getFieldValueStart();
    }


    /** Returns the length of the specified field value.
        This method throws an IllegalArgumentException if the field is
        invalid. */
    public int getFieldValueLength( int ii)
    {
        if (ii >= _fields.size())
            throw new IllegalArgumentException("There is no " + ii + "th element!");
        return _fields.get(ii).getFieldValueLength();
    }


    /** Finds a field with the specified name using a case-sensitive equals
        comparison and returns the field index if successful or -1 if not found. */
    public int findField( String field_name)
    {
        int number_fields = getNumberFields();
        // Compares raw body bytes with no charset or URL decoding, unlike findFieldByName().
        // Example: a form body "user%20id=5" matches "user%20id" but not "user id". Requires the
        // message to have a body to match; without one this returns -1.
        MessageBody body = _message.getBody();
        if ( body == null)
            return -1;
        byte[] content = body.peekBytes();
        for (int ii=0 ; ii < number_fields; ii++)
            if (ByteArrayUtils.equals(  content,
                                        getFieldNameStart(ii),
                                        getFieldNameLength(ii),
                                        field_name))
                return ii;
        return -1;
    }


    /** Returns the requested field name or null if no field name exists.
        If the content specifies that URL decoding is required, this automatically
        does the decoding. */
    public String getFieldName( int field_index)
    {
        if ( field_index >= getNumberFields() || field_index < 0)
            throw new IllegalArgumentException("There is no field #" + field_index);
        Field f = _fields.get( field_index);
        int start_index = f.getFieldNameStart();
        // A negative name start marks a field without a name, reported as null instead of
        // decoding.
        if ( start_index < 0)
            return  null;
        // if no char limitation used, entire string will be decoded
        String name = ContentDecoder.decodeTextContent(_message,
                                                    start_index,
                                                    f.getFieldNameLength(),
                                                    Integer.MAX_VALUE);
        return decodedForm( field_index, name);
    }


    /** Returns the requested field value.
        If the content specifies that URL decoding is required, this automatically
        does the decoding. */
    public String getFieldValue( int field_index)
    {
        // since no-character-size specified, this will decode entire value
        return getFieldValueExcerpt( field_index, Integer.MAX_VALUE);
    }


    /** Returns a character-length limited value. */
    public String getFieldValueExcerpt( int field_index, int char_size)
    {
        // No range check: an out-of-range index throws IndexOutOfBoundsException from the list.
        Field f = getFieldByIndex(field_index);
        int start_index = f.getFieldValueStart();
        String value = ContentDecoder.decodeTextContent(_message,
                                                    start_index,
                                                    f.getFieldValueLength(),
                                                    char_size);

        // Turns a null decode into "" so URL decoding and callers never receive null.
        if ( value == null)
            value = "";
        return decodedForm( field_index, value);
    }


    /** returns the first field found that uses a case-sensitive
        match to the name specified. */
    public int findFieldByName( String name)
    {
        int number_fields = getNumberFields();
        for (int ii=0 ; ii < number_fields; ii++)
            if ( name.equals(getFieldName(ii)))
                return ii;
        return -1;
    }


    /** returns the first field found that uses a case-sensitive
        match to the value specified. */
    public int findFieldByValue( String value)
    {
        int number_fields = getNumberFields();
        for (int ii=0 ; ii < number_fields; ii++)
            if ( value.equals(getFieldValue(ii)))
                return ii;
        return -1;
    }


    /** Returns an iterator pointing to the first element */
    public ListIterator<Field> getFieldIterator()
    {
        // The iterator works directly on the internal list; changes made through it change this
        // map.
        return _fields.listIterator();
    }


    /** Gets a Field object given its index.  */
    public Field getFieldByIndex( int index)
    {
        return _fields.get(index);
    }

    /** Returns a URL-decoded version of the string if the field indexed
        by 'field_index' requires decoding */
    private String decodedForm( int field_index,
                                String value)
    {
        // URL decoding runs after charset decoding; if it fails the undecoded text is returned and
        // the error only logged.
        if (requiresUrlEncoding( field_index))
        {
            try
            {
                value = URLDecoder.decode(value);
            }
            catch (Exception ex)
            {
                Debug.log.out("BodyFieldMap.decodedForm() - unable to decode: "
                                          + value,
                              ex);
            }
        }
        return value;
    }


    /** Reports if this field needs URL decoding (or similar) before matching to
        non-encoded strings (such as those from a dataset). */
    public boolean requiresUrlEncoding( int field_index)
    {
        return _fields.get(field_index).requiresUrlEncoding();
    }


    /** Sets the message where this map is associated. */
    private void setSource( HttpMessage message)
    {
        _message = message;
    }


    /* Members ----------------------------------------------------------------*/
    private List<Field> _fields = new ArrayList<Field>();
    private HttpMessage _message;

    final private static String THERE_IS_NO = "There is no ";
    final private static String NTH_ELEMENT = "th element!";

}
