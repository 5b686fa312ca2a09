/*
 * Evaluates data sources into byte values for one assembler and memoizes each source's output.
 * Sources write ByteBuffers into the assembler's current output list; writeToCache records in a
 * DataSourceCacheEntry where in that list a source's output starts and, once source.write returns,
 * how many buffers it added, making the entry a view on a slice of the shared list. The static
 * write appends a cached source as duplicates or writes it fresh, while getValueEntry evaluates
 * into a temporary list so fetching a value leaves the output in progress untouched.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.trainer.playback.fields.BaseBinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.parsers.BinaryParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DataSourceAssembler implements Http {

  /****************************************************
   * Static methods
   ***************************************************/

  public static <T extends IDataSourceAssembler> String getValueAsString (T assembler, DataSource<? super T> source) throws OutOfDataError {
    // One buffer is decoded with the platform default charset, which advances only the read-only
    // view from getBuffers, not the cached buffer; several buffers are joined through
    // ByteArrayBuffer first.
    ByteBuffer[] value = getValue (assembler, source);
    if (value.length == 1) {
      return Charset.defaultCharset().decode (value[0]).toString ();
    }

    ByteArrayBuffer buf = new ByteArrayBuffer ();
    buf.readBytes (value);
    return buf.toString ();
  }

  public static <T extends IDataSourceAssembler> ByteArrayBuffer getValueAsByteArrayBuffer (T assembler, DataSource<T> source) throws OutOfDataError {
    ByteBuffer[] value = getValue (assembler, source);
    if (value.length == 1) {
      ByteBuffer v = value[0];
      if (v.hasArray() && v.arrayOffset() + v.position() == 0)
        return new ByteArrayBuffer (v.array(), v.remaining());
    }

    ByteArrayBuffer buf = new ByteArrayBuffer ();
    buf.readBytes (value);
    return buf;
  }

  public static <T extends IDataSourceAssembler> byte[] getValueAsByteArray (T assembler, DataSource<T> source) throws OutOfDataError {
    return getValueEntry (assembler, source).toByteArray ();
  }
  
  public static <T extends IDataSourceAssembler> ByteBuffer getValueAsByteBuffer (T assembler, DataSource<T> source) throws OutOfDataError {
    return getValueEntry (assembler, source).toSingleByteBuffer();
  }

  public static <T extends IDataSourceAssembler> ByteBuffer[] getValue (T assembler, DataSource<? super T> source) throws OutOfDataError {
    return getValueEntry (assembler, source).getBuffers ();
  }

  public static <T extends IDataSourceAssembler> ParsedBinaryFieldData getParsedValue (T assembler, DataSource<T> source, BinaryParser parser)
    throws OutOfDataError, ParsingException {
    return getValueEntry (assembler, source).getParsedValue (parser);
  }

  /**
   * The cache is keyed by identity. On a miss the current output list is set aside and
   * writeToCache gets a fresh one, so the evaluated bytes do not join the output being built; the
   * finally restores the outer list even when OutOfDataError escapes.
   */
  private static <T extends IDataSourceAssembler> DataSourceCacheEntry getValueEntry (T abstract_assembler, DataSource<? super T> source) throws OutOfDataError {
    DataSourceAssembler core_assembler = abstract_assembler.getAssembler();

    DataSourceCacheEntry cached = core_assembler._cache.get (source);
    if (cached == null) {
      ArrayList<ByteBuffer> existing_sequence = core_assembler._buffer_list;
      core_assembler._buffer_list = new ArrayList<ByteBuffer> ();
      try {
        cached = writeToCache (abstract_assembler, source);
      }
      finally {
        core_assembler._buffer_list = existing_sequence;
      }
    }
    return cached;
  }

  public void write (byte[] value) {
    write (value, 0, value.length);
  }

  /**
   * Zero-length writes add nothing, so an entry's buffer count covers only non-empty chunks; the
   * array is wrapped, not copied, so later changes to source show in the output.
   */
  public void write (byte[] source, int offset, int length) {
    if (length == 0)
      return;
    if (_buffer_list == null)
      _buffer_list = new ArrayList<ByteBuffer> ();
    _buffer_list.add (ByteBuffer.wrap (source, offset, length));
  }

  public void write (ByteBuffer value) {
    if (value.hasRemaining()) {
      if (_buffer_list == null)
        _buffer_list = new ArrayList<ByteBuffer> ();
      _buffer_list.add (value);
    }
  }

  private static <T extends IDataSourceAssembler> DataSourceCacheEntry writeToCache (T abstract_assembler, DataSource<? super T> source) throws OutOfDataError {
    DataSourceAssembler core_assembler = abstract_assembler.getAssembler();

    // The entry starts at the current end of the output list and shares it, so it covers exactly
    // what source.write appends. It is cached before writing, so a source that reaches itself
    // while being written finds its own incomplete entry and addBuffersTo throws
    // IllegalStateException instead of recursing.
    DataSourceCacheEntry cache = new DataSourceCacheEntry (core_assembler._buffer_list);
    core_assembler._cache.put (source, cache);

    try {
      source.write (abstract_assembler);
      cache.complete ();
    }
    finally {
      // On failure the incomplete entry is dropped so a later request evaluates the source again;
      // buffers already appended stay in the list.
      if (!cache.isComplete()) {
        core_assembler._cache.remove (source);
      }
    }
    return cache;
  }

  /**
   * Used while a source is being written to include another one: a cached value is appended as
   * duplicates, otherwise the source is evaluated straight into the current list and cached there.
   */
  public static <T extends IDataSourceAssembler> void write (T abstract_assembler, DataSource<? super T> source) throws OutOfDataError {
    DataSourceAssembler core_assembler = abstract_assembler.getAssembler();

    DataSourceCacheEntry cache = core_assembler._cache.get (source);
    if (cache == null)
      writeToCache (abstract_assembler, source);
    else
      cache.addBuffersTo (core_assembler._buffer_list);
  }

  public DataSourceAssembler (UserState state) {
    this (new ContextualUserStateFacade (state), state);
  }

  public DataSourceAssembler (IContextualUserState state, UserState backing_state) {
    if (state == null) {
      throw new IllegalArgumentException ("state cannot be null");
    }

    _user_state = new ContextualUserStateFacade (state, backing_state);
  }
  
  public DataSourceAssembler (UserState state, HttpTransaction txn) {
    this (state);
    setTransaction (txn);
  }

  /**
   *  Implementation of {@link Http#getAssembler()} that
   *  simply returns itself.
   */
  @Override
  public DataSourceAssembler getAssembler () {
    return this;
  }

  public ContextualUserStateFacade getContextualUserState () {
    return _user_state;
  }

  /**
   * Determine the transaction currently being constructed.
   * Note that this may be null.
   * 
   * @return the transaction or null.
   */
  public HttpTransaction getTransaction () {
    return _transaction;
  }

  public void setTransaction (HttpTransaction txn) {
    _transaction = txn;
  }

  /**
   * @param type the authentication type
   * @throws OutOfDataError - thrown when no connection state is available
   */
  public AuthenticationTokenProvider getConnectionAuthenticationState (HttpAuthenticationType type) throws OutOfDataError {
    AuthenticationInterceptor interceptor = getConnection ().getAuthenticator (type);
    if (interceptor == null) {
      return null;
    }
    return interceptor.getAuthenticationToken ();
  }

  private ConnectionState getConnection () throws OutOfDataError {
    if (_connection_state == null)
      throw new OutOfDataError ("no connection state");
    return _connection_state;
  }

  public void setConnectionState (ConnectionState state) {
    _connection_state = state;
  }

  /**
   * Allowed only while no output list exists; clearing the cache forces every source to be
   * evaluated again.
   */
  public void reset () {
    if (_buffer_list != null) {
      throw new IllegalStateException ();
    }

    _cache.clear ();
  }

  /**
   * Keyed by identity, so equal but distinct sources get separate entries.
   */
  private final Map<DataSource,DataSourceCacheEntry> _cache = new IdentityHashMap<DataSource,DataSourceCacheEntry> (100);
  private ArrayList<ByteBuffer> _buffer_list;
  private final ContextualUserStateFacade _user_state;
  private HttpTransaction _transaction = null;
  private ConnectionState _connection_state = null;

  /**
   * _offset is where this source's buffers begin in the assembler's list and _length how many it
   * wrote, set by complete.
   */
  private static class DataSourceCacheEntry {
    DataSourceCacheEntry (List<ByteBuffer> buffers) {
      _buffers = buffers;
      _offset = buffers.size();
    }

    /**
     * Read-only views let callers read or move positions without disturbing the cached buffers.
     */
    ByteBuffer[] getBuffers () {
      ByteBuffer[] buffers = new ByteBuffer[_length];
      for (int idx=buffers.length-1; idx>=0; idx--) {
        buffers[idx] = _buffers.get(idx+_offset).asReadOnlyBuffer();
      }
      return buffers;
    }
    
    int size () {
      int size = 0;
      for (int idx=_offset+_length-1; idx>=_offset; idx--) {
        size += _buffers.get(idx).remaining();
      }
      return size;
    }

    /**
     * Copies each buffer's remaining bytes in order and restores its position even if the copy
     * throws, so shared buffers are left as found. E.g. buffers with 3 and 5 remaining bytes give
     * an 8-byte array, the second copied from index 3; an empty value returns the shared
     * EMPTY_DATA array.
     */
    byte[] toByteArray () {
      checkComplete();
      int size = size();
      if (size == 0)
        return ByteArrayUtils.EMPTY_DATA;

      int offset = 0;
      byte[] result = new byte[size];
      int end_index = _offset + _length;
      for (int buf_index = _offset; buf_index < end_index; buf_index++) {
        ByteBuffer buffer = _buffers.get (buf_index);
        int buf_size = buffer.remaining();
        int buf_pos = buffer.position();
        try {
          buffer.get (result, offset, buf_size);
        }
        finally {
          buffer.position (buf_pos);
        }
        offset += buf_size;
      }

      return result;
    }

    ByteBuffer toSingleByteBuffer() {
      checkComplete();
      // A single buffer comes back as a read-only view without copying; zero or several buffers
      // are concatenated into a new array.
      if (_length == 1)
        return _buffers.get(_offset).asReadOnlyBuffer();
      else
        return ByteBuffer.wrap (toByteArray());
    }

    BinaryValueFieldData toBinaryField () {
      if (_raw_field == null) {
        _raw_field = new BaseBinaryValueFieldData (toSingleByteBuffer());
      }
      return _raw_field;
    }

    public ParsedBinaryFieldData getParsedValue (BinaryParser parser) throws ParsingException {
      // Results are memoized per parser, keyed by its equals and hashCode. The map goes from the
      // immutable empty map to an immutable singleton and, at the second parser, is copied into a
      // HashMap; case 1 falls through so the new result is put into that copy.
      ParsedBinaryFieldData result = _parser_cache.get (parser);
      if (result == null) {
        result = parser.parse (toBinaryField());

        // opt for less memory consumption over performance improvements
        switch (_parser_cache.size()) {
        case 0:
          // save our first parser
          _parser_cache = Collections.singletonMap (parser, result);
          return result; // no need to re-assign -- just return it

        case 1:
          // save our second parser
          _parser_cache = new HashMap<BinaryParser,ParsedBinaryFieldData> (_parser_cache);
          // and then continue through to the put...
        default:
          _parser_cache.put (parser, result);
          return result;
        }
      }
      return result;
    }

    /**
     * Duplicates share content with the cached buffers but keep their own position and limit, so
     * whatever reads the target list cannot shift the cache.
     */
    void addBuffersTo (ArrayList<ByteBuffer> buffers) {
      checkComplete ();

      buffers.ensureCapacity (_length + buffers.size ());
      int end = _offset + _length;
      for (int idx = _offset; idx < end; idx++)
        buffers.add (_buffers.get (idx).duplicate());
    }

    void complete () {
      if (isComplete ())
        throw new IllegalStateException ("already completed");
      // Nested getValueEntry calls write to their own lists, so only what was appended to this
      // list since construction is counted.
      _length = _buffers.size () - _offset;
    }

    private void checkComplete () {
      if (!isComplete ())
        throw new IllegalStateException ("incomplete");
    }

    boolean isComplete () {
      if (_length >= 0)
        return true;
      else
        return false;
    }

    private Map<BinaryParser,ParsedBinaryFieldData> _parser_cache = Collections.emptyMap();
    private BinaryValueFieldData _raw_field;

    private final List<ByteBuffer> _buffers;
    private final int _offset; // inclusive
    private int _length = -1;  // number of buffers; -1 marks it as incomplete
  }
}
