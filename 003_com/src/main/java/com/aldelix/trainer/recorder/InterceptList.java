/*
 * Routes proxy request and response interception through an ordered list of handlers, registered
 * in order and consulted in that order. The first valid handler that returns a non-null result
 * wins, and the rest are not asked. Handlers that report themselves invalid are found during these
 * lookups and removed from the list. Every read and change of the list holds its monitor, so
 * registration and lookup can run on different threads.
 */
package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.ArrayList;
import java.util.Collection;

public class InterceptList implements ProxyIntercept
{
	public void registerIntercept(ProxyIntercept handler)
	{
		synchronized(_intercepts)
		{
			_intercepts.add(handler);
		}
	}
	
	public void registerIntercepts(Collection<? extends ProxyIntercept> handlers)
	{
		synchronized(_intercepts)
		{
			_intercepts.addAll(handlers);
		}
	}
	
	public void removeIntercept(ProxyIntercept handler)
	{
		synchronized(_intercepts)
		{
			_intercepts.remove(handler);
		}
	}
	
	@Override
	public HttpResponse getResponse(HttpRequest request, boolean isClientSecure) 
	{
		synchronized(_intercepts)
        {
            // Invalid handlers are gathered and removed after the scan, not during it, because
            // removing from the list inside this index loop would shift the next handler down and
            // skip it.
            ArrayList<ProxyIntercept> invalid_handlers = new ArrayList<ProxyIntercept>();
            for(int i=0;i<_intercepts.size();i++)
            {
                ProxyIntercept handler = _intercepts.get(i);
                if(handler.isValid())
                {
                    HttpResponse response = handler.getResponse(request, isClientSecure);
                    if(response!=null)
                    {
                    	// Pruning before the early return drops the invalid handlers seen so far;
                    	// handlers after the match are not checked until a later lookup.
                    	removeIntercepts(invalid_handlers);
                    	return response;
                    }
                }
                else invalid_handlers.add(handler);
            }
            removeIntercepts(invalid_handlers);
        }
        return null;
	}

	@Override
	public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response) 
	{
		synchronized(_intercepts)
        {
            ArrayList<ProxyIntercept> invalid_handlers = new ArrayList<ProxyIntercept>();
            for(int i=0;i<_intercepts.size();i++)
            {
                ProxyIntercept handler = _intercepts.get(i);
                if(handler.isValid())
                {
                    HttpRequest request = handler.getRequest(transaction, response);
                    if(request!=null)
                    {
                    	removeIntercepts(invalid_handlers);
                    	return request;
                    }
                }
                else invalid_handlers.add(handler);
            }
            removeIntercepts(invalid_handlers);
        }
        return null;
	}

	/**
	 * Callers must already hold the monitor of _intercepts; both callers do.
	 */
	private void removeIntercepts(ArrayList<ProxyIntercept> invalid_handlers)
	{
		_intercepts.removeAll(invalid_handlers);
	}

	@Override
	public boolean isValid() 
	{
		// A list always reports itself valid, so when it is nested in another InterceptList it is
		// never pruned.
		return true;
	}
	
	public void removeAll()
	{
		synchronized(_intercepts)
		{
			_intercepts.clear();
		}
	}
	
	/**
	 * Duplicates are allowed; removeIntercept removes only the first matching entry.
	 */
	private final ArrayList<ProxyIntercept> _intercepts = new ArrayList<ProxyIntercept>();
	
	
}
