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
 * 
 * The BodyFieldMap holds a list of Field, which is the base class for
 * the location and typing of field names and field values in the body of the
 * HTTP message.
 * 
 * The map is built by:
 * 1. Creating an array of Field objects
 * 2. Creating the map providing one or more fields
 * 
 * Then the map is queried by:
 * 3. obtaining a ListIterator<Field> and navigating fields
 * 4. Getting the size (number of fields) from the map
 * 5. Using the index of a field to obtain its name or value.
 * 
 */
public class BodyFieldMap
{
  /**
   * Every field offset in _fields indexes into this message's body bytes. Only createMap() sets
   * it, and findField() and the name and value getters depend on it.
   */
  private HttpMessage _message;
  
  /**
   * Parse the fields depending upon the message content type and return the
   * newly prepared map.
   * 
   * @param message
   *          is an HTTP message we want to parse the field information from.
   * @param map
   *          is the map to add the fields to, or null to create a new one.
   * @return the BodyFieldMap containing the field map.
   */
  private static BodyFieldMap createMap(HttpMessage message, BodyFieldMap map)
  {
    /*
     * If we have not been given a map then we create one here.
     */
    if (map == null) {
      // A caller-supplied map keeps its existing fields and gets the new ones appended.
      map = new BodyFieldMap();
    }
    
    // Identify the content-type of the message
    String content_type = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
    
    /*
     * The map relates to this message.
     */
    map.setSource(message);
    
    // The startsWith test lets parameters such as "; charset=..." follow the type. The match is
    // case-sensitive, so a differently cased type falls through to the cumulative field.
    if (content_type != null && content_type.startsWith("application/x-www-form-urlencoded"))
    {
      // The form-encoded parser fills the map and returns it, and that result is returned
      // directly.
      return BodyParserFormEncoded.mapContent(message.getBody(), map);
    } // end of handling of x-www-form-urlencoded parts (if any)
    else if (content_type != null && content_type.startsWith("multipart/form-data"))
    {
      try
      {
        // If parsing throws partway, the fields already added stay in the map. The map is returned
        // partial or empty, with no cumulative fallback.
        MultipartMap part_map = MultipartBodyParser.mapParts(message);
        
        /*
         * Add field data to our map for each part of the message body.
         */
        for (MultipartPart part : part_map.getParts())
        {
          /* The file name is null when this is not a file upload */
          if (part.getFilename() == null)
          {
            // A part without a filename is an ordinary form field; parts with a filename become
            // FileUploadField and also record where the filename is.
            MultipartFormField new_field = new MultipartFormField(part.getNameStart(), part.getNameLength(),
                part.getPartContentStart(), part.getPartContentLength());
            map.addField(new_field);
          } // end of majority case - no file name
          else
          {
            /* This is a file upload case - we save the filename */
            FileUploadField new_field = new FileUploadField(part.getNameStart(), part.getNameLength(),
                part.getPartContentStart(), part.getPartContentLength(), part.getFilenameStart(),
                part.getFilenameLength());
            map.addField(new_field);
          }
        } // end of for each part in the part map of the multipart/form-data HTTP
          // message body
      }
      catch (ParsingException e)
      {
        Debug.log.out("BodyFieldMap.createMap()", e);
      }
      return map;
    } // end of handling of multipart/form-data content and mapping *NAME**VALUE*
      // pairs
    else if (content_type != null && content_type.startsWith("multipart/related"))
    {
      try
      {
        // Note: Same approach for the parsing and mapping of multipart/related
        // parts into the body field map.
        MultipartMap part_map = MultipartBodyParser.mapParts(message);
        
        /*
         * Add field data to our map for each part of the message body.
         */
        for (MultipartPart part : part_map.getParts())
        {
          // Every multipart/related part becomes a PartField spanning its name and content, with
          // no filename handling.
          PartField new_field = new PartField(part.getNameStart(), part.getNameLength(), part.getPartContentStart(),
              part.getPartContentLength());
          map.addField(new_field);
        }
      }
      catch (ParsingException e)
      {
        Debug.log.out("BodyFieldMap.createMap()", e);
      }
      return map;
    } // end of handling of multipart/related parts - right now all parts are
      // captured as entireties "just part" for this combo case
    
    /*
     * Arriving here, the content type has no name-value parsing, so the
     * whole body becomes one cumulative field.
     */
    parseUnrecognizedContentType(message, map);
    return map;
  }
  
  /**
   * Parse the fields depending upon the message content type and return the
   * newly prepared map.
   * 
   * @param message is an HTTP message we want to parse the field
   *        information from.
   */
  public static BodyFieldMap createMap(HttpMessage message)
  {
    // Always builds a fresh map, whether or not the body already caches one.
    return createMap(message, null);
  }
  
  /**
   * Return the field map stored in the message body, building it (and
   * storing it in the body, if there is one) when it is not yet available.
   * 
   * @param message is the HTTP message to get the field map of.
   * @return
   */
  public static BodyFieldMap getMap(HttpMessage message)
  {
    
    BodyFieldMap map = null;
    
    /* ----------------------------
     * When there is no message body
     * then there is no stored map.
     */
    MessageBody body = message.getBody();
    if (body != null)
    {
      /* ----------------------------------------------
       * The body exists, so we may have a map set up
       * and ready for us to use.
       */
      map = body.peekFieldMap();
    } // end of logic considered when a body exists
    
    /* -------------------------------------------
     * At this point, if a map is not ready then
     * we build it - later operations will get
     * the field when pulling the map again.
     */
    if (map == null)
    {
      // createMap() reads message.getHeaders() without a null check, so the message needs headers.
      // Without a body the map is never stored and is rebuilt on every call.
      map = createMap(message);
      
      // When there is no body the newly built map is not stored.
      if (body != null)
      {
        body.setFieldMap(map);
      } // end of storing a newly built map in the body for reuse
    } // end of logic considered when the map is not available
      
    // All done from the core idea of building or fetching a map.
    return map;
  }
  
  private static void parseUnrecognizedContentType(HttpMessage message, BodyFieldMap map)
  {
    /*
     * The content type is not provided or not recognized, so the whole
     * body is added as one cumulative field.
     */
    CumulativeBodyField new_field = new CumulativeBodyField(message.getBodyLength());
    map.addField(new_field);
    
    // All done when we arrive here.
  }
  
  /**
   * Return the number of fields in this list.
   * 
   * @return
   */
  public int getNumberFields()
  {
    return _fields.size();
  }
  
  /**
   * Add a new field to this field map.
   * @param new_field
   */
  public void addField(Field new_field)
  {
    _fields.add(new_field);
  }
  
  /**
   * 
   * @param index
   *          of the field list to query about the presence/absence of a
   *          name/pair versus a pure value.
   * @return true when the field is a name/value pair.
   */
  public boolean isFieldNameValuePair(int index)
  {
    // Only the upper bound is checked here. A negative index reaches List.get(), which throws
    // IndexOutOfBoundsException instead. The message reads "There is no <index>th element!".
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).isFieldNameValuePair();
  }
  
  /**
   * Return the offset to the field.
   * 
   * @param index
   *          identifies the field to query.
   * @return the start index of the field in the message body.
   */
  public int getFieldStart(int index)
  {
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).getFieldStart();
  }
  
  /**
   * Return the length of the field (from the start of the field to its
   * end).
   * 
   * @param index
   *          identifies the field
   * @return the length of the field
   */
  public int getFieldLength(int index)
  {
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).getFieldLength();
  }
  
  /**
   * Return the start of the name in the indexed field.
   * 
   * @param index
   *          identifies the position of the field in the list
   * @return the start index of the name in the message body.
   */
  public int getFieldNameStart(int index)
  {
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).getFieldNameStart();
  }
  
  /**
   * Return the length of the name in the body field of the message body, as
   * it appears in the body of the message (before URL decoding).
   * 
   * @param index
   *          identifies the element of the field list.
   * @return the length of the field name, as it appears in the message body.
   */
  public int getFieldNameLength(int index)
  {
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).getFieldNameLength();
  }
  
  /**
   * Return the start of the value within the body information.
   * 
   * @param index
   *          is position within the list of fields.
   * @return the start index of the field's value in the body of the HTTP
   *         message.
   */
  public int getFieldValueStart(int index)
  {
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).getFieldValueStart();
  }
  
  /**
   * Return the length of the body field value as it appears in the body of
   * the HTTP message.
   * 
   * @param index
   *          identifies the field to process.
   * @return the length of the value in the body field (value before
   *         URL-decoding).
   */
  public int getFieldValueLength(int index)
  {
    if (index >= _fields.size())
    {
      throw new IllegalArgumentException("There is no " + index + NTH_ELEMENT);
    }
    return _fields.get(index).getFieldValueLength();
  }
  
  /**
   * Find the field whose raw name in the message body equals the given name.
   * 
   * @param field_name is the name to look for.
   * @return the index of the field, or -1 if there is none.
   */
  public int findField(String field_name)
  {
    int num_fields = getNumberFields();
    // The names are compared as raw body bytes before URL decoding, unlike findFieldByName(),
    // which compares decoded names. Without a body this returns -1.
    MessageBody body = _message.getBody();
    if (body == null)
    {
      return -1;
    }
    byte[] content = body.peekBytes();
    for (int i = 0; i < num_fields; i++)
    {
      if (ByteArrayUtils.equals(content, getFieldNameStart(i), getFieldNameLength(i), field_name))
      {
        return i;
      }
    }
    
    // No such field as field_name in the request/response.
    return -1;
  }
  
  /**
   * Return the name of the field as a String value. Some field types have
   * no name, in which case null is returned.
   * 
   * @param index
   *          identifies the entry in the field map list of fields.
   * @return the name of the field (URL decoded as needed)
   */
  public String getFieldName(int index)
  {
    // Unlike the other indexed accessors, this one also rejects negative indexes.
    if (index >= getNumberFields() || index < 0)
    {
      throw new IllegalArgumentException("There is no field #" + index);
    }
    Field f = _fields.get(index);
    
    int start_index = f.getFieldNameStart();
    // A negative name start marks a field without a name, such as a cumulative body field.
    if (start_index < 0)
    {
      return null;
    }
    
    /*
     * Decode the text of the field name from the body of the message using
     * the ContentDecoder functions, then we return the field name.
     */
    String name = ContentDecoder.decodeTextContent(_message, start_index, f.getFieldNameLength(), Integer.MAX_VALUE);
    return decodedForm(index, name);
  }
  
  /**
   * Return the value of the field.
   * 
   * @param index
   *          identifies the field within the field list of the field map for
   *          the message body.
   * @return the value (URL decoded as needed) for the field.
   */
  public String getFieldValue(int index)
  {
    return getFieldValueExcerpt(index, Integer.MAX_VALUE);
  }
  
  /**
   * Return an excerpt or the full contents of the field value.
   *       
   * @param field is the field to decode.
   * @param char_limit is the maximum number of characters to decode from the field value.
   * @return the decoded (as needed) String that contains the text from the field value,
   *         or an empty String when nothing could be decoded.
   */
  public String getFieldValueExcerpt(int field, int char_limit)
  {
    Field f = getFieldByIndex(field);
    int start_index = f.getFieldValueStart();
    // getFieldByIndex() lets List.get() throw for an out-of-range index. When nothing can be
    // decoded the result is "", never null.
    String value = ContentDecoder.decodeTextContent(_message, start_index, f.getFieldValueLength(), char_limit);
    if (value == null)
    {
      return "";
    }
    // URL decoding runs on the excerpt, after char_limit has been applied.
    return decodedForm(field, value);
  }
  
  /**
   * Find a field given its name within this field map.
   * 
   * @param name
   *          is the name of a field to locate.
   * @return the index within the field map of the field with that name, or -1.
   */
  public int findFieldByName(String name)
  {
    /*
     * Loop through all of the fields in the map and compare them
     */
    int num_fields = getNumberFields();
    for (int i = 0; i < num_fields; i++)
    {
      // Unnamed fields yield null and never match. name itself must be non-null.
      if (name.equals(getFieldName(i)))
      { // they are equal
        return i;
      }
    } // end of for each field in the map
    
    return -1;
  }
  
  /**
   * Find a field given its value within this field map.
   * 
   * @param value
   *          is the value of a field to locate.
   * @return the index within the field map of the field with that value, or -1.
   */
  public int findFieldByValue(String value)
  {
    int num_fields = getNumberFields();
    for (int i = 0; i < num_fields; i++)
    {
      // Each value is fully decoded while searching, so on a large body the cost grows with every
      // field.
      if (value.equals(getFieldValue(i)))
      { // they are equal here.
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Provide a list iterator for the field list of this object.
   * @return
   */
  public ListIterator<Field> getFieldIterator()
  {
    // The iterator works on the live list, so adding or removing through it changes this map.
    return _fields.listIterator();
  }
  
  /**
   * Get a field by its index.
   * 
   * @param index identifies the field to pull.
   * @return the identified field.
   */
  public Field getFieldByIndex(int index)
  {
    return _fields.get(index);
  }
  
  /**
   * URL-decode the text of a field when the field type requires it.
   * 
   * @param field_index
   *          is the entry in the field list.
   * @param s
   *          is the text taken from the message body.
   * 
   * @return the decoded string, or the given string when it is not URL-encoded
   *         or cannot be decoded.
   */
  private String decodedForm(int field_index, String s)
  {
    if (requiresUrlEncoding(field_index))
    {
      try
      {
        // If decoding throws, the failure is logged and the undecoded text is returned.
        s = URLDecoder.decode(s);
      }
      catch (Exception e)
      {
        Debug.log.out("BodyFieldMap.decodedForm() - unable to decode: " + s, e);
      }
    }
    
    return s;
  }
  
  /**
   * 
   * @param field_index
   *          is the entry in the field list.
   * @return a boolean field indicating whether the query or post body field
   *         is URL-encoded and should be URL-decoded or not. This setting
   *         corresponds to the type of the Field object within this body
   *         field map.
   */
  public boolean requiresUrlEncoding(int field_index)
  {
    return _fields.get(field_index).requiresUrlEncoding();
  }
  
  /**
   * Set the message to which the BodyFieldMap relates.
   * 
   * @param message
   *          is the message that the field map relates to.
   */
  private void setSource(HttpMessage message)
  {
    _message = message;
  }
  
  /**
   * _fields is a List of Field objects.
   */
  private List<Field> _fields = new ArrayList<Field>();
  
  /* Utility text for exceptions thrown in this service */
  private static final String THERE_IS_NO = "There is no ";
  private static final String NTH_ELEMENT = "th element!";
  
}
