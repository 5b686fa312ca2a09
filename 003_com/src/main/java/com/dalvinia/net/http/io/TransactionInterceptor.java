package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * Base for interceptors that inspect a server response and, when it calls for a reissue, push a
 * rebuilt request onto the shared assembler.
 */
public abstract class TransactionInterceptor {
  protected final HttpAssemblerAdapter _assembler;

  public TransactionInterceptor(HttpAssemblerAdapter assembler) {
    // A null assembler is rejected here, so later calls need no check.
    if(assembler == null) {
      throw new NullPointerException("assembler");
    }

    _assembler = assembler;
  }

  /**
   * Determines whether or not the provided response is a reissue response. If the request should be reissued, a new RequestDataSource is returned.
   *
   * @param old_source
   *          the base request source
   *
   * @param response the server response to check for reissue suitability
   *
   * @return a reissued request, or {@code null} if this interceptor does not handle the provided response
   *
   * @throws OutOfDataError
   * @throws TransactionInterceptException
   */
  protected abstract RequestDataSource reissueRequest(RequestDataSource old_source, HttpResponse response) throws OutOfDataError, TransactionInterceptException;

  /**
   * Determines whether or not the provided response is a reissue response; and if it is, immediately constructs the reissue request and pushes it to the {@link HttpAssemblerAdapter}. This operation is federated to {@link #reissueRequest(RequestDataSource, HttpResponse)}.
   *
   * @param response the server response to check for reissue suitability
   *
   * @return {@code true} if the response was handled by this interceptor, {@code false} otherwise
   *
   * @throws OutOfDataError
   * @throws TransactionInterceptException
   */
  public boolean reissueRequest(HttpResponse response) throws OutOfDataError, TransactionInterceptException {
    // Every check starts from the assembler's base request.
    RequestDataSource new_source = reissueRequest(_assembler.getBaseRequest(),response);

    // Null means this interceptor does not handle the response; the assembler is left untouched.
    if(new_source == null) {
      return false;
    }

    // Push first, then init(), so the assembler restarts from the new source.
    _assembler.pushSource(new_source);
    _assembler.init();
    return true;
  }

  public abstract void reset();

  public HttpAssemblerAdapter getAssembler() {
    return _assembler;
  }

  protected DataSourceAssembler getDataSourceAssembler() {
    return _assembler.getAssembler();
  }
}
