/*
 * Opens HTTPS connections to a server, either directly or through a proxy tunnel. When proxied,
 * the first request is held back and a plain CONNECT request goes out in its place. A successful
 * CONNECT response moves the channel to SSL, and the held request is sent. A failed response
 * closes the connection with a NetworkError, and the held request receives that error. The flag
 * _need_intercept_proxy_connect drives this sequence; it is reset to isProxied() on every close,
 * so each new proxied connection repeats the CONNECT step. While the CONNECT is outstanding,
 * transaction dispatching and connection dispatching are both turned off.
 */
package com.dalvinia.net.http.io;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Extends the ServerConnectionHandler for SSL communications
 */
public class ServerConnectionHandlerSSL extends ServerConnectionHandler
{
   /**
    * Creates an SSL server connection handler, optionally going through a proxy
    * 
    * @param host_port
    *           host and optional port to connect to
    * @param context_mgr
    *           SSL context for this connection
    */
   public ServerConnectionHandlerSSL(IOChannelRunner channel_runner, NetworkContext context, String host_port, SSLContext context_mgr,
         String proxy_host_port)
   {
      // The SSL context is only stored here; it is handed to the channel handler later, either in
      // channelInitiated or after a successful CONNECT.
      super(channel_runner, context, host_port, proxy_host_port);
      _ssl_context = context_mgr;
      if (isProxied())
      {
         if (_debug_progress)
         {
            Debug.log.out("ServerConnectionHandlerSSL.ServerConnectionHandlerSSL() - creating a proxied ServerConnectionHandlerSSL to "
                  + host_port + " via proxy " + proxy_host_port);
         }
         ((BaseChannelHandlerSSL) _channel_handler).setDestination(HostHeaderParser.getHost(host_port), HostHeaderParser.getPort(host_port, true));
      }
      // Set last, after super has already built the channel handler.
      _need_intercept_proxy_connect = isProxied();
   }

   @Override
   protected BaseChannelHandler createChannelHandler(IOChannelRunner channel_runner, String host_port)
   {
      // Without an explicit port, the getPort call with true is expected to yield the HTTPS
      // default for the handler's address.
      String host = HostHeaderParser.getHost(host_port);
      int port = HostHeaderParser.getPort(host_port, true);
      return new BaseChannelHandlerSSL(channel_runner, host, port, _network_context, new BaseChannelHandlerOwnerSSLImpl());
   }

   @SuppressWarnings("unchecked")
   @Override
   protected HttpAssembler<? super HttpRequest> createDefaultAssembler()
   {
      // In proxy-intercept mode the assembler is a data-source based adapter, so
      // restoreDelayedTransaction takes its startMessage branch.
      if (_need_intercept_proxy_connect)
      {
         // Set up data source with intercept
         return new HttpAssemblerAdapter(new DataSourceAssembler(UserState.createUnextractableState()));
      }
      return super.createDefaultAssembler();
   }

   @Override
   public void sendRequest(HttpTransaction txn)
   {
      // A request that will be queued goes out on an already established tunnel, so it needs no
      // CONNECT of its own.
      boolean will_queue = mustQueueNextRequest();
      // Only the first unqueued request on a proxied connection is swapped for a CONNECT; the real
      // request waits in _delayed_txn.
      if (_need_intercept_proxy_connect && !will_queue)
      {
         delayTransaction(txn);
         HttpTransaction proxy_connect_txn = createConnect();
         if (_debug_progress)
         {
            Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler + " initiating CONNECT and queueing request: "
                  + txn.getRequest().getRequestLine());
         }
         // From here on, the CONNECT is what super sends; the delayed request is sent again from
         // responseCompleted.
         txn = proxy_connect_txn;
         _need_ssl_context_after_close = true;
      }
      else
      {
         // Keeps the SSL context across a close only when a queued request still has to be sent on
         // a later connection.
         _need_ssl_context_after_close = will_queue;
      }
      super.sendRequest(txn);
   }

   private void delayTransaction(HttpTransaction txn)
   {
      // Only one request can wait for the tunnel; a second one is reported and left undelayed.
      if (_delayed_txn != null)
      {
         assumptionFailed("ServerConnectionHandlerSSL.delayTransaction" + " - attempting to delay transaction before sending previously delayed transaction", txn);
         return;
      }
      // Listeners learn that the request is being restarted before it is parked.
      _txn_listener.transactionRestartedForCAN(txn, this);
      // turn off transaction dispatching until the CONNECT is complete
      _txn_listener_manger.setDispatchingEnabled(false);
      _delayed_txn = txn;
   }

   private HttpTransaction createConnect()
   {
      HttpTransaction txn = new HttpTransaction();
      // The CONNECT itself travels unencrypted to the proxy.
      txn.setSecure(false);
      String hostport = getHostPort();
      // Appends the HTTPS default port when none is given, e.g. "example.com" becomes
      // "example.com:443".
      if (hostport.indexOf(':') < 0)
      {
         hostport += ":443";
      }
      HttpRequest connectRequest = HttpRequestFactory.createConnect(hostport);
      txn.setRequest(connectRequest);
      if (_debug_progress)
      {
         Debug.log.out("ServerConnectionHandlerSSL.createConnect() - Creating CONNECT request for: " + hostport);
      }
      // manipulate the data source to include the proxy auth interceptor
      RequestDataSource requestSource = txn.getRequestDataSource();
      DataSourceInitializer dsinit = DataSourceInitializer.createAutomaticContext();
      DataSource<Http> headers = requestSource.getHeaderSource();
      // Swaps the header source for a concatenation: proxy-auth headers first, then the original
      // headers, so proxy credentials are carried on the CONNECT request.
      txn.setRequestDataSource((RequestDataSource) AbstractDataSource.replaceReference(requestSource, headers, new ConcatenatingDataSource<Http>(dsinit,
            new AuthenticationDataSource(dsinit, HttpAuthenticationType.PROXY), headers)));

      return txn;
   }

   @Override
   public void close()
   {
      super.close();
      // Runs after super.close so the flags are ready for the next connection attempt.
      clearSslState();
   }

   @Override
   public void close(com.aldelix.util.Error err)
   {
      super.close(err);
      clearSslState();
   }

   /**
    * Shared by both close variants and by channelClosed in the channel owner.
    */
   void clearSslState()
   {
      // A proxied connection that reopens must build its tunnel again.
      _need_intercept_proxy_connect = isProxied();
      if (!_need_ssl_context_after_close)
      {
         _ssl_context = null;
      }
   }

   /**
    * Used, during proxy connection establishment, to reset channel to normal state
    * without SSL
    */
   public void disableTransparentProxyConnections()
   {
      // Re-enables the connection dispatching that channelInitiated turned off.
      _need_intercept_proxy_connect = false;
      _conn_listener_manger.setDispatchingEnabled(true);
   }

   @Override
   protected void responseCompleted()
   {
      if (_need_intercept_proxy_connect)
      {
         // A proxy challenge may make the authenticator resend the CONNECT; in that case this
         // response is not final.
         if (_proxy_authenticator != null)
         {
            // may be re-challenged
            if (checkReissueRequest(_proxy_authenticator))
            {
               return;
            }
         }
         // response has finished, process CONNECT response
         HttpResponse response = _parser.peekResponse();
         // turn connection sending back on
         _conn_listener_manger.setDispatchingEnabled(true);
         // validate response received
         if (HttpTypeClassifier.getResponseType(response) == HttpConstants.STATUS_GROUP_SUCCESS)
         {
            // Keeps any existing list of intercepted responses and adds the CONNECT response to
            // it.
            List<HttpResponse> responses = _intercepted_responses;
            if (responses == null)
            {
               responses = new ArrayList<HttpResponse>(2);
            }
            // A clone is stored, presumably so the entry stays valid after the parser moves on to
            // the next response.
            responses.add(HttpResponseFactory.cloneResponse(response));
            // Finishes the CONNECT exchange in the base class before the delayed request replaces
            // it.
            super.responseCompleted();
            // restore previous transaction and assembler
            HttpTransaction txn = restoreDelayedTransaction();
            _conn_listener.connectionOpened(this);
            if (_debug_progress)
            {
               Debug.log.out("ServerConnectionHandlerSSL.responseCompleted() " + _channel_handler + " - ready to secure the channel.");
            }
            ((BaseChannelHandlerSSL) _channel_handler).setSSLContext(_ssl_context, true);
            _need_intercept_proxy_connect = false;
            // The list is detached while the delayed request is sent, then reattached with the
            // CONNECT reply included.
            _intercepted_responses = null;
            sendRequest(txn);
            _intercepted_responses = responses;
         }
         else
         {
            // Store the delayed transaction to _current_txn so that
            // the disconnect will cause it to fail with
            // the appropriate error.
            _current_txn = restoreDelayedTransaction();
            // The status line of the proxy's reply goes into the error text. Closing the
            // connection fails _current_txn, which now holds the delayed request.
            close(new NetworkError(TextFactory.getText("NetworkError.ssl_proxy_connect_error", new Object[] { response.getStatusLine().toString() }), null));
            return;
         }
      }
      else
      {
         super.responseCompleted();
      }
   }

   @Override
   protected boolean shouldCloseAfterReceiving(HttpResponse response)
   {
      // Once the channel is secured, or on any non-2xx reply, the base class decides whether to
      // close.
      if (isSecured() || HttpTypeClassifier.getResponseType(response) != HttpConstants.STATUS_GROUP_SUCCESS)
      {
         // must use default behavior
         return super.shouldCloseAfterReceiving(response);
      }
      // a successful CONNECT reply on the not yet secured channel keeps the
      // connection open so it can be secured
      return false;
   }

   /**
    * Points the assembler at the delayed request and turns transaction dispatching back on.
    * Returns null, after reporting, if no request was delayed.
    */
   private HttpTransaction restoreDelayedTransaction()
   {
      if (_delayed_txn == null)
      {
         assumptionFailed("ServerConnectionHandlerSSL.restoreDelayedTransaction()" + " should have completed proxy connect, but no delayed transaction was found", _current_txn);
         return null;
      }
      // Unlike delayTransaction, this clears _delayed_txn, so a second call finds nothing.
      HttpAssembler<? super HttpRequest> assembler = getAssembler();
      HttpTransaction txn = _delayed_txn;
      _delayed_txn = null;
      // The adapter needs startMessage to reset its data sources; other assemblers only need
      // setMessage.
      if (assembler instanceof HttpAssemblerAdapter)
      {
         ((HttpAssemblerAdapter) assembler).startMessage(txn.getRequest(), txn);
      }
      else
      {
         assembler.setMessage(txn.getRequest(), txn);
      }
      _txn_listener_manger.setDispatchingEnabled(true);
      return txn;
   }

   @Override
   public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type)
   {
      // Proxy credentials are held here and not in the base class.
      if (type == HttpAuthenticationType.PROXY)
      {
         return _proxy_authenticator;
      }
      return super.getAuthenticator(type);
   }

   @Override
   public void addAuthenticator(AuthenticationInterceptor intercept)
   {
      if (intercept.getType() == HttpAuthenticationType.PROXY)
      {
         // At most one proxy authenticator is allowed; a second one throws IllegalStateException.
         if (_proxy_authenticator != null)
         {
            throw new IllegalStateException("proxy authentication already initialized");
         }
         _proxy_authenticator = intercept;
      }
      else
      {
         super.addAuthenticator(intercept);
      }
   }

   @Override
   protected void handleConnectionTerminated(com.aldelix.util.Error error)
   {
      super.handleConnectionTerminated(error);
      // If the connection ends while the CONNECT is still pending, the delayed request must fail
      // as well.
      if (_delayed_txn != null)
      {
         _current_txn = restoreDelayedTransaction();
         // turn connection sending back on
         _conn_listener_manger.setDispatchingEnabled(true);
         // Called a second time so the restored delayed request, now in _current_txn, receives the
         // same error.
         super.handleConnectionTerminated(error);
      }
   }

   /**
    * Changes the SSLContext used by the connection handler. It can be called before the connection is opened or when
    * the connecting is in the process of establishing a proxied SSL connection.
    * 
    * @param context the new context. Ignored if it is the same as the one currently in use.
    * @throws IllegalStateException if the context is different from the one currently in use and the connection is
    *            fully open.
    */
   public void setSSLContext(SSLContext context)
   {
      // Passing the same instance again, including null when none is set, is a no-op even on a
      // secured channel.
      if (context == _ssl_context)
      {
         return;
      }
      // Changing the context of an established SSL channel is refused.
      if (isSecured())
      {
         throw new IllegalStateException("Can not change SSL context on open connection");
      }
      else if (!_need_intercept_proxy_connect)
      {
         ((BaseChannelHandlerSSL) _channel_handler).setSSLContext(context, true);
      }
      // During a pending CONNECT, the new context is only stored here and is applied once the
      // tunnel is up.
      _ssl_context = context;
   }

   @Override
   public boolean isSecured()
   {
      return ((BaseChannelHandlerSSL) _channel_handler).isSecured();
   }

   /**
    * Channel callbacks that add SSL handling to the base owner behaviour.
    */
   class BaseChannelHandlerOwnerSSLImpl extends BaseChannelHandlerOwnerImpl
   {
      @Override
      public void channelClosed(Throwable throwable)
      {
         super.channelClosed(throwable);
         // A channel closed from below resets the SSL state just as an explicit close does.
         clearSslState();
      }

      @Override
      public void channelInitiated(SocketChannel _channel, String remoteHost, int remotePort)
      {
         if (_debug_progress)
         {
            Debug.log.out("ServerConnectionHandlerSSL.channelInitiated() " + _channel_handler + " - initiated the channel");
         }
         super.channelInitiated(_channel, remoteHost, remotePort);
         // Holds connection dispatching until the CONNECT reply arrives; no SSL context is set
         // yet, because the proxy expects plain text.
         if (_need_intercept_proxy_connect)
         {
            _conn_listener_manger.setDispatchingEnabled(false);
         }
         else if (_ssl_context != null)
         {
            ((BaseChannelHandlerSSL) _channel_handler).setSSLContext(_ssl_context, true);
         }
      }
   }

   /**
    * Null until a context is supplied. Cleared on close unless a pending request still needs it.
    */
   SSLContext _ssl_context = null;

   /**
    * If true, an SSL proxy intercept needs to be performed before sending the request (or queueing if necessary)
    */
   boolean _need_intercept_proxy_connect;

   /**
    * Delayed transaction while processing an SSL proxy request
    */
   private HttpTransaction _delayed_txn = null;

   /**
    * Proxy authentication interceptor
    */
   private AuthenticationInterceptor _proxy_authenticator = null;

   /**
    * True while a CONNECT or a queued request is outstanding. While true, clearSslState keeps
    * _ssl_context.
    */
   private boolean _need_ssl_context_after_close = true;

   @Override
   protected void dumpFlags(PrintWriter out)
   {
      super.dumpFlags(out);
      out.print(" - SSL: ");
      // An uppercase letter means the flag is set: C for pending CONNECT, R for keeping the
      // context after close.
      out.print(_need_intercept_proxy_connect ? 'C':'c');
      out.print(_need_ssl_context_after_close ? 'R':'r');
   }

   @Override
   protected void dumpTransactions(PrintWriter out, int tabs)
   {
      super.dumpTransactions(out, tabs);
      // Includes the request parked behind the CONNECT, if any.
      dumpTransaction(out, tabs, "Delayed txn", _delayed_txn);
   }

   @Override
   protected void dumpFields(PrintWriter out, int tabs)
   {
      super.dumpFields(out, tabs);
      BaseLogger.tabOut(tabs,out);
      out.print("SSL Context: ");
      // Prints null when no context is held.
      out.println(_ssl_context);
   }
}
