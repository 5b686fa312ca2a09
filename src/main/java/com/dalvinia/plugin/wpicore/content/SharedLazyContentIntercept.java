package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpTransaction;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A LazyContentIntercept that delegates to a single LazyContentIntercept. It also
 * deregisters the LazyContentInterceptor when the corresponding callback is
 * disposed.
 * <p>
 * All interceptors registered through this intercept share the one callback
 * created by the delegate, so only the first notification is passed on.
 */
class SharedLazyContentIntercept implements LazyContentIntercept
{
    SharedLazyContentIntercept(LazyContentIntercept delegate)
    {
        // A null delegate is rejected here rather than failing later in initCallback.
        if(delegate == null)
            throw new NullPointerException();
        _intercept = delegate;
    }

    /**
     * {@inheritDoc}
     */
    public LazyContentInterceptCallback createCallback(final LazyContentInterceptor interceptor)
    {
        // Returns null when the delegate supplies no callback. The interceptor is then not
        // registered at all.
        LazyContentInterceptCallback wrapper = null;
        if(initCallback()) {
            // Registration lets a dispose or match from any intercept cancel this interceptor too.
            _interceptor.register(interceptor);
            wrapper = new LazyContentInterceptCallback()
                {

                    @Override
                    public void dispose()
                    {
                        // getAndSet(null) ensures the delegate callback is notified and disposed
                        // at most once across all wrappers.
                        LazyContentInterceptCallback callback = _callback.getAndSet(null);
                        if(callback != null)
                            callback.dispose();
                        _interceptor.deregister(interceptor);
                        // One wrapper's dispose cancels every interceptor still registered, not
                        // just its own.
                        _interceptor.cancel();
                    }

                    @Override
                    public void contentNotFound()
                    {
                        LazyContentInterceptCallback callback = _callback.getAndSet(null);
                        if(callback != null) {
                            callback.contentNotFound();
                            callback.dispose();
                        }
                    }

                    @Override
                    public void contentFound(HttpTransaction txn)
                    {
                        LazyContentInterceptCallback callback = _callback.getAndSet(null);
                        if(callback != null) {
                            callback.contentFound(txn);
                            callback.dispose();
                        }
                    }
                };
        }
        return wrapper;
    }

    public void dispose()
    {
        // Ends lazy waiting for all intercepts. It is called once a direct match has been found.
        LazyContentInterceptCallback callback = _callback.getAndSet(null);
        if(callback != null)
            callback.dispose();
        _interceptor.cancel();
    }

    /**
     * Initialize the intercept callback. This should be called by
     * createCallback(LazyContentInterceptor).
     * @return true if the callback has been initialized, false if the delegate
     * did not supply a callback
     */
    private synchronized boolean initCallback()
    {
        if(!_initialized) {
            // The delegate receives the shared interceptor, so cancelling through it cancels every
            // registered interceptor.
            LazyContentInterceptCallback callback = _intercept.createCallback(_interceptor);
            if(callback == null)
                return false;
            // The callback is set only once. Later calls reuse it, so every wrapper forwards to
            // the same delegate callback.
            _callback.set(callback);
            _initialized = true;
        }
        return _initialized;
    }

    /** True if the callback has been initialized. */
    private boolean _initialized = false;
    /** The callback created by the delegated LazyContentIntercept. */
    final AtomicReference<LazyContentInterceptCallback> _callback = new AtomicReference<LazyContentInterceptCallback>();
    /** The interceptor passed to the delegated LazyContentIntercept. */
    final SharedLazyContentInterceptor _interceptor = new SharedLazyContentInterceptor();
    /** The LazyContentIntercept to which this class delegates. */
    private final LazyContentIntercept _intercept;
}
