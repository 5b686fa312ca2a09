package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.MessageBody;

/**
 * Factory class for using a BodyFieldMap to parse "application/x-www-form-urlencoded"
 * content in an HTTP message body.  This class does not actually parse
 * the elements of a form, it just creates the mappings for an already-created
 * MessageBody.
 */
public class BodyParserFormEncoded
{
	/**
	 * Map a MessageBody's content to FormField objects.
	 * A field value size of zero is valid.
	 *
	 * @param body the body to map or null for no body
	 * @param map the BodyFieldMap to populate or null to create a new one
	 * @return the map provided or the new instance if null was provided;
	 * it might be empty
	 */
	public static BodyFieldMap mapContent(MessageBody body, BodyFieldMap map)
	{
		if (map == null)
			map = new BodyFieldMap();
		if (body == null)
			return map;
		byte[] data = body.peekBytes();
		int field_start = 0;
		int length = body.getLength();
		// Only the first getLength() bytes of the peeked array are scanned.
		for (int index = 0; index < length; ++index)
		{
			// An '&' right at field_start gives an empty field, which is skipped. In "a=1&&b=2"
			// the next field is "b=2".
			if (data[index] == (byte)'&')
			{
				int field_length = index - field_start;
				if (field_length > 0) addField(map, data, field_start, field_length);
				field_start = index + 1;
			}
		}
		// This handles the field after the last '&'. A trailing '&' leaves a length of 0 and adds
		// nothing.
		int field_length = length - field_start;
		if (field_length > 0) addField(map, data, field_start, field_length);
		return map;
	}

	private static void addField(BodyFieldMap map, byte[] data, int field_start, int field_length)
	{
		if (field_length == 0) Debug.log.out("BodyParserFormEncoded.addField() - ");
		// FormField receives the '=' position, or -1 when none is found.
		int index = ByteArrayUtils.findChar((byte)'=', data, field_start, field_length);
		if (index > 0)
		{
			map.addField(new FormField(field_start, field_length, index));
		}
		else
		{
			map.addField(new FormField(field_start, field_length, -1));
		}
	}
}
