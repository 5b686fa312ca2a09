/*
 * Lets an HttpAssembler drive a DataSourceAssembler. The adapter holds a stack of
 * RequestDataSources, evaluates the top one into byte buffers, and copies them into caller buffers
 * in chunks while counting progress. setMessage clears the stack when a different request arrives,
 * and startMessage then records the transaction's own request source as the base entry and keeps
 * its index. init must run before writeBytes, since it evaluates the top of the stack and measures
 * the total size. Held entries can also be rebuilt as HttpRequest objects by evaluating their
 * start line, header and body sources separately.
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
 * Adapt DataSourceAssembler to HttpAssembler
 *
 */
public
class HttpAssemblerAdapter
implements
  HttpAssembler<HttpRequest>
{
  public
  HttpAssemblerAdapter(final DataSourceAssembler asm)
  {
    super();
    _assembler = asm;
  }

  /**
   * Push a request to evaluate next.
   */
  public
  void pushSource(final RequestDataSource aRequest)
  {
    // Rejecting null keeps every stack entry usable by init and captureWrittenMessage.
    if (null == aRequest) throw new NullPointerException("source");
    _sources.add(aRequest);
  }

  /**
   * @return the request to evaluate next; the top of the stack.
   */
  public
  RequestDataSource getNextRequest()
  {
    // The top is the last list element; on an empty stack ArrayList.get(-1) throws
    // IndexOutOfBoundsException.
    return _sources.get(_sources.size() - 1);
  }

  /**
   * @return the {@link RequestDataSource} that generated the base HTTP message.
   * @see HttpTransaction#getRequestDataSource()
   */
  public
  RequestDataSource getBaseRequest()
  {
    return _sources.get(_base_request_index);
  }
  /**
   * Replace the top source entry in this adapter
   * @param aSource
   */
  public
  void substituteNextRequest(final RequestDataSource aSource)
  {
    // Replacing in place keeps the stack size, so _base_request_index still names the same slot;
    // if the top is the base entry, the base request changes too.
    if (null == aSource) throw new NullPointerException("source");
    // replace the (current) top entry
    _sources.set(_sources.size() - 1, aSource);
  }

  public
  void startMessage(final HttpRequest aRequest,
                    final HttpTransaction aTxn)
  {
    _message = aRequest;
    // -1 totals and null buffers mark "not initialized" until init runs.
    _total_bytes = -1;
    _bytes_written = -1;
    _buffers = null;

    _assembler.setTransaction(aTxn);

    // Without a transaction no base request is recorded.
    if (null != aTxn)
      startBaseRequest(aTxn.getRequestDataSource());
  }

  @Override
  public
  void setMessage(final HttpRequest aRequest,
                  final HttpTransaction aTxn)
  {
    // Compared by reference: the same request object keeps the stack and write progress, while a
    // different one starts over.
    if (_message == aRequest)
      return; // no change
    _sources.clear();
    _base_request_index = -1;
    startMessage(aRequest, aTxn);
  }

  public
  void startBaseRequest(final RequestDataSource source)
  {
    if (null == source) throw new NullPointerException("source");
    // The base index is the size before adding, i.e. the new entry's index: with two entries
    // already held it becomes 2.
    _base_request_index = _sources.size();
    _sources.add(source);
  }

  @Override
  public
  HttpRequest getMessage()
  {
    return _message;
  }

  @Override
  public
  void init()
    throws OutOfDataError
  {
    if (_sources.isEmpty()) throw new IllegalStateException("no request source supplied");
    _buffers =_assembler.getValue(getNextRequest());
    _bytes_written = 0;
    // Progress starts at 0 against the full remaining size of all buffers.
    _total_bytes = BufferUtils.measureRemainingSize(_buffers);
  }

  @Override
  public
  boolean isInitialized()
  {
    return _buffers != null;
  }

  @Override
  public
  int writeBytes(final ByteBuffer buf)
  {
    int written = 0;
    for (final ByteBuffer b: _buffers)
    {
      // A buffer that fits is copied whole and the loop goes on. Otherwise its limit is narrowed
      // to the room left, that part is copied, and the limit is restored so the rest stays for the
      // next call. Example: 10 bytes of room and 25 remaining from position 0 gives limit 10,
      // copies 10, restores limit 25, leaving 15. Drained buffers have nothing remaining on later
      // calls.
      if (b.remaining()<=buf.remaining())
      {
        final int r = b.remaining();
        written += r;
        buf.put(b);
      }
      else
      {
        final int limit = b.limit();
        b.limit(buf.remaining() + b.position());
        final int r = b.remaining();
        written += r;
        buf.put(b);
        b.limit(limit);
        break;
      }
    }
    _bytes_written += written;
    return written;
  }

  @Override
  public
  int getTotalBytes()
  {
    return _total_bytes;
  }

  @Override
  public
  int getBytesWritten()
  {
    return _bytes_written;
  }

  @Override
  public
  boolean isComplete()
  {
    // isInitialized is checked first because both counters are -1 before init.
    return isInitialized()
        && _bytes_written == _total_bytes;
  }

  @Override
  public
  int captureIndexOfBaseMessage()
  {
    return _base_request_index;
  }


  public
  void setAssembler(final DataSourceAssembler assembler)
  {
    _assembler = assembler;
  }

  public
  DataSourceAssembler getAssembler()
  {
    return _assembler;
  }

  @Override
  public
  int countHeldMessages()
  {
    return _sources.size();
  }

  @Override
  public
  HttpRequest captureWrittenMessage(final int field_index)
  {
    HttpRequest res = null;
    if (Utils.checkBoundries(0, field_index, _sources.size()-1))
      try
      {
        final RequestDataSource rds = _sources.get(field_index);
        // Each part is evaluated separately through the assembler, so any part lacking data stops
        // the rebuild.
        final RequestLine rl = new RequestLine(_assembler.getValueAsByteArray(rds.getStartLineSource()));
        final HeaderSet hs = new HeaderSet(_assembler.getValueAsByteArray(rds.getHeaderSource()));
        final MessageBody mb = new MessageBody(_assembler.getValueAsByteArray(rds.getBodySource()));
        res = new HttpRequest(rl, hs, mb);
      }
      catch (final OutOfDataError e)
      {
        // On missing data the failure is logged and null is returned instead of a partial message.
        Debug.log.out(HttpAssemblerAdapter.class.getSimpleName()+".captureWrittenMessage() - unable to create message due to incomplete assembly",
                      e);
      }
    return res;
  }

  private final List<RequestDataSource> _sources = new ArrayList<RequestDataSource>(8);
  private         DataSourceAssembler         _assembler;
  private         HttpRequest           _message;
  private         ByteBuffer[]           _buffers = null;
  private         int                   _base_request_index = 0;
  private         int                   _total_bytes = -1;
  private         int                   _bytes_written = -1;
}
