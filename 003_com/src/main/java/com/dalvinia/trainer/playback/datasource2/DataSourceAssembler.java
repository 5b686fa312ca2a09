package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A value serialization context.  Clients pass an instance of this class to
 * {@link DataSource#write(DataSourceAssembler)} as the latter requests
 * buffer fragments in which to write data.
 * 
 */
public class DataSourceAssembler {

	/**
	 * Every value read through this assembler may need user state, so a missing one is rejected up
	 * front.
	 */
	public DataSourceAssembler(UserState userState) {
		if (userState == null) {
			throw new IllegalArgumentException("state cannot be null");
		}
		_user_state = userState;
	}

	public DataSourceAssembler(UserState userState, HttpTransaction transaction) {
		this(userState);
		setTransaction(transaction);
	}

	/**
	 * Serialize a the value of a {@link DataSource} as a {@link String}.
	 * 
	 * @throws OutOfDataError If the data source defined by {@code src} requires
	 * more data (probably due to a partially complete connection).
	 */
	public String getValueAsString(DataSource src) throws OutOfDataError {
		final ByteBuffer[] value = getValue(src);
		if (value.length == 1) {
			// Only the single-fragment path decodes with the platform default charset. The
			// fragment is a read-only view, so decoding does not move the cached buffer's
			// position.
			return Charset.defaultCharset().decode(value[0]).toString();
		}
		else {
			final ByteArrayBuffer whole_value = new ByteArrayBuffer();
			whole_value.readBytes(value);
			return whole_value.toString();
		}
	}

	/**
	 * Serialize a the value of a {@link DataSource} as a {@link ByteArrayBuffer}.
	 * 
	 * @throws OutOfDataError If the data source defined by {@code src} requires
	 * more data (probably due to a partially complete connection).
	 */
	public ByteArrayBuffer getValueAsByteArrayBuffer(DataSource src) throws OutOfDataError
	{
		final ByteBuffer[] value = getValue(src);
		if (value.length == 1) {
			final ByteBuffer buffer = value[0];
			if (buffer.hasArray() && buffer.arrayOffset() + buffer.position() == 0) {
				// wrap the backing array directly when the data starts at its beginning
				return new ByteArrayBuffer(buffer.array(), buffer.remaining());
			}
		}
		final ByteArrayBuffer whole_value = new ByteArrayBuffer();
		whole_value.readBytes(value);
		return whole_value;
	}

	/**
	 * Serialize a the value of a {@link DataSource} as a {@code byte} array.
	 * 
	 * @throws OutOfDataError If the data source defined by {@code src} requires
	 * more data (probably due to a partially complete connection).
	 */
	public byte[] getValueAsByteArray(DataSource src) throws OutOfDataError {
		return getValueEntry(src).toByteArray();
	}

	/**
	 * Serialize the value of a {@link DataSource} as read-only
	 * {@link ByteBuffer} fragments.
	 * 
	 * @throws OutOfDataError If the data source defined by {@code src} requires
	 * more data.
	 */
	public ByteBuffer[] getValue( DataSource src ) throws OutOfDataError {
		return getValueEntry(src).getBuffers();
	}

	/**
	 * Returns a completed entry, or propagates OutOfDataError with nothing cached for src.
	 */
	private DataSourceCacheEntry getValueEntry( final DataSource src )
			throws OutOfDataError
	{
		// See if we have already serialized this value
		DataSourceCacheEntry entry = _cache.get(src);
		if (entry == null) {
			// Value not previously serialized yet. Do so now, storing it in a
			// new buffer list and restoring the outer buffer list afterwards
			ArrayList<ByteBuffer> outer_buffer_list = _buffer_list;
			_buffer_list = new ArrayList<ByteBuffer>();
			try {
				entry = writeToCache(src);
			}
			finally {
				_buffer_list = outer_buffer_list;
			}
		}
		return entry;
	}

	/**
	 * Add {@code data} to the buffer list.  Convenience for
	 * {@link #write(byte[], int, int)}.
	 * 
	 * @param data Data that may be held by the new buffer fragment.
	 */
	public void write( byte[] data ) {
		// A null array throws NullPointerException.
		write( data, 0, data.length );
	}

	/**
	 * Wrap {@code data[off:off+len)} and add the result as a fragment in the
	 * buffer list.  The data is not duplicated.
	 */
	public void write( byte[] data, int off, int len ) {
		// Empty fragments are never stored, so cached entries hold only buffers with remaining
		// bytes.
		if (len == 0) {
			// no contribution
			return;
		}
		// The array is shared, not copied. Later changes to it show up in any cached entry built
		// on this fragment.
		_buffer_list.add( ByteBuffer.wrap(data, off, len) );
	}

	/**
	 * Add any fragments of {@code buffer} to the buffer list. The contents of
	 * {@code buffer} are not copied.
	 * 
	 * @param buffer Must be an unrelated instance of {@link ByteBuffer} to any
	 * previous or subsequent buffers passed here. Typically a direct buffer
	 * containing the generated value, or a heap-buffer allocated from an array
	 * dedicated to hold the generated value.
	 */
	public void write( ByteBuffer buffer ) {
		// The buffer itself is stored, and size() and toByteArray() later read from its current
		// position.
		if (buffer.hasRemaining()) {
			_buffer_list.add(buffer);
		}
	}

	/**
	 * Ask {@code src} to generate its value, writing it to the buffer list
	 * while caching the whole fragment.
	 */
	private DataSourceCacheEntry writeToCache(DataSource src) throws OutOfDataError {
		// Store the new entry in the cache, assuming success. If an
		// exception occurs or the entry is not marked complete, it will
		// be removed
		final DataSourceCacheEntry entry = new DataSourceCacheEntry(_buffer_list);
		// The entry is cached before src writes, so a nested write(DataSource) on src itself finds
		// an incomplete entry. addBuffersTo() then throws "incomplete" instead of recursing
		// forever.
		_cache.put(src, entry);
		try {
			// Get the value of the data source.  If this implementation
			// happens to use another source internally, this will be
			// recursed to this class' methods
			src.write(this);
			entry.complete();
		} finally {
			// After OutOfDataError the entry is dropped so the next call regenerates the value.
			// Fragments already added to the buffer list stay there, giving the partial output the
			// interface describes.
			if (!entry.isComplete()) {
				_cache.remove(src);
			}
		}
		return entry;
	}

	/**
	 * Put the value of {@code src} in the buffer list. If the value is already
	 * in the cache, its fragments are copied to the buffer list.
	 * 
	 * @throws OutOfDataError
	 *             If {@code src} requires data that is not available yet.
	 */
	public void write(DataSource src) throws OutOfDataError {
		// See if we have already serialized this value
		final DataSourceCacheEntry entry = _cache.get(src);
		// This is only valid while a value is being assembled (inside a DataSource.write driven by
		// this assembler). Otherwise the buffer list is null.
		if (entry == null) {
			writeToCache(src);
		}
		else {
			// just add the buffers to the buffer list
			entry.addBuffersTo(_buffer_list);
		}
	}

	/**
	 * @return User state that can be used by {@code UserStateSource}s
	 */
	public UserState getUserState() {
		return _user_state;
	}


	/**
	 * @return Transaction/context in which this ctx is currently being used.
	 */
	public HttpTransaction getTransaction() {
		return _transaction;
	}

	public void setTransaction(HttpTransaction transaction) {
		_transaction = transaction;
	}

	/**
	 * Return some case-dependent state that represents the authentication
	 * setting for the connection mapped to our current transaction.
	 * Implementations of {@link DataSource} can use this to bind their values
	 * to the authentication.
	 * 
	 * @param auth_type
	 *            Application level authentication type 
	 * 
	 * @return Authentication state for {@code auth_type} if an authenticator
	 * is present for that particular type.  Null if no authenticator exists
	 * for that type.
	 * 
	 * @throws OutOfDataError If no connection state has been set.
	 */
	public AuthenticationTokenProvider getConnectionAuthenticationState(
			HttpAuthenticationType auth_type ) throws OutOfDataError
	{
		final ConnectionState connection = getConnection();
		final AuthenticationInterceptor authenticator = connection.getAuthenticator( auth_type );
		if (authenticator == null) {
			// no authentication running for this type
			return null;
		}
		return authenticator.getAuthenticationToken();
	}

	private ConnectionState getConnection() throws OutOfDataError {
		if (_connection_state == null) {
			// A missing connection is reported as OutOfDataError, so callers handle it like data
			// that has not arrived yet.
			throw new OutOfDataError( "no connection state" );
		}
		return _connection_state;
	}

	public void setConnectionState(ConnectionState connection_state) {
		_connection_state = connection_state;
	}

	/**
	 * Clear the serialization cache, so that the value of any
	 * {@link DataSource} that may change between calls to {@code write} is
	 * generated again.
	 */
	public void reset() {
		// The buffer list is non-null only while getValue() is running. Clearing then would drop
		// entries whose fragments are still being collected.
		if (_buffer_list != null) {
			// cleanup not possible in the middle of a write
			throw new IllegalStateException();
		}
		_cache.clear();
	}

	/**
	 * Cache the entire serialized value of {@link DataSource}s, to avoid
	 * calling the expensive {@link DataSource#write(DataSourceAssembler)} method
	 * more often than we have to.
	 */
	private final Map<DataSource, DataSourceCacheEntry> _cache
			= new IdentityHashMap<DataSource, DataSourceCacheEntry>(100);
	/**
	 * Fragments that have been added to the serialized value.
	 */
	private ArrayList<ByteBuffer> _buffer_list;
	private final UserState _user_state;
	private HttpTransaction _transaction = null;
	private ConnectionState _connection_state = null;

	/**
	 * Encapsulate the fragments of a cached buffer list.
	 */
	private static class DataSourceCacheEntry {
		/**
		 * An entry is a window [_offset, _offset + _length) into a list that may keep growing with
		 * later fragments. _offset is the list size at creation.
		 */
		DataSourceCacheEntry(List<ByteBuffer> buffers) {
			_buffers = buffers;
			_offset = buffers.size();
		}
		ByteBuffer[] getBuffers() {
			final ByteBuffer[] buffers = new ByteBuffer[ _length ];
			for (int i=buffers.length - 1; i >= 0; --i) {
				// Read-only views keep callers from altering cached bytes or the stored buffers'
				// positions.
				buffers[i] = _buffers.get(i + _offset).asReadOnlyBuffer();
			}
			return buffers;
		}
		int size() {
			int size_so_far = 0;
			// For example, offset 2 and length 3 sum fragments 2, 3 and 4.
			int end = _offset + _length - 1; 
			for (int i=end; i >= _offset; --i) {
				size_so_far += _buffers.get(i).remaining();
			}
			return size_so_far;
		}
		byte[] toByteArray() {
			checkComplete();
			final int size = size();
			if (0 == size) {
				return ByteArrayUtils.EMPTY_DATA;
			}
			// invariant: size is positive
			int bytes_read_so_far = 0;
			final byte[] bytes = new byte[ size ];
			int end = _offset + _length; 
			for (int i=_offset; i < end; ++i) {
				ByteBuffer buffer = _buffers.get(i);
				int rem = buffer.remaining();
				int pos = buffer.position();
				try {
					buffer.get(bytes, bytes_read_so_far, rem);
				}
				finally {
					// The position is restored so the cached fragment can be read again by later
					// calls.
					buffer.position(pos);
				}
				bytes_read_so_far += rem;
			}
			return bytes;
		}
		void addBuffersTo(ArrayList<ByteBuffer> receiver) {
			checkComplete();
			receiver.ensureCapacity(_length );
			int end = _offset + _length; 
			for (int i=_offset; i < end; ++i) {
				receiver.add(_buffers.get(i).duplicate());
			}
		}
		void complete() {
			if (isComplete()) {
				throw new IllegalStateException("already completed");
			}
			// _length of -1 means incomplete. For example, offset 2 and a list size of 5 give a
			// length of 3.
			_length = _buffers.size() - _offset;
		}
		private void checkComplete() {
			if (!isComplete()) {
				throw new IllegalStateException("incomplete");
			}
		}
		boolean isComplete() {
			return _length >= 0;
		}
		private final List<ByteBuffer> _buffers;
		private final int _offset;
		private int _length = -1;
	}
}
