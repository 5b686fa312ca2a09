/*
 * Feeds an HttpAssembler consumer with bytes that a DataSourceAssembler produces from a stack of
 * request data sources. startMessage resets the byte state, and when a transaction is given it
 * registers that transaction's request source as the base. setMessage does the same but first
 * drops held sources, and it does nothing for the same message object. pushSource stacks further
 * sources, and init assembles only the last one pushed into buffers. writeBytes then drains those
 * buffers across calls until the count written reaches the total measured by init, while
 * captureWrittenMessage rebuilds an HttpRequest from any held source.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapts a {@link DataSourceAssembler} to the HttpAssembler interface by
 * assembling the most recently pushed RequestDataSource into buffers that
 * are then written out on request.
 */
public class HttpAssemblerAdapter implements HttpAssembler<HttpRequest> {

    public HttpAssemblerAdapter(DataSourceAssembler assembler) {
        _assembler = assembler;
    }

    /**
     * Appends a source after the base; it becomes the one getNextRequest returns and init
     * assembles.
     */
    public void pushSource(RequestDataSource source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        _sources.add(source);
    }

    public RequestDataSource getNextRequest() {
        // The last-pushed source; with no sources this asks ArrayList for index -1 and throws
        // IndexOutOfBoundsException.
        return _sources.get(_sources.size()-1);
    }

    public RequestDataSource getBaseRequest() {
        // The index is -1 after setMessage until a transaction supplies a base, so this throws in
        // that window.
        return _sources.get(_base_request_index);
    }

    public void substituteNextRequest(RequestDataSource source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        // Replaces the top source in place, leaving the count unchanged; when only the base has
        // been pushed, this replaces the base itself.
        _sources.set(_sources.size()-1, source);
    }

    public void startMessage(HttpRequest message, HttpTransaction txn) {
        _message = message;
        // -1 marks the counters as not initialized until init measures the buffers.
        _total_bytes = -1;
        _bytes_written = -1;
        _buffers = null;

        // The transaction is handed over even when null; only a non-null one supplies a base
        // source.
        _assembler.setTransaction(txn);
        if (txn != null) {
            startBaseRequest(txn.getRequestDataSource());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setMessage(HttpRequest message, HttpTransaction txn) {
        // Identity comparison: handing in the same message object keeps held sources and any
        // buffers already assembled.
        if (_message == message) {
            // no change
            return;
        }
        // Clearing first means the new transaction's source becomes the base at index 0.
        _sources.clear();
        _base_request_index = -1;
        startMessage(message, txn);
    }

    public void startBaseRequest(RequestDataSource source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        // Recorded before the add, so the index points at the element appended next.
        _base_request_index = _sources.size();
        _sources.add(source);
    }

    @Override
    public HttpRequest getMessage() {
        return _message;
    }

    @Override
    public void init() throws OutOfDataError {
        if (_sources.isEmpty()) {
            throw new IllegalStateException("no request source supplied");
        }

        // If assembly throws OutOfDataError, _buffers keeps its old value, which is null after
        // startMessage, so isInitialized stays false.
        _buffers = DataSourceAssembler.getValue(_assembler, getNextRequest());
        _bytes_written = 0;
        _total_bytes = BufferUtils.measureRemainingSize(_buffers);
    }

    @Override
    public boolean isInitialized() {
        return _buffers != null;
    }

    @Override
    public int writeBytes(ByteBuffer target) {
        int bytes_written = 0;
        // Whole buffers that fit are copied; the first one that does not fit gets its limit
        // narrowed so put copies exactly what the target can take. Its limit is then restored and
        // its position stays advanced, so the next call resumes there. Example: buffers of 10 and
        // 5 bytes into a target with 12 free copy 10, then 2, and return 12, leaving 3 bytes.
        for (ByteBuffer source : _buffers) {
            if (source.remaining() <= target.remaining()) {
                bytes_written += source.remaining();
                target.put(source);
            } else {
                int source_limit = source.limit();
                source.limit(target.remaining() + source.position());
                bytes_written += source.remaining();
                target.put(source);
                source.limit(source_limit);
                break;
            }
        }

        _bytes_written += bytes_written;
        return bytes_written;
    }

    @Override
    public int getTotalBytes() {
        return _total_bytes;

    }

    @Override
    public int getBytesWritten() {
        return _bytes_written;
    }

    @Override
    public boolean isComplete() {
        // Checks isInitialized because both counters are -1 before init and would otherwise
        // compare equal.
        return isInitialized() && _bytes_written == _total_bytes;
    }

    @Override
    public int captureIndexOfBaseMessage() {
        return _base_request_index;
    }


    /**
     * Sets the assembler.
     *
     * @param assembler the new assembler to use for writing
     */
    public void setAssembler(DataSourceAssembler assembler) {
        _assembler = assembler;
    }

    /**
     * Gets the assembler.
     *
     * @return the assembler that could be used for writing
     */
    public DataSourceAssembler getAssembler() {
        return _assembler;
    }

    /**
     * Counts the request sources held for the current message.
     */
    @Override
    public int countHeldMessages() {
        return _sources.size();
    }

    @Override
    public HttpRequest captureWrittenMessage(int message) {
        // An index rejected against 0 and size-1 yields null instead of an exception.
        if (!Utils.checkBoundries(0, message, _sources.size()-1)) {
            return null;
        }

        try {
            RequestDataSource source = _sources.get(message);
            // Start line, headers and body are each assembled separately; if any of them runs out
            // of data, the whole capture is logged and returns null.
            return new HttpRequest(
                new RequestLine(
                    DataSourceAssembler.getValueAsByteArray(_assembler, source.getStartLineSource())
                ),
                new HeaderSet(
                    DataSourceAssembler.getValueAsByteArray(_assembler, source.getHeaderSource())
                ),
                new MessageBody(
                    DataSourceAssembler.getValueAsByteArray(_assembler, source.getBodySource())
                )
            );
        } catch (OutOfDataError e) {
            Debug.log.out(
                "HttpAssemblerAdapter.captureWrittenMessage() - unable to create message due to incomplete assembly",
                e
            );
            return null;
        }
    }

    private final List<RequestDataSource> _sources = new ArrayList<RequestDataSource>(8);
    private DataSourceAssembler _assembler;
    private HttpRequest _message;

    private ByteBuffer _buffers[] = null;
    /**
     * Starts at 0, but setMessage sets it to -1 until a base source is started.
     */
    private int _base_request_index = 0;
    private int _total_bytes      = -1;
    private int _bytes_written    = -1;
}
