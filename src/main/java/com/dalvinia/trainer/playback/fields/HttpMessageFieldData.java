package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field view of one HTTP message, exposing start line, headers and body as components. Every
 * getter builds new field objects from the message on each call.
 */
public class HttpMessageFieldData
implements ComponentFieldData<BinaryValueFieldData>
{
	public HttpMessageFieldData(HttpMessage message)
	{
		_message = message;
	}
	
	public BaseParsedComponentFieldData<ParsedBinaryFieldData> getStartLine()
	{
		return _message.getStartLine().toParsedField();
	}
	
	/**
	 * @return - a list, composed of name-value pairs.
	 */
	public ParsedListFieldData<BaseNameValueFieldData<ParsedBinaryFieldData>> getHeaders()
	{
		// -- build one name-value field per header, in the order the headers appear.
		
		HeaderSet headerset = _message.getHeaders();
		HeaderSetMap map = headerset.getMap();
		
		// The list spans the whole header block, with CRLF as the separator. Header offsets below
		// are positions within this block.
		ListFieldFactory factory = new ListFieldFactory(headerset.peekBytes(), headerset.getLength(), "\r\n");
		
		int headers = map.getNumberHeaders();
		
		for (int hdr = 0; hdr < headers; hdr++)
		{
			int start = map.getHeaderStartIndex(hdr);
			NameValueFieldFactory nvf = new NameValueFieldFactory(factory, start, map.getHeaderLength(hdr));
			
			// Name and value offsets are made relative to the header's own start, because the
			// name-value factory is positioned there. For example, a header starting at 20 with
			// its value at 26 gives a value offset of 6.
			nvf.setName(map.getHeaderNameIndex(hdr) - start, map.getHeaderNameLength(hdr));
			
			nvf.setValue(map.getHeaderValueIndex(hdr) - start, map.getHeaderValueLength(hdr));
			
			nvf.addType(FieldType.Header);
			
			nvf.createField();
		}
		
		factory.addType(FieldType.Header);
		
		return (ParsedListFieldData<BaseNameValueFieldData<ParsedBinaryFieldData>>)factory.createField();
	}
	
	/**
	 * The message body in its original form, without any decoding applied.
	 */
	public BaseBinaryValueFieldData getBody()
	{
		BaseBinaryValueFieldData bbfd = getBody(false);
		
		if (bbfd  != null)
		{
			bbfd.addType(FieldType.MessageBody);
		}
		
		return bbfd;
	}
	
	/**
	 * A pseudo field which returns the decoded content of the http message body.
	 * 
	 * @return - null if the field doesn't support a content pseudofield (ie - it isn't
	 * 	an interesting kind of component), or if there is no content for the field. Otherwise,
	 * will return a field covering the field content.
	 */
	public BaseBinaryValueFieldData getContentPseudoField()
	{
		return getBody(true);
	}
	
	/**
	 * The decode flag chooses between the decoded content and the raw body. Requests other than
	 * PUT, POST and PATCH give null unless they carry bytes; responses are never filtered by
	 * method.
	 */
	private BaseBinaryValueFieldData getBody(boolean decode)
	{
		// -- ensure we have meaningful field to return
		// -- this getter isn't required on all messages.
		if (_message instanceof HttpRequest)
		{
			HttpRequestMethod method = ((HttpRequest)_message).getRequestLine().getMethod();
			
			// Different from being unsupported, this is supported but there just isn't any field to return.
			if (!method.equals(HttpRequestMethod.PUT)
				&& !method.equals(HttpRequestMethod.POST)
				&& !method.equals(HttpRequestMethod.PATCH)
				&& (_message.getBody() == null || _message.getBody().getLength() == 0)
				)
			{
				return null;
			}
		}
		
		// -- return data
		
		if (decode)
		{
			ByteArrayBuffer content = _message.getContent();
			
			if (content == null)
			{
				return null;
			}
			
			byte[] array = content.peekByteArray();
			int len = content.getDataLength();
			
			// Zero-length content with no backing array becomes the shared empty array, so the
			// field still has data to point at.
			if (len == 0 && array == null)
			{
				array = ByteArrayUtils.EMPTY_DATA;
			}
			
			return new BaseBinaryValueFieldData(array, len);
		}
		else
		{
			MessageBody body = _message.getBody();
			
			if (body == null)
			{
				return null;
			}
			
			byte[] content = body.peekBytes();
			int length = body.getLength();
			
			// A raw body with no array gives an empty field only when its length is zero; any
			// other length gives no field at all.
			if (content == null)
			{
				if (length == 0)
				{
					content = ByteArrayUtils.EMPTY_DATA;
				}
				else
				{
					return null;
				}
			}
			
			return new BaseBinaryValueFieldData(content, length);
		}
	}

	@Override
	public Map<String, BinaryValueFieldData> getComponents()
	{
		// Insertion order keeps start line, headers and body in message order. The body entry is
		// stored as null when there is no body.
		Map<String, BinaryValueFieldData> components = new LinkedHashMap<String, BinaryValueFieldData>(5);
		
		addStartLine(components);
		
		components.put(COMPONENT_HEADERS, getHeaders());
		components.put(COMPONENT_BODY, getBody());
		
		return components;
	}
	
	private void addStartLine(Map<String, BinaryValueFieldData> components)
	{
		components.put(COMPONENT_START_LINE, getStartLine());
	}

	@Override
	public Collection<BinaryValueFieldData> getChildren()
	{
		List<BinaryValueFieldData> children = new ArrayList<BinaryValueFieldData>(4);
		children.add(getStartLine());
		children.add(getHeaders());
		BinaryValueFieldData body = getBody();

		// Unlike getComponents, a missing body is left out here instead of being stored as null.
		if (body != null)
		{
			children.add(body);
		}
		
		return children;
	}
	
	/**
	 * Simply check if the {@link FieldType} is associated with this component
	 * 
	 * @param type - the field type to check
	 */
	@Override
	public boolean isType(FieldType type)
	{
		return _types.contains(type);
	}
	
	@Override
	public void addType(FieldType type)
	{
		// Keeps the type list free of duplicates, in the order types were first added.
		if (!_types.contains(type))
		{
			_types.add(type);
		}
	}
	
	@Override
	public Collection<FieldType> getTypes()
	{
		return Collections.unmodifiableCollection(_types);
	}
	
	private final Collection<FieldType> _types = new ArrayList<FieldType>();
	private final HttpMessage _message;
	
	//
	//  Standard component names
	//
	
	/**
	 * Url field component name.
	 */
	public static final String COMPONENT_URL = "URL";
	
	/**
	 * Start line field component name.
	 */
	public static final String COMPONENT_START_LINE = "STARTLINE";
	
	/**
	 * Headers field component name.
	 */
	public static final String COMPONENT_HEADERS = "HEADERS";
	
	/**
	 * Body field component name.
	 */
	public static final String COMPONENT_BODY = "BODY";

	public HttpMessage getMessage()
	{
		return _message;
	}
}
