/*
 * Exposes an HTTP message as component field data made of a start line, a header list and an
 * optional body. Each accessor builds fresh field objects from the message on every call, so
 * getChildren and getComponents parse the headers again each time. Field types are kept in a list
 * that ignores duplicate additions.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.MessageBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpMessageFieldData implements ComponentFieldData<BinaryValueFieldData>
{
  public HttpMessageFieldData(HttpMessage message)
  {
    _message = message;
  }

  public BaseParsedComponentFieldData<ParsedBinaryFieldData> getStartLine()
  {
    return _message.getStartLine().toParsedField();
  }

  public ParsedListFieldData<BaseNameValueFieldData<ParsedBinaryFieldData>> getHeaders()
  {
    HeaderSet set = _message.getHeaders();

    HeaderSetMap map = set.getMap();

    // The list factory spans the whole header block. Each header factory below is given its start
    // and length within that block and registers with the list when createField runs.
    ListFieldFactory headersFactory = new ListFieldFactory(set.peekBytes(), set.getLength());

    int headerscount = map.getNumberHeaders();
    for (int headerindex = 0; headerindex < headerscount; headerindex++)
    {
      int headerstart = map.getHeaderStartIndex(headerindex);

      NameValueFieldFactory headerFactory = new NameValueFieldFactory(headersFactory, headerstart, map.getHeaderLength(headerindex));

      // Name and value indexes are turned into offsets within the header; for example, a header
      // starting at 20 with its value at 26 gets setValue(6, ...).
      headerFactory.setName(map.getHeaderNameIndex(headerindex) - headerstart, map.getHeaderNameLength(headerindex));
      headerFactory.setValue(map.getHeaderValueIndex(headerindex) - headerstart, map.getHeaderValueLength(headerindex));
      headerFactory.addType(FieldType.Header);

      headerFactory.createField();
    }
    
    headersFactory.addType(FieldType.Header);
    
    // The list's field is created only after every header has been added to the factory. The
    // double cast retypes the list elements as name/value fields.
    ParsedListFieldData<ParsedBinaryFieldData> headers = (ParsedListFieldData<ParsedBinaryFieldData>)headersFactory.createField();
    return (ParsedListFieldData<BaseNameValueFieldData<ParsedBinaryFieldData>>)(ParsedListFieldData<?>)headers;
  }

  public BaseBinaryValueFieldData getBody()
  {
    if (_message instanceof HttpRequest)
    {
      HttpRequestMethod method = ((HttpRequest) _message).getRequestLine().getMethod();

      // ensure we only display a request-body for PUT, POST, or requests which actually carry content
      MessageBody requestbody = _message.getBody();
      // A request that is neither PUT nor POST gets a body field only when it carries one or more
      // bytes. PUT and POST requests go on to the checks below even when empty.
      if (!(method.equals(HttpRequestMethod.PUT) || method.equals(HttpRequestMethod.POST))
          && (requestbody == null || requestbody.getLength() == 0))
      {
        return null;
      }
    }

    MessageBody body = _message.getBody();
    if (body == null)
    {
      return null;
    }

    byte[] rawbody = body.peekBytes();
    int rawlength = body.getLength();

    // Null bytes are accepted only with a zero length, in which case an empty array is used. Null
    // bytes with a nonzero length give no body.
    if (rawbody == null)
    {
      if (rawlength != 0)
      {
        return null;
      }

      rawbody = ByteArrayUtils.EMPTY_DATA;
    }

    BaseBinaryValueFieldData bodyfield = new BaseBinaryValueFieldData(rawbody, rawlength);
    bodyfield.addType(FieldType.MessageBody);
    return bodyfield;
  }

  @Override
  public Map<String, BinaryValueFieldData> getComponents()
  {
    // Insertion order keeps the start line, headers and body in sequence. Unlike getChildren, this
    // map has a BODY key even when the body is null.
    Map<String, BinaryValueFieldData> components = new LinkedHashMap<String, BinaryValueFieldData>(5);

    addStartLine(components);

    components.put(COMPONENT_HEADERS, this.getHeaders());

    components.put(COMPONENT_BODY, this.getBody());

    return components;
  }

  private void addStartLine(Map<String, BinaryValueFieldData> components)
  {
    components.put(COMPONENT_START_LINE, this.getStartLine());
  }

  @Override
  public Collection<BinaryValueFieldData> getChildren()
  {
    List<BinaryValueFieldData> fields = new ArrayList<BinaryValueFieldData>(4);

    fields.add(this.getStartLine());
    fields.add(this.getHeaders());

    BinaryValueFieldData body = this.getBody();
    if (body != null)
    {
      fields.add(body);
    }

    return fields;
  }

  @Override
  public boolean isType(FieldType type)
  {
    return this._types.contains(type);
  }

  @Override
  public Collection<FieldType> getTypes()
  {
    return Collections.unmodifiableCollection(this._types);
  }

  @Override
  public void addType(FieldType type)
  {
    if(!this._types.contains(type))
    {
      this._types.add(type);
    }
  }

  public HttpMessage getMessage()
  {
    return _message;
  }

  private final Collection<FieldType> _types = new ArrayList<FieldType>();
  private final HttpMessage _message;

  public static final String COMPONENT_URL = "URL";
  public static final String COMPONENT_START_LINE = "STARTLINE";
  public static final String COMPONENT_HEADERS = "HEADERS";
  public static final String COMPONENT_BODY = "BODY";
}
