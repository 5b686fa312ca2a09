package com.dalvinia.net.http.io;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * HTTPS server connection. When proxied, it first sends a plain CONNECT to the proxy and holds
 * back the real transaction. After a 200 reply it secures the channel and sends the held
 * transaction through the tunnel.
 */
public class ServerConnectionHandlerSSL extends ServerConnectionHandler {

  /** ********************************************************** */
  /** CONSTRUCTORS */
  /** ********************************************************** */

  /**
   * Constructs an SSL channel to <code>destination</code>, optionally <i>via</i> <code>proxy_hostport</code>.
   *
   * @param manager
   *          some IO manager
   * @param context
   *          the network context
   * @param destination
   *          some destination server
   * @param sslcontext
   *          a possibly null SSL Context
   * @param proxy_hostport
   *          possibly null proxy address. If non-<code>null</code>, a CONNECT is sent through the
   *          proxy before the channel is secured.
   */
  public ServerConnectionHandlerSSL(IOChannelRunner manager, NetworkContext context, String destination,
      SSLContext sslcontext, String proxy_hostport) {
    super(manager, context, destination, proxy_hostport);

    _ssl_context = sslcontext;

    // A proxied channel connects to the proxy, so the SSL handler is given the real destination
    // host and port separately.
    if(isProxied()) {
      if(_debug_progress) Debug.log.out("ServerConnectionHandlerSSL.ServerConnectionHandlerSSL() - creating a proxied ServerConnectionHandlerSSL to " + destination + " via proxy " + proxy_hostport);

      ((BaseChannelHandlerSSL)_channel_handler).setDestination(HostHeaderParser.getHost(destination), HostHeaderParser.getPort(destination, true));
    }

    // Set only for proxied connections. releaseContext() resets it to the same value, so a
    // reopened channel starts with a CONNECT again.
    _need_intercept_proxy_connect = isProxied();
  }

  protected BaseChannelHandler createChannelHandler(IOChannelRunner manager, String server) {
    String host = HostHeaderParser.getHost(server);
    int port = HostHeaderParser.getPort(server, true);

    return new BaseChannelHandlerSSL(manager,host,port,_network_context,new BaseChannelHandlerOwnerSSLImpl());
  }

  protected HttpAssembler<? super HttpRequest> createDefaultAssembler() {
    // While a CONNECT is pending, use an HttpAssemblerAdapter, so restoreDelayedTransaction() can
    // hand the held request back through startMessage().
    if(_need_intercept_proxy_connect) {
      return new HttpAssemblerAdapter(new DataSourceAssembler(UserState.createUnextractableState()));
    }
    else {
      return super.createDefaultAssembler();
    }
  }

  /** ********************************************************** */
  /** TXN QUEUE CONNECTION-SPECIFIC BEHAVIOR */
  /** ********************************************************** */

  public void sendRequest(HttpTransaction txn) {
    // If mustQueueNextRequest() is true, txn reaches super.sendRequest() unchanged. Otherwise txn
    // is held and the CONNECT is sent in its place.
    if(_need_intercept_proxy_connect) {
      if (mustQueueNextRequest()) {
        // can't do anything - can't CONNECT, and can't dequeue either
      } else {
        // create an authenticated connect and delay sending of the real transaction
        delayTransaction(txn);
        HttpTransaction connect = createConnect();

        if(_debug_progress) Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler + " initiating CONNECT and queueing request: " + txn.getRequest().getRequestLine());

        txn = connect;
      }
    }

    super.sendRequest(txn);
  }

  private void delayTransaction(HttpTransaction txn) {

    // Only one transaction can be held at a time; a second one is reported and not stored.
    if(_delayed_txn != null) {
      assumptionFailed("ServerConnectionHandlerSSL.delayTransaction - attempting to delay transaction before sending previously delayed transaction",txn);

      /* let it go */
      return;
    }

    // Dispatching stays disabled until restoreDelayedTransaction() turns it back on.
    _txn_listener.transactionRestartedForCAN(txn,this);
    _txn_listener_manger.setDispatchingEnabled(false);
    _delayed_txn = txn;
  }

  /**
   * Template CONNECT, built once and shared by every connection. createConnect() swaps the
   * "host:port" placeholder for each connection's own address.
   */
  private static final HttpTransaction genericConnect = new HttpTransaction();

  private static final ConstantDataSource CONNECT_REQUESTLINE_PREFIX;
  private static final ConstantDataSource CONNECT_REQUESTLINE_SUFFIX;

  static {
    // The CONNECT travels to the proxy unencrypted, before any handshake.
    genericConnect.setSecure(false);
    genericConnect.setRequest(HttpRequestFactory.createConnect("host:port"));

    RequestDataSource rawsource = genericConnect.getRequestDataSource();
    DataSourceInitializer context = DataSourceInitializer.createAutomaticContext();
    {
      // Replace headers with authHeaders
      DataSource headers = rawsource.getHeaderSource();

      // The proxy authentication source is placed in front of the original headers, so proxy
      // credentials go out with every CONNECT.
      ConcatenatingDataSource authHeaders = new ConcatenatingDataSource(context,new AuthenticationDataSource(context,HttpAuthenticationType.PROXY),headers);

      genericConnect.setRequestDataSource((RequestDataSource) rawsource.replaceReference(headers,authHeaders));
    }

    // Request line pieces: "CONNECT " and " HTTP/1.1\r\n". With "example.com:443" between them
    // this gives "CONNECT example.com:443 HTTP/1.1\r\n".
    CONNECT_REQUESTLINE_PREFIX = new FixedValueSource(context,HttpRequestMethod.CONNECT.getName() + ' ');
    CONNECT_REQUESTLINE_SUFFIX = new FixedValueSource(context,' ' + HttpVersion.V11.getName() + "\r\n");
  }

  /**
   * Builds a <code>CONNECT host:port HTTP/1.1</code> request for this connection's host:port
   * from the generic CONNECT, keeping its {@link DataSource}s.
   *
   * @return the corresponding CONNECT request
   */
  private HttpTransaction createConnect() {
    HttpTransaction connect = new HttpTransaction();

    connect.setSecure(false);
    // The request object is shared with the template; only the data source below is per
    // connection.
    connect.setRequest(genericConnect.getRequest());

    /*
     * fill in host:port for the connect request line
     */
    String hostaddress = getHostPort();
    // With no port, 443 is appended, so "example.com" becomes "example.com:443".
    if(hostaddress.indexOf(':') < 0) hostaddress += ":443";

    RequestDataSource connect_source;
    {
      RequestDataSource current_source = genericConnect.getRequestDataSource();

      DataSourceReplacementContext replacements = new DataSourceReplacementContext(DataSourceReplacementConflictHandler.REPLACE_ALL);
      DataSourceInitializer context = DataSourceInitializer.createAutomaticContext();

      /*
       * 1. substitute a fixed content source in the request line for the hostport
       */

      // make the host:port fixed content source
      FixedValueSource new_hostport = new FixedValueSource(context,hostaddress);

      // this is always a substitution for the host:port in the url
      replacements.substitueReplacement(current_source.getUrlSource().getHostAddressSource(),new_hostport);

      // create the composite request line
      DataSource start_line = current_source.getStartLineSource();
      // The same new_hostport instance fills both the URL host and the request line, so the two
      // always carry the same value.
      ConcatenatingDataSource request_line = new ConcatenatingDataSource(context,CONNECT_REQUESTLINE_PREFIX,new_hostport,CONNECT_REQUESTLINE_SUFFIX);

      // replace the request line in the connect source
      replacements.substitueReplacement(start_line,request_line);

      /*
       * Get the new request source
       */
      connect_source = (RequestDataSource) current_source.replaceReferences(replacements);
    }

    // Only the new transaction gets the replaced source; the template's own source is never set
    // here.
    connect.setRequestDataSource(connect_source);

    return connect;
  }

  /** ********************************************************** */
  /**
   * CLOSE Management
   */
  /** ********************************************************** */

  public void close() {
    super.close();
    releaseContext();
  }

  public void close(com.aldelix.util.Error error) {
    super.close(error);
    releaseContext();
  }

  /**
   * Releases the SSLContext if possible
   */
  void releaseContext() {
    // Re-arm the CONNECT for proxied connections, so a reconnect tunnels again before securing.
    _need_intercept_proxy_connect = isProxied();

    // The context is kept while a transaction is queued, because the reconnect needs it for its
    // handshake.
    if(_queued_txn == null) _ssl_context = null;
  }

  public void disableTransparentProxyConnections() {
    _need_intercept_proxy_connect = false;
    // Undoes the disable in channelInitiated(), which would otherwise leave connection listeners
    // waiting on a CONNECT that will not happen.
    _conn_listener_manger.setDispatchingEnabled(true);
  }

  /** ********************************************************* */
  /**
   * RESPONSE RECEPTION
   */
  /** ********************************************************* */

  protected void responseCompleted() {
    // Here the completed response is the reply to the CONNECT, not to the real request.
    if(_need_intercept_proxy_connect) {

      // If the proxy prompt is answered, the CONNECT is reissued and the held transaction stays
      // held.
      if(_proxy_authenticator != null && answerAuthenticationPrompt(_proxy_authenticator)) {
        // the response was re-issued
        return;
      }

      HttpResponse connect_response = _parser.peekResponse();
      // Connection dispatching resumes for both success and failure, so listeners always hear of
      // the outcome.
      _conn_listener_manger.setDispatchingEnabled(true);

      int code = HttpTypeClassifier.getResponseType(connect_response);

      if(code == 200) {

        /*
         * Add the response to the list of intercepted responses
         */
        List<HttpResponse> old_responses = _intercepted_responses;
        List<HttpResponse> intercepted_responses;

        if(old_responses == null) {
          intercepted_responses = new ArrayList<HttpResponse>(2);
        } else {
          intercepted_responses = old_responses;
        }

        // A copy of each successful CONNECT reply is collected.
        intercepted_responses.add(HttpResponseFactory.cloneResponse(connect_response));

        // The CONNECT transaction is completed before the held one is restored, so the two never
        // overlap.
        super.responseCompleted();

        // restore and send the delayed request
        HttpTransaction delayed_txn = restoreDelayedTransaction();

        _conn_listener.connectionOpened(this);

        if(_debug_progress) Debug.log.out("ServerConnectionHandlerSSL.responseCompleted() " + _channel_handler + " - ready to secure the channel.");

        ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(_ssl_context,true);

        // Cleared before sendRequest(), so the held transaction goes straight out rather than
        // triggering another CONNECT.
        _need_intercept_proxy_connect = false;
        _intercepted_responses = null;
        sendRequest(delayed_txn);

        // The list is held aside during the send and put back afterwards.
        _intercepted_responses = intercepted_responses;
      } else {
        // The held transaction is made current, so the close error is reported against it rather
        // than the CONNECT.
        _current_txn = restoreDelayedTransaction();
        close(new NetworkError(TextFactory.getText("NetworkError.ssl_proxy_connect_error",connect_response.getStatusLine().toString()),null));
      }
    }
    else {
      super.responseCompleted();
    }
  }

  protected boolean shouldCloseAfterReceiving(HttpResponse response) {
    if( ! isSecured() && HttpTypeClassifier.getResponseType(response) == 200) {
      return false; // don't let the super close the channel, we're going to tunnel through the channel to some unknown destination on the other side
    }
    else {
      return super.shouldCloseAfterReceiving(response);
    }
  }

  /**
   * Assumes that there _was_ a previous request to which the
   * CONNECT method is appended.
   *
   * @return transparently restored request
   */
  private HttpTransaction restoreDelayedTransaction() {

    if(_delayed_txn == null) {
      assumptionFailed("ServerConnectionHandlerSSL.restoreDelayedTransaction() should have completed proxy connect, but no delayed transaction was found",_current_txn);
      return null;
    }

    /*
     * Hand the delayed request back to the assembler so it is sent next
     */
    HttpAssembler assembler = getAssembler();
    // Cleared before handing on, so a second restore is reported instead of resending the same
    // transaction.
    HttpTransaction delayed_transaction = _delayed_txn;
    _delayed_txn = null;

    if(assembler instanceof HttpAssemblerAdapter) {
      ((HttpAssemblerAdapter)assembler).startMessage(delayed_transaction.getRequest(),delayed_transaction);
    }
    else {
      assembler.setMessage(delayed_transaction.getRequest(), delayed_transaction);
    }

    /* re-enable transaction dispatching */
    _txn_listener_manger.setDispatchingEnabled(true);

    return delayed_transaction;
  }

  public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type) {
    if(type == HttpAuthenticationType.PROXY) {
      return _proxy_authenticator;
    }

    return super.getAuthenticator(type);
  }

  public void addAuthenticator(AuthenticationInterceptor authenticator) {

    if(authenticator.getType() == HttpAuthenticationType.PROXY) {
      // Only one proxy authenticator per connection; a second one throws.
      if(_proxy_authenticator != null) throw new IllegalStateException("proxy authentication already initialized");

      _proxy_authenticator = authenticator;
    }
    else {
      super.addAuthenticator(authenticator);
    }
  }

  /**
   * Overriden to make sure the appropriate {@link ConnectionListener}s are dispatched to
   */
  protected void notifyConnectionTerminated(com.aldelix.util.Error error) {
    super.notifyConnectionTerminated(error);

    // fix the current transaction if an error occurs in the middle of the CONNECT
    if(_delayed_txn != null) {
      _current_txn = restoreDelayedTransaction();
      _conn_listener_manger.setDispatchingEnabled(true);
      super.notifyConnectionTerminated(error);
    }
  }

  /** ************************ */
  /** SSL SUPPORT */
  /** ************************ */

  public void setSSLContext(SSLContext context) {
    // Identity comparison; setting the same context again does nothing.
    if(context == _ssl_context) return; // nothing to change

    if(_channel_handler != null) {
      // Once TLS is up the context is fixed. Before that, the handler takes the new context at
      // once, unless a proxy CONNECT is still pending.
      if(this.isSecured()) {
        throw new IllegalStateException("Can not change SSL context on open connection");
      }
      else if(!_need_intercept_proxy_connect) {
        ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(context,true);
      }
    }

    _ssl_context = context;
  }

  public boolean isSecured() {
    // The cast relies on createChannelHandler() always building a BaseChannelHandlerSSL.
    BaseChannelHandlerSSL handler = (BaseChannelHandlerSSL) _channel_handler;

    return handler != null && handler.isSecured();
  }

  class BaseChannelHandlerOwnerSSLImpl extends BaseChannelHandlerOwnerImpl {

    public void channelClosed(Throwable cause) {
      super.channelClosed(cause);
      // A closed channel releases the context the same way an explicit close() does.
      releaseContext();
    }

    public void channelInitiated(SocketChannel channel, String destinationHost, int destinationPort) {
      if(_debug_progress) Debug.log.out("ServerConnectionHandlerSSL.channelInitiated() " + _channel_handler + " - initiated the channel");

      super.channelInitiated(channel,destinationHost,destinationPort);

      // Proxied: listeners get connectionOpened only from responseCompleted(), after the CONNECT
      // succeeds.
      if(_need_intercept_proxy_connect) {
        // add the connection only after we're done with the CONNECT
        _conn_listener_manger.setDispatchingEnabled(false);

        // let the non-secured connect go to the destination server
      }
      else if(_ssl_context != null) {
        // tell the channel to perform the handshake
        ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(_ssl_context,true);
      }
    }
  }

  /***********************************/
  /** SSL CONTEXT */
  /***********************************/

  /**
   * The SSL Context
   */
  SSLContext _ssl_context = null;

  /** ********************************************************** */
  /** PROXY SUPPORT */
  /** ********************************************************** */

  /**
   * Indicates that a proxy CONNECT must still be performed before the channel is secured.
   */
  boolean _need_intercept_proxy_connect;

  /**
   * During a proxied SSL handshake, the request is delayed until the connect has succeeded.
   */
  private HttpTransaction _delayed_txn = null;

  /**
   * The proxy authenticator, used to answer authentication prompts to the CONNECT
   */
  private AuthenticationInterceptor _proxy_authenticator = null;

  /** ****************************************************************************** */
  /** DEBUGGING */
  /** ****************************************************************************** */

  protected void dumpFlags(PrintWriter out) {
    super.dumpFlags(out);

    out.print(" - SSL: ");
    // 'C' means a CONNECT is still pending; 'c' means it is not.
    out.print(_need_intercept_proxy_connect?'C':'c');
  }

  protected void dumpTransactions(PrintWriter out, int indent) {
    super.dumpTransactions(out, indent);
    dumpTransaction(out, indent,"Delayed txn",_delayed_txn);
  }

  protected void dumpFields(PrintWriter out, int indent) {
    super.dumpFields(out, indent);

    BaseLogger.tabOut(indent, out);
    out.print("SSL Context: ");
    out.println(_ssl_context);
  }
}
