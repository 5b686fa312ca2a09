/*
 * Builds the byte content of data sources and caches it per source object. A getValue-style call
 * looks the source up, and on a miss installs a fresh buffer list, lets the source write itself
 * through the write methods, records the written span as a cache entry and restores the previous
 * list. A source written inside another source's write goes through the static write, which either
 * appends duplicates of a finished entry's buffers or writes the source once into the shared list.
 * The assembler also carries the user state, transaction and connection state.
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

/**
 * Assembles data source values into byte buffers and caches the written buffers per data source.
 */
public class DataSourceAssembler implements Http {
    /**
     * A single buffer is decoded with the platform default charset; several are first gathered
     * into one ByteArrayBuffer. The decode moves only the read-only view from getBuffers, so the
     * cached buffer keeps its position.
     */
    public static <T extends IDataSourceAssembler> String getValueAsString(T assembler, DataSource<? super T> source) throws OutOfDataError {
        ByteBuffer[] value = getValue(assembler, source);
        if (value.length == 1) {
            return Charset.defaultCharset().decode(value[0]).toString();
        } else {
            ByteArrayBuffer buf = new ByteArrayBuffer();
            buf.readBytes(value);
            return buf.toString();
        }
    }

    public static <T extends IDataSourceAssembler> ByteArrayBuffer getValueAsByteArrayBuffer(T assembler, DataSource<T> source) throws OutOfDataError {
        ByteBuffer[] value = getValue(assembler, source);
        if (value.length == 1) {
            ByteBuffer v = value[0];
            // When exactly one buffer was written and its readable bytes start at index 0 of its
            // backing array, that array is passed straight to ByteArrayBuffer with the remaining
            // count as length; any other shape goes through readBytes.
            if (v.hasArray() && (v.arrayOffset() + v.position() == 0)) {
                return new ByteArrayBuffer(v.array(), v.remaining());
            }
        }
        ByteArrayBuffer buf = new ByteArrayBuffer();
        buf.readBytes(value);
        return buf;
    }

    public static <T extends IDataSourceAssembler> byte[] getValueAsByteArray(T assembler, DataSource<T> source) throws OutOfDataError {
        // Yields the shared empty array when the source wrote nothing.
        return getValueEntry(assembler, source).toByteArray();
    }

    public static <T extends IDataSourceAssembler> ByteBuffer getValueAsByteBuffer(T assembler, DataSource<T> source) throws OutOfDataError {
        // One written buffer comes back as a read-only view; zero or several are copied into one
        // wrapped array.
        return getValueEntry(assembler, source).toSingleByteBuffer();
    }

    public static <T extends IDataSourceAssembler> ByteBuffer[] getValue(T assembler, DataSource<? super T> source) throws OutOfDataError {
        return getValueEntry(assembler, source).getBuffers();
    }

    public static <T extends IDataSourceAssembler> ParsedBinaryFieldData getParsedValue(T assembler, DataSource<T> source, BinaryParser parser) throws OutOfDataError, ParsingException {
        // Results are cached on the entry per parser, so repeating a parser skips parsing.
        return getValueEntry(assembler, source).getParsedValue(parser);
    }

    private static <T extends IDataSourceAssembler> DataSourceCacheEntry getValueEntry(T abstract_assembler, DataSource<? super T> source) throws OutOfDataError {
        DataSourceAssembler core_assembler = abstract_assembler.getAssembler();
        // On a miss the outer list is set aside so this source's bytes start at index 0 of their
        // own list instead of joining whatever an outer write is building; the finally puts the
        // outer list back even when writing throws.
        DataSourceCacheEntry cached = core_assembler._cache.get(source);
        if (cached == null) {
            ArrayList<ByteBuffer> existing_sequence = core_assembler._buffer_list;
            core_assembler._buffer_list = new ArrayList<>();
            try {
                cached = writeToCache(abstract_assembler, source);
            } finally {
                core_assembler._buffer_list = existing_sequence;
            }
        }
        return cached;
    }

    public void write(byte[] value) {
        write(value, 0, value.length);
    }

    /**
     * Only meaningful during a source's write, when a buffer list is installed. The array is
     * wrapped, not copied, so later changes to it show in the cached value; empty ranges are
     * dropped.
     */
    public void write(byte[] source, int offset, int length) {
        if (length == 0) {
            return;
        }
        _buffer_list.add(ByteBuffer.wrap(source, offset, length));
    }

    public void write(ByteBuffer value) {
        // The buffer itself is added, so its position at this moment fixes which bytes are cached.
        if (value.hasRemaining()) {
            _buffer_list.add(value);
        }
    }

    private static <T extends IDataSourceAssembler> DataSourceCacheEntry writeToCache(T abstract_assembler, DataSource<? super T> source) throws OutOfDataError {
        DataSourceAssembler core_assembler = abstract_assembler.getAssembler();
        // The entry is cached before the source writes, with its offset at the list's current
        // size. If a nested static write meets the same source, addBuffersTo finds the entry
        // incomplete and throws. If source.write throws, complete() is skipped and the finally
        // removes the half-written entry so a later call writes again.
        DataSourceCacheEntry cache = new DataSourceCacheEntry(core_assembler._buffer_list);
        core_assembler._cache.put(source, cache);
        try {
            source.write(abstract_assembler);
            cache.complete();
        } finally {
            if (!cache.isComplete()) {
                core_assembler._cache.remove(source);
            }
        }
        return cache;
    }

    public static <T extends IDataSourceAssembler> void write(T abstract_assembler, DataSource<? super T> source) throws OutOfDataError {
        DataSourceAssembler core_assembler = abstract_assembler.getAssembler();
        DataSourceCacheEntry cache = core_assembler._cache.get(source);
        // A finished entry contributes duplicates of its buffers without calling the source again;
        // on a miss the source writes into the current list. Example: the list holds 3 buffers,
        // the source adds 2, so its entry covers indices 3 and 4.
        if (cache == null) {
            writeToCache(abstract_assembler, source);
        } else {
            cache.addBuffersTo(core_assembler._buffer_list);
        }
    }

    public DataSourceAssembler(UserState state) {
        // The plain state is wrapped once here and again, with itself as backing state, by the
        // two-argument constructor.
        this(new ContextualUserStateFacade(state), state);
    }

    public DataSourceAssembler(IContextualUserState state, UserState backing_state) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        _user_state = new ContextualUserStateFacade(state, backing_state);
    }

    public DataSourceAssembler(UserState state, HttpTransaction txn) {
        this(state);
        setTransaction(txn);
    }

    /**
     * An assembler is its own core, so the static methods reach this instance's cache and buffer
     * list through getAssembler.
     */
    @Override
    public DataSourceAssembler getAssembler() {
        return this;
    }

    public ContextualUserStateFacade getContextualUserState() {
        return _user_state;
    }

    public HttpTransaction getTransaction() {
        return _transaction;
    }

    public void setTransaction(HttpTransaction txn) {
        _transaction = txn;
    }

    /**
     * Throws OutOfDataError when no connection state is set; null means the connection has no
     * authenticator of that type.
     */
    public AuthenticationTokenProvider getConnectionAuthenticationState(HttpAuthenticationType type) throws OutOfDataError {
        AuthenticationInterceptor interceptor = getConnection().getAuthenticator(type);
        if (interceptor == null) {
            return null;
        } else {
            return interceptor.getAuthenticationToken();
        }
    }

    private ConnectionState getConnection() throws OutOfDataError {
        if (_connection_state == null) {
            throw new OutOfDataError("no connection state");
        }
        return _connection_state;
    }

    public void setConnectionState(ConnectionState state) {
        _connection_state = state;
    }

    /**
     * Clear the raw cache.
     */
    public void reset() {
        // Refused while a buffer list is installed, that is while a value is being assembled and
        // entries in progress sit in the cache.
        if (_buffer_list != null) {
            throw new IllegalStateException();
        }
        _cache.clear();
    }

    /**
     * Keyed by identity, so equal but distinct sources get separate entries; 100 is only the
     * expected size.
     */
    private final Map<DataSource, DataSourceCacheEntry> _cache = new IdentityHashMap<DataSource, DataSourceCacheEntry>(100);

    /**
     * Null outside assembly; getValueEntry installs a fresh list per uncached value.
     */
    private ArrayList<ByteBuffer> _buffer_list;

    private final ContextualUserStateFacade _user_state;

    private HttpTransaction _transaction = null;

    private ConnectionState _connection_state = null;

    /**
     * One source's bytes as the slice of a shared buffer list from _offset for _length entries;
     * buffers an outer write appends later fall past the slice.
     */
    private static class DataSourceCacheEntry {
        DataSourceCacheEntry(List<ByteBuffer> buffers) {
            _buffers = buffers;
            _offset = buffers.size();
        }

        ByteBuffer[] getBuffers() {
            ByteBuffer[] buffers = new ByteBuffer[_length];
            for (int idx = buffers.length - 1; idx >= 0; idx--) {
                buffers[idx] = _buffers.get(idx + _offset).asReadOnlyBuffer();
            }
            return buffers;
        }

        int size() {
            int size = 0;
            for (int idx = _offset + _length - 1; idx >= _offset; idx--) {
                size += _buffers.get(idx).remaining();
            }
            return size;
        }

        byte[] toByteArray() {
            checkComplete();
            int size = size();
            if (size == 0) {
                return ByteArrayUtils.EMPTY_DATA;
            } else {
                int offset = 0;
                byte[] result = new byte[size];
                int end_index = _offset + _length;
                for (int buf_index = _offset; buf_index < end_index; buf_index++) {
                    ByteBuffer buffer = _buffers.get(buf_index);
                    int buf_size = buffer.remaining();
                    // The bulk get advances the position, so it is put back to keep the cached
                    // buffer readable for later calls.
                    int buf_pos = buffer.position();
                    try {
                        buffer.get(result, offset, buf_size);
                    } finally {
                        buffer.position(buf_pos);
                    }
                    offset += buf_size;
                }
                return result;
            }
        }

        ByteBuffer toSingleByteBuffer() {
            checkComplete();
            if (_length == 1) {
                return _buffers.get(_offset).asReadOnlyBuffer();
            } else {
                return ByteBuffer.wrap(toByteArray());
            }
        }

        BinaryValueFieldData toBinaryField() {
            if (_raw_field == null) {
                _raw_field = new BaseBinaryValueFieldData(toSingleByteBuffer());
            }
            return _raw_field;
        }

        public ParsedBinaryFieldData getParsedValue(BinaryParser parser) throws ParsingException {
            // The map starts as the immutable empty map, becomes a singleton for the first parser,
            // and is copied into a HashMap for the second, whose case falls through to the put; a
            // third parser is put directly.
            ParsedBinaryFieldData result = _parser_cache.get(parser);
            if (result == null) {
                result = parser.parse(toBinaryField());
                switch (_parser_cache.size()) {
                    case 0:
                        _parser_cache = Collections.singletonMap(parser, result);
                        return result;
                    case 1:
                        _parser_cache = new HashMap<BinaryParser, ParsedBinaryFieldData>(_parser_cache);
                }
                _parser_cache.put(parser, result);
            }
            return result;
        }

        void addBuffersTo(ArrayList<ByteBuffer> buffers) {
            checkComplete();
            // Duplicates share content but have their own positions, so readers of the outer list
            // cannot disturb the cache.
            buffers.ensureCapacity(_length + buffers.size());
            int end = _offset + _length;
            for (int idx = _offset; idx < end; idx++) {
                buffers.add(_buffers.get(idx).duplicate());
            }
        }

        void complete() {
            if (isComplete()) {
                throw new IllegalStateException("already completed");
            }
            // Length comes from how far the list grew: offset 3 with the list now at 5 gives
            // length 2. Completing twice throws.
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

        private BinaryValueFieldData _raw_field;
        private Map<BinaryParser, ParsedBinaryFieldData> _parser_cache = Collections.emptyMap();
        private final List<ByteBuffer> _buffers;
        private final int _offset;
        /**
         * -1 marks an entry still being written.
         */
        private int _length = -1;
    }
}
