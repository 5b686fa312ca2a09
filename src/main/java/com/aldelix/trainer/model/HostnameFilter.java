/*
 * Decides which items a filtered list shows: pages and transactions stay visible unless flagged as
 * filtered by hostname, wrappers are judged by the object they wrap, and items of any other type
 * are hidden.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.util.FilteredList;
import com.dalvinia.net.http.HttpTransaction;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hides pages and transactions that are filtered by hostname.
 */
public class HostnameFilter implements FilteredList.Filter 
{
	   @Override
	   public boolean getVisibility(Object item)
	   {
		   if (item instanceof WebPage) {
			   return (!((WebPage)item).getFilteredByHostname());
		   } else if (item instanceof HttpTransaction) {
			   return !((HttpTransaction)item).getFilteredByHostname();
		   } else if (item instanceof CompositeWrapper) {
			   // Recursing lets nested wrappers unwrap layer by layer until a page, transaction or
			   // other object is reached.
			   return getVisibility(((CompositeWrapper)item).getWrappedObject());
		   }

		   return false;
	   }

	   private Map<Object, Boolean> _visibility = new IdentityHashMap<Object, Boolean>();

}
