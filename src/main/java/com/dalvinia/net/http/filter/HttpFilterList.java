package com.dalvinia.net.http.filter;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
	Container for a list of HttpFilters.
	A list of filters allows one interface to deal with a number of filters.
	This list is used to hold all the filterable data for an HttpTransaction, 
	thus giving one object to deal with to define what is to be filtered.
	Operations on this list will result in the internal filter map (from which actual usable objects are created)
	being marked as obsolete and cleared out.
*/
public class HttpFilterList
	implements ActorList<HttpFilter>,
	           Serializable
	{
	private HttpFilterList()
		{
		_filters = new ArrayList<HttpFilter>();
		}

	/**
		Static factory.
		Returns a list without a parent transaction.
		This list can be edited, and then the result can be {@link #addFilters(HttpFilterList)} to some transaction's list.
	*/
	public static HttpFilterList createParentlessList()
		{
		return new HttpFilterList();
		}

	/**
		Instantiate this filter list with the parent transaction it belongs to.
		The parent is used for cases where this list changes, causing the need to reset the parent's filtermap.
	*/
	public HttpFilterList(final HttpTransaction parent_txn)
		{
		// Without a parent, mutations never touch any filter map.
		this();
		_parent_txn = parent_txn;
		}

	/**
		Constructor for use during cloning.
		Makes a deep copy of the original list, interacting properly with the indicated new transaction's filtermap.
	*/
	public HttpFilterList(final HttpTransaction parent_txn,
		                  final HttpFilterList old_list)
		{
		// Each filter is cloned and added through addFilter, so the new parent's map, if one
		// exists, receives every copy. A filter whose clone fails is logged and left out, so the
		// copy can be shorter than old_list.
		this(parent_txn);
		final int num_filters = old_list.size();
		for (int i=0; i<num_filters; i++)
			{
			try
				{
				addFilter((HttpFilter)((old_list.getFilter(i)).clone()));
				}
			catch (CloneNotSupportedException e)
				{
				Debug.log.out("HttpFilterList.HttpFilterList()",e);
				}
			}
		}

	/**
		Clone constructor.
		The resulting copy gets the same reference to the parent
		transaction as the original, and a copy of the original's list of filters.
		The parent transaction is not affected by this operation.
	*/
	public HttpFilterList(final HttpFilterList source)
		{
		// The list is new but the filter instances are shared with source. Because no map is
		// touched, later edits through either list still reach the shared parent's map.
		_filters = new ArrayList<HttpFilter>(source._filters);
		_parent_txn = source._parent_txn;
		}

	public void addFilter(final HttpFilter filter)
		{
		if (_filters.add(filter))
			{
			if (_parent_txn != null)
				{
				try
					{
					// When the parent holds no map there is nothing to update. If the map rejects
					// the new target, the whole map is reset instead.
					final FilterMap map = _parent_txn.peekFilterMap();
					if (map != null)
						map.addTarget(filter);
					}
				catch (InvalidFilterConfiguration ifc)
					{
					_parent_txn.resetFilterMap();
					}
				}
			}
		}


	/**
		Add specified filter to ourselves, ActorList-compliant method. 
	*/
	public void addActor(HttpFilter filter)
		{
		addFilter(filter);
		}
	
	
	public void addFilters(final Collection<HttpFilter> filters)
		{
		// Bulk additions reset the map rather than adding targets one by one.
		if (_filters.addAll(filters))
			dataUpdated();
		}

	public void addFilters(final HttpFilterList filters)
		{
		addFilters(filters._filters);
		}

	private void dataUpdated()
		{
		if (_parent_txn != null)
			_parent_txn.resetFilterMap();
		}

	public void removeFilter(final HttpFilter filter)
		{
		if (_filters.remove(filter))
			{
			if (_parent_txn != null)
				{
				final FilterMap map = _parent_txn.peekFilterMap();
				if (map != null)
					{
					// If the map cannot drop the target itself, it is reset so no stale target
					// remains.
					if (!(map.removeTarget(filter)))
						_parent_txn.resetFilterMap();
					}
				}
			}
		}

	public void removeFilter(final int index)
		{
		// ArrayList.remove throws IndexOutOfBoundsException for a bad index. A null result only
		// occurs if a null was stored.
		final HttpFilter removed = _filters.remove(index);
		if (removed != null)
			{
			if (_parent_txn != null)
				{
				final FilterMap map = _parent_txn.peekFilterMap();
				if (map != null)
					{
					if (!(map.removeTarget(removed)))
						_parent_txn.resetFilterMap();
					}
				}
			}
		}

	/**
		Remove specified filter from ourselves, ActorList-compliant method.
	*/
	public void removeActor(int index)
		{
		removeFilter(index);
		}

	/**
		Remove specified filter from ourselves, ActorList-compliant method.
	*/
	public void removeActor(HttpFilter filter)
		{
		removeFilter(filter);
		}


	public int size()
		{
		if (_filters == null)
			return 0;
		else
			return _filters.size();
		}

	public boolean isEmpty()
		{
		if (_filters == null || _filters.isEmpty())
			return true;
		else
			return false;
		}

	/**
	 * Returns null rather than throwing for an out-of-range index.
	 */
	public HttpFilter getFilter(int i)
		{
		if (i < 0 || i >= size())
			return null;
		else
			return _filters.get(i);
		}

	/**
		Get filter at specified index, ActorList-compliant.
	*/
	public HttpFilter get(int index)
		{
		return getFilter(index);
		}

	/**
	 * This and the other find methods return the first match in list order, or null when none
	 * matches.
	 */
	public UrlQueryParameterFilter findUrlQueryParameterFilter(int index)
		{
		UrlQueryParameterFilter query_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof UrlQueryParameterFilter)
				{
				query_filter = (UrlQueryParameterFilter)filter;
				if (query_filter.getParameterIndex() == index)
					return query_filter;
				}
			}
		return null;
		}

	public UrlQueryParameterNameFilter findUrlQueryParameterNameFilter(int index)
		{
		UrlQueryParameterNameFilter field_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof UrlQueryParameterNameFilter)
				{
				field_filter = (UrlQueryParameterNameFilter)filter;
				if (field_filter.getParameterIndex() == index)
					return field_filter;
				}
			}
		return null;
		}

	public UrlPathSegmentFilter findUrlPathSegmentFilter(int index)
		{
		UrlPathSegmentFilter query_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof UrlPathSegmentFilter)
				{
				query_filter = (UrlPathSegmentFilter)filter;
				if (query_filter.getPathSegment() == index)
					return query_filter;
				}
			}
		return null;
		}
	
	public HeaderValueFilter findHeaderValueFilter(int index)
		{
		HeaderValueFilter header_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof HeaderValueFilter)
				{
				header_filter = (HeaderValueFilter)filter;
				if (header_filter.getHeaderIndex() == index)
					return header_filter;
				}
			}
		return null;
		}
	
	public HeaderValueConstantFilter findHeaderValueConstantFilter(HeaderID header_id)
		{
		HeaderValueConstantFilter header_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof HeaderValueConstantFilter)
				{
				header_filter = (HeaderValueConstantFilter)filter;
				if (header_id.equals(header_filter.getHeaderID()))
					return header_filter;
				}
			}
		return null;
		}	
	
	public AuthorizationHeaderFilter findAuthorizationHeaderFilter()
		{
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof AuthorizationHeaderFilter)
				{
				return (AuthorizationHeaderFilter)filter;
				}
			}
		return null;
		}
	
	public AddDynatraceHeaderFilter findDynatraceHeaderFilter()
		{
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof AddDynatraceHeaderFilter)
				return (AddDynatraceHeaderFilter)filter;
			}
		return null;
		}
	

	public FormFieldFilter findFormFieldFilter(int index)
		{
		FormFieldFilter field_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof FormFieldFilter)
				{
				field_filter = (FormFieldFilter)filter;
				if (field_filter.getFieldIndex() == index)
					return field_filter;
				}
			}
		return null;
		}

	public FormFileUploadFilter findFormFieldFileUploadFilter(int index)
		{
		FormFileUploadFilter field_filter;
		for (int i=0; i<_filters.size(); i++)
			{
			final HttpFilter filter = _filters.get(i);
			if (filter instanceof FormFileUploadFilter)
				{
				field_filter = (FormFileUploadFilter)filter;
				if (field_filter.getFieldIndex() == index)
					return field_filter;
				}
			}
		return null;
		}

  public FormFileUploadNameFilter findFormFieldFileUploadNameFilter ( int index )
  {
    FormFileUploadNameFilter field_filter;
    for(int i = 0; i < _filters.size(); i++){
      final HttpFilter filter = _filters.get(i);
      if(filter instanceof FormFileUploadNameFilter){
        field_filter = (FormFileUploadNameFilter)filter;
        if(field_filter.getFieldIndex() == index){
          return field_filter;
          }
        }
      }
    return null;
  }

  /**
   * Filters located by name report an index of -1, so a query for -1 returns the first of those.
   */
  public FormFieldnameFilter findFormFieldnameFilter ( int index )
  {
    FormFieldnameFilter field_filter;
    for(int i = 0; i < _filters.size(); i++){
      final HttpFilter filter = _filters.get(i);
      if(filter instanceof FormFieldnameFilter){
        field_filter = (FormFieldnameFilter)filter;
        if(field_filter.getFieldIndex() == index){
          return field_filter;
          }
      }
      }
    return null;
  }

	/**
	 * This gives the same result as findFormFieldFileUploadNameFilter.
	 */
	public FormFileUploadNameFilter findFormFileUploadNameFilter ( int index )
	{
		for ( int i = 0; i < _filters.size (); i++ )
		{
			final HttpFilter filter = _filters.get ( i );
			if ( filter instanceof FormFileUploadNameFilter )
			{
				FormFileUploadNameFilter nameFilter = (FormFileUploadNameFilter) filter;
				if ( nameFilter.getFieldIndex () == index )
				{
					return nameFilter;
				}
			}
		}
		return null;
	}
	
	/**
		Find all of the filters covering the specified location of the indicated message segment of a transaction.
		@param	txn	The transaction
		@param offset	offset into the message segment indicated
		@param length	number of bytes in the target
		@param segment	Which portion of the http transaction the filter must be in.
		@return	Collection of filters covering specified range, or an empty collection if none match.
	*/
	public static Collection<HttpFilter> findFiltersAffectingRange(final HttpTransaction txn,
	                                                               final int offset, final int length, final int segment)
		{
		BaseFilter.validateMessageSegment(segment);
		FilterTarget[] targets;
		// If the map cannot be built, targets are mapped directly from the request. Filters that
		// do not apply yield null entries, which the loop below skips.
		try
			{ targets = txn.getFilterMap().getFilterTargets(segment); }
		catch (InvalidFilterConfiguration ifc)
			{
			HttpFilterList filters = txn.getFilters();
			int sz = filters.size();
			ArrayList<FilterTarget> targetlist = new ArrayList<FilterTarget>(sz);
			for (int idx=0; idx<sz; ++idx)
				{
				HttpFilter filter = filters.getFilter(idx);
				if (filter.getMessageSegment() == segment)
					targetlist.add(filter.mapFilter(txn.getRequest()));
				}
			targets = targetlist.toArray(new FilterTarget[targetlist.size()]);
			}
		
		Collection<HttpFilter> filters = null;
		if (targets != null)
			for (int idx=0; idx<targets.length; ++idx)
				{
				FilterTarget target = targets[idx];
				if (target != null)
					{
					if (Coordinates1D.doRangesOverlap(target._offset, target._length, offset, length))
						{
						if (filters == null)
							filters = new ArrayList<HttpFilter>(targets.length - idx);
						filters.add(target._filter);
						}
					}
				}
		if (filters == null)
			filters = Collections.<HttpFilter>emptyList();
		return filters;
		}
	
	/**
		Set the specified filter into the specified location of this list, ActorList-compliant method.
	*/
	public synchronized void setActor(int index, HttpFilter filter)
		{
		// Storing the same instance leaves the map as it is. ArrayList.set throws for an index
		// outside the list.
		if (_filters.set(index, filter) != filter)
			{
			dataUpdated();
			}
		}
	
	public String toString()
		{
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<_filters.size(); i++)
			{
			HttpFilter filter = getFilter(i);
			// Each filter is followed by CRLF, so an empty list gives an empty string.
			buffer.append(filter.toString());
			buffer.append("\r\n");
			}
		return buffer.toString();
		}

	public int removeAllFilters()
		{
		final int num_removed = _filters.size();
		if (num_removed > 0)
			{
			_filters.clear();
			dataUpdated();
			}
		return num_removed;
		}

	public void removeAll(final Collection<HttpFilter> remove)
		{
		if (_filters.removeAll(remove))
			dataUpdated();
		}

	public HttpTransaction getParent()
		{
		return _parent_txn;
		}


	private List<HttpFilter> _filters;
	/**
		The transaction this filter list is associated with.
		If this list changes, then the filter map of the transaction must be updated as results may change.
	*/
	private HttpTransaction _parent_txn = null;
	
	static final long serialVersionUID = -3160341120082006267L;
	}
