/*
 * Fans a content request out over an ordered array of intercepts and returns the first non-null
 * match. The add, remove and prioritize methods change the array under the object's lock, and
 * findTransaction copies the reference under that same lock before searching. With two or more
 * intercepts, lazy registrations go through one SharedLazyContentIntercept so they share a single
 * callback.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.ArrayUtils;

/**
 * A ContentRequestIntercept that delegates the interception to other intercepts,
 * returning the first match found among them.
 */
public class SharedContentRequestIntercept implements ContentRequestIntercept
{
    /**
     * {@inheritDoc}
     */
    public ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept lazy_helper)
    {
        ContentRequestIntercept[] intercepts;
        // Only the field read is locked; the searches run outside the lock on the array captured
        // here.
        synchronized(this) {
            intercepts = _intercepts;
        }
        switch(intercepts.length) {
        case 0:
            return null;
        case 1:
            // A single intercept receives the caller's lazy_helper directly, with no shared
            // wrapper.
            return intercepts[0].findTransaction(url, lazy_helper);
        default:
            SharedLazyContentIntercept shared = null;
            if(lazy_helper != null)
                shared = new SharedLazyContentIntercept(lazy_helper);
            for(ContentRequestIntercept intercept : intercepts) {
                // Earlier intercepts that missed may already have registered lazy interceptors
                // through shared.
                ContentRequestInterceptMatch match = intercept.findTransaction(url, shared);
                if(match != null) {
                    if(shared != null)
                        shared.dispose();
                    return match;
                }
            }
            return null;
        }
    }

    public synchronized void addIntercept(ContentRequestIntercept intercept)
    {
        if(intercept == null)
            throw new NullPointerException();
        _intercepts = ArrayUtils.addTo(_intercepts, intercept);
    }

    public synchronized boolean removeIntercept(ContentRequestIntercept intercept)
    {
        ContentRequestIntercept[] newarray = ArrayUtils.removeFrom(_intercepts, intercept);
        // A change in array reference is taken to mean the intercept was present and removed.
        boolean success = (newarray != _intercepts);
        _intercepts = newarray;
        return success;
    }

    /**
     * Rotate the internal array of intercepts so that the given intercept is
     * the first one checked for content requests.
     * @param intercept the intercept to prioritize
     */
    public synchronized void prioritizeIntercept(ContentRequestIntercept intercept)
    {
        _intercepts = ArrayUtils.rotateToIndex(_intercepts, intercept, 0);
    }

    public synchronized boolean isEmpty()
    {
        return _intercepts.length == 0;
    }

    private ContentRequestIntercept[] _intercepts = new ContentRequestIntercept[0];
}
