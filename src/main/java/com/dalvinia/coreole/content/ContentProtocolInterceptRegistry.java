/*
 * Keeps one process-wide registry of content request intercepts. It is created by the first
 * registerIntercept and torn down when the last intercept is removed. All intercepts share one
 * SharedContentRequestIntercept, which a protocol task wraps in a TransactionProtocolFactory
 * registered on an internet session, and the Future for that task tracks readiness. The static
 * methods synchronize on the class, so creation, removal and disposal never interleave, and a
 * registration after disposal builds a fresh registry and session.
 */
package com.dalvinia.coreole.content;

import com.aldelix.util.Debug;
import com.dalvinia.com.client.IInternetSession;
import com.dalvinia.coreole.protocols.BaseProtocol;
import com.dalvinia.plugin.wpicore.content.ContentRequestIntercept;
import com.dalvinia.plugin.wpicore.content.SharedContentRequestIntercept;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.eclipse.swt.widgets.Widget;

public class ContentProtocolInterceptRegistry {
  static private ContentProtocolInterceptRegistry REGISTRY = null;
  
  /**
   * Pairs the factory with the session it is registered on, so destroy can undo the setup in
   * reverse order: deregister first, then release the session.
   */
  private static class SessionObjects {
    private final TransactionProtocolFactory _protocol_factory;
    private final IInternetSession _session;
    
    SessionObjects(ContentRequestIntercept intercept) {
      _protocol_factory = new TransactionProtocolFactory(intercept);
      _session = IInternetSession.getSession();
      _protocol_factory.registerHandler(_session);
    }
    
    void destroy() {
      _protocol_factory.deregisterHandler(_session);
      _session.Release();
    }
  }
  
  final Future<SessionObjects> _session;
  final SharedContentRequestIntercept _intercepts;
  /**
   * The creation task writes this itself, so dispose can still reach objects built by a task that
   * was already running when its Future was cancelled. It is volatile because that task runs as a
   * protocol task.
   */
  private volatile SessionObjects _created;
  
  private ContentProtocolInterceptRegistry() {
    IInternetSession.getSession().Release();
    _intercepts = new SharedContentRequestIntercept();
    _session = BaseProtocol.submitProtocolTask(new Callable<SessionObjects>() {
      @Override
      public SessionObjects call() {
        _created = new SessionObjects(_intercepts);
        return _created;
      }
    });
  }
  
  public static synchronized void registerIntercept(final ContentRequestIntercept intercept) {
    if (REGISTRY == null) {
      REGISTRY = new ContentProtocolInterceptRegistry();
    }
    REGISTRY._intercepts.addIntercept(intercept);
  }
  
  public static synchronized void removeIntercept(final ContentRequestIntercept intercept) {
    if (REGISTRY == null) {
      return;
    }
    
    // Disposal happens only when this call actually removed an intercept and left none; removing
    // an unknown intercept leaves the registry as it is.
    if (REGISTRY._intercepts.removeIntercept(intercept) && REGISTRY._intercepts.isEmpty()) {
      REGISTRY.dispose();
      REGISTRY = null;
    }
  }
  
  public static synchronized void prioritizeIntercept(ContentRequestIntercept intercept) {
    if (REGISTRY != null) {
      REGISTRY._intercepts.prioritizeIntercept(intercept);
    }
  }
  
  public static synchronized boolean isInitialized() {
    // isDone is also true after creation failed or was cancelled, not only after it succeeded.
    return REGISTRY != null && REGISTRY._session.isDone();
  }
  
  public static Future<?> runWhenInitializedIfNotDisposed(final Widget parent, final Runnable runnable) {
    // When already initialized, the runnable runs on the calling thread inside a FutureTask, so
    // callers get a Future either way and its exceptions land in that Future instead of
    // propagating.
    if (isInitialized()) {
      FutureTask<?> result = new FutureTask<Object>(runnable, null);
      result.run();
      return result;
    }
    
    final Runnable proxy = AsyncProxy.createUndisposedAsyncProxy(parent, runnable, Runnable.class);
    return BaseProtocol.submitProtocolTask(proxy);
  }
  
  private void dispose() {
    // A successful cancel does not stop a creation task that is already running, so the destroy
    // is always queued as a protocol task. Without a cancel, get() waits for creation before
    // deregistering and releasing; after a cancel, any objects the running task created are released.
    final boolean cancelled = _session.cancel(false);
    BaseProtocol.submitProtocolTask(new Runnable() {
      @Override
      public void run() {
        try {
          SessionObjects objects = cancelled ? _created : _session.get();
          if (objects != null) {
            objects.destroy();
          }
        } catch (ExecutionException ex) { // Initialize failed.
          Debug.log.out("ContentProtocolInterceptRegistry.dispose$run - SessionObjects initialization failed", ex);
        } catch (InterruptedException ex) {
          Debug.log.out("ContentProtocolInterceptRegistry.dispose$run - dispose called while session initializing, but disposal was interrupted before session initialization complete", ex);
        }
      }
    });
  }
}
