package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Manages message body data in a byte buffer with methods that indicate it has been updated.
 * </p><em>Thread Safety:</em>
 * <ul>
 *   <li>Methods are not synchronized and should be considered
 *   to have unspecified and undefined behavior if invoked by multiple threads without
 *   outside synchronization introduced by the caller.
 *   </li>
 * </ul>
 */
public class MessageBody implements Serializable, Cloneable {

	/**
	 * Wraps the given array as the body, and the length is the whole array. A null array gives
	 * length 0.
	 */
	public MessageBody(byte[] data)
	{
		setBytes(data);
	}

	/**
	 * Creates a new MessageBody that contains the full byte array data.
	 * </p>A copy is not made.
	 *
	 * @param data the byte array to wrap and expose as the raw message body contents.
	 * @param length the length of data in the byte array that makes up the message content.
	 */
	public MessageBody(byte[] data, int length)
	{
		// Only the first length bytes count as content. Bytes past that in the array are ignored
		// by getLength(), toString() and clone().
		setBytes(data, length);
	}

	/**
	 * Clears contents but does not free byte[] data reference,
	 * etc.  Allows fast clearing because we keep the existing
	 * data buffer.
	 */
	public void clear() {
		// Only the length is reset, so the array is kept and can be refilled. dataUpdated() still
		// drops the saved content and every cache.
		_length = 0;
		dataUpdated();
	}

	/**
	 * Returns the byte buffer for this message body.
	 * </p>This is a lower level access API and its direct use is discouraged.
	 * @return the byte buffer for this message body.
	 */
	public byte[] peekBytes()	{ return _data; }

	/**
	 * Returns the length of the byte data of this message body.
	 * @return the length of the message body data within the byte buffer.
	 */
	public int getLength() { return _length; }

	/**
	 * Sets the bytes making up the content for this MessageBody.
	 *
	 * @param data byte[] to be used as the content body for this MessageBody.
	 */
	public void setBytes(byte[] data)
	{
		_data = data;
		if (_data == null) {
			_length = 0;
		} else {
			_length = _data.length;
		}
		dataUpdated();
	}

	/**
	 * Replaces the current message content with data from the specified array.
	 * @param newData the new array to replace message content with.
	 * @param length the stated length for the newData parameter.
	 * @see #dataUpdated()
	 */
	public void setBytes(byte[] newData, int length)
	{
		_data = newData;
		_length = length;
		dataUpdated();
	}

	/**
	 * Updates the given byte range with the data from the newValue array.
	 * </p>This function will replace the current data array if
	 * necessary, and updates this object's length as necessary to support the update.
	 * @param offset
	 * @param length
	 * @param newValue the byte[] to update this array with.
	 */
	public void updateByteRange(int offset, int length, byte[] newValue)
	{
		// The replace works on the whole array, so unused bytes past _length are cut off first.
		// For example, a 16-byte array holding 10 bytes of content is copied down to 10 bytes.
		if(_data.length != _length){
			_data = ByteArrayUtils.copy(_data, 0, _length);
		}
		_data = ByteArrayUtils.replace(_data, offset, length, newValue);
		// The length always follows the array returned by replace, so growing or shrinking the
		// range changes the body length.
		_length = _data.length;
		dataUpdated();
	}

	/**
	 * Copies only the first _length bytes. The text and field-map caches are not carried over, and
	 * the clone rebuilds them on demand.
	 */
	public Object clone()
	{
		byte dataBytes[] = null;

		if (_data != null) {
			dataBytes = ByteArrayUtils.copy(_data, _length);
		}
    	MessageBody body = new MessageBody(dataBytes, _length);
    	// Saved content is only set with _data null and _length 0 (see setSavedContent), so here
    	// the clone ends up with a copy of the saved content and no raw bytes.
    	if (_saved_content != null) {
    		body.setSavedContent(new ByteArrayBuffer(_saved_content.getByteArrayCopy()));
    	}
    	return body;
	}

	/**
	 * Sets the content save for this content.
	 * </p>The saved content is also used as the content cache.
	 * @param savedContent
	 */
	void setSavedContent(ByteArrayBuffer savedContent)
	{
		// This must run first. setBytes calls dataUpdated(), which nulls _saved_content and
		// _content_cache, so assigning them earlier would be wiped out.
		setBytes(null, 0);
		_saved_content = savedContent;
		_content_cache = _saved_content;
	}

	/**
	 * Retrieves any cached converted/parsed text body contents for this message body, if available.
	 * </p>This is to be used by subclasses, and is not for use in general.
	 */
	public String peekTextContent() {
		// The soft reference may have been cleared by the garbage collector. A null result means
		// the caller must re-derive the text and may store it again with setTextContent.
		String textBody = null;

		if (_text_content_cache != null) {
			textBody = _text_content_cache.get();

			// if we get an expired soft ref, clear it out
			if (textBody == null) {
				_text_content_cache = null;
			}
		}
		return textBody;
	}

	/**
	 * Sets the cached converted/parsed content for this message body.
	 * </p>This is to be used by subclasses, and is not for use in general.
	 * @param textContent the parsed body contents.
	 */
	public void setTextContent(String textContent) {
		// Held softly so the text can be reclaimed under memory pressure. Null removes the cached
		// value.
		if (textContent == null) {
			_text_content_cache = null;
		} else {
			_text_content_cache = new SoftReference<String>(textContent);
		}
	}

	/**
	 * Retrieves any cached BodyFieldMap for this message body, if available.
	 * </p>This is to be used by subclasses, and is not for use in general.
	 */
	public BodyFieldMap peekFieldMap() {
		BodyFieldMap fieldMap = null;

		// Same rule as the text cache: null means the map was never set or has been reclaimed.
		if (_field_map_cache != null) {
			fieldMap = _field_map_cache.get();

			// if we get an expired soft ref, clear it out
			if (fieldMap == null) {
				_field_map_cache = null;
			}
		}
		return fieldMap;
	}

	/**
	 * Sets the cached BodyFieldMap for this message body.
	 * </p>This is to be used by subclasses, and is not for use in general.
	 * @param fieldMap the body field map contents.
	 */
	public void setFieldMap(BodyFieldMap fieldMap) {
		if (fieldMap == null) {
			_field_map_cache = null;
		} else {
			_field_map_cache = new SoftReference<BodyFieldMap>(fieldMap);
		}
	}

	/**
	 * Get the content of this content
	 * </p>Retrieves the cached content if it was cached, otherwise the returned ByteArrayBuffer will be null
	 * @see MessageBody#peekBytes()
	 */
	ByteArrayBuffer getContent()
	{
		// The cache holds either a ByteArrayBuffer directly or a Reference to one. A cleared
		// Reference empties the field so later calls skip the lookup.
		Object content = _content_cache;

		if(content instanceof Reference)
		{
			content = ((Reference<?>) content).get();

			if(content == null){
				_content_cache = null;
			}
		}
		return (ByteArrayBuffer)content;
	}

	/**
	 * Set the content of this message body that resulted from parsing this MessageBody
	 * </p>The value should be a ByteArrayBuffer, either held directly or referred to through a Reference.
	 * @see MessageBody#getContent()
	 */
	void setContentCache(Object content)
	{
		Object desiredContent = content;

		// Only the referent present right now is type-checked. Null, or a Reference whose referent
		// is already gone, is accepted.
		if(desiredContent instanceof Reference<?>){
			desiredContent = ((Reference<?>)desiredContent).get();
		}

		if(desiredContent != null && !(desiredContent instanceof ByteArrayBuffer)){
			throw new IllegalArgumentException("Attempted to set content cache with type " + desiredContent.getClass());
		}
		_content_cache = content;
	}


	/**
	 * print the message body as a string
	 */
	public String toString() {
		// Decodes only the first _length bytes, using the platform default charset.
		return _data == null ? "" : new String(_data, 0, _length);
	}

	/**
	 * Clears any caches so that followup retrieval operations will force re-calculating the return
	 * value.  Subclasses should override this to reset any values or caches based
	 * on the current contents of _data.  This method is called by setBytes()
	 * and updateByteRange(), etc.
	 * @see #setBytes(byte[])
	 */
	public void dataUpdated()
	{
		// Every data change drops all derived state, including the saved content, so saved content
		// survives only until the next mutation.
		_content_cache = null;
		_saved_content = null;
		_text_content_cache = null;
		_field_map_cache = null;
	}

	/**
	 * Reads the default serialized fields, then restores the content cache from the saved
	 * content so that the caching behavior survives serialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// _content_cache is transient and comes back null, so it is rebuilt from the serialized
		// _saved_content. The text and field-map caches stay empty.
		_content_cache = _saved_content;
	}

	/*
	 * instance variables
	 */
	protected byte[] _data = null;
	/**
	 * Constructors always call setBytes, which overwrites this -1.
	 */
	protected int	_length = -1;

	/**
	 * saved content gets passed to the content cache but is used to survive serialization since the "transient" content cache
	 * will not be kept in the serialized object.
	 */
	private ByteArrayBuffer _saved_content = null;
	
	// Content cache is Object
	//	-> may be a Reference to a ByteArrayBuffer
	//   -> if not a Reference, and not null, must be [ByteArrayBuffer]
	private transient Object		 _content_cache = null;

	/**
	 * Cache for references to the converted/parsed content for this message body.
	 * </p>This is to be used by subclasses, and is not for use in general.
	 */
	private transient Reference<String> _text_content_cache = null;
	private transient Reference<BodyFieldMap> _field_map_cache = null;

	private static final long serialVersionUID = -4981693506873482594L;
}
