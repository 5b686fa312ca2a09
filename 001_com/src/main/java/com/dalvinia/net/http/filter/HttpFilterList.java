/*
 * Holds the ordered filters of one HTTP transaction and keeps that transaction's cached filter map
 * in step with each change. Single additions and removals patch the map in place through
 * peekFilterMap, addTarget and removeTarget, and fall back to resetFilterMap when patching fails.
 * Bulk changes reset the map whenever the list actually changed. A list made by
 * createParentlessList has no transaction, so its changes touch no map. The find methods scan in
 * list order and return the first filter of a given type and key, while findFiltersAffectingRange
 * gathers every filter whose target overlaps a byte range of one message segment.
 */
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

public class HttpFilterList implements ActorList<HttpFilter>, Serializable {
    /**
     * List order matters: each find method returns the earliest match.
     */
    private List<HttpFilter> _filters;

    /**
     * Leaves the parent transaction null, so nothing built only through this constructor ever
     * touches a filter map.
     */
    private HttpFilterList() {
        _filters = new ArrayList<HttpFilter>();
    }

    /**
     * Every map update below is guarded by a null check on the parent, so changes to a list built
     * here never patch or reset a map.
     */
    public static HttpFilterList createParentlessList() {
        return new HttpFilterList();
    }

    public HttpFilterList(HttpTransaction parent_txn) {
        this();
        _parent_txn = parent_txn;
    }

    /**
     * Deep copy: each filter of old_list is cloned and added through addFilter, so the new
     * parent's map, if present, learns of each copy. A filter whose clone throws
     * CloneNotSupportedException is logged and left out, so the copy can be shorter than old_list.
     */
    public HttpFilterList(HttpTransaction parent_txn, HttpFilterList old_list) {
        this(parent_txn);
        int num_filters = old_list.size();
        for (int i = 0; i < num_filters; i++) {
            try {
                addFilter((HttpFilter)old_list.getFilter(i).clone());
            } catch (CloneNotSupportedException e) {
                Debug.log.out("HttpFilterList.HttpFilterList()", e);
            }
        }
    }

    /**
     * Shallow copy: the new ArrayList is separate, but it holds the same filter objects and the
     * same parent as source, so a filter changed through one list is changed in both.
     */
    public HttpFilterList(HttpFilterList source) {
        this._filters = new ArrayList<HttpFilter>(source._filters);
        this._parent_txn = source._parent_txn;
    }

    /**
     * With a map already present, only the new filter's target is added to it. If addTarget throws
     * InvalidFilterConfiguration, the whole map is reset. With no map present, nothing beyond the
     * list changes.
     */
    public void addFilter(HttpFilter filter) {
    if (_filters.add(filter))
    {
      if (_parent_txn != null)
      {
        try {
          FilterMap map = _parent_txn.peekFilterMap();
          if (map != null)
            map.addTarget(filter);
        }
        catch (InvalidFilterConfiguration ifc) {
          _parent_txn.resetFilterMap();
        }
      }
    }
  }

  /* implement ActorList.addActor() */
  public void addActor(HttpFilter filter)
  {
    addFilter(filter);
  }


  /**
   * Bulk add resets the parent's map instead of patching it; an empty collection changes nothing,
   * since addAll then returns false.
   */
  public void addFilters(Collection<HttpFilter> filters) {
    if (_filters.addAll(filters))
      dataUpdated();
    }

    /**
     * Appends the other list's filters in their order; the same filter objects then sit in both
     * lists.
     */
    public void addFilters(HttpFilterList filters) {
        addFilters(filters._filters);
    }

    /**
     * Shared by every bulk change: drops the parent's map once the list content has changed.
     */
    private void dataUpdated() {
        if (_parent_txn != null)
            _parent_txn.resetFilterMap();
    }

    /**
     * Removes the first element equal to filter. If the parent has a map and removeTarget returns
     * false, the map is reset. A filter not in the list leaves everything untouched.
     */
    public void removeFilter(HttpFilter filter) {
    if (_filters.remove(filter) && _parent_txn != null) {
      FilterMap map = _parent_txn.peekFilterMap();
      if (map != null && !map.removeTarget(filter))
        _parent_txn.resetFilterMap();
    }
    }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1, whereas getFilter
   * returns null for such an index.
   */
  public void removeFilter(int index) {
        HttpFilter removed = _filters.remove(index);
        if (removed != null && _parent_txn != null) {
            FilterMap map = _parent_txn.peekFilterMap();
            if (map != null && !map.removeTarget(removed))
                _parent_txn.resetFilterMap();
        }
    }
  
  /* implement ActorList.removeActor(int) */
  public void removeActor(int index)
  {
    removeFilter(index);
  }

    // implement ActorList.removeActor(HttpFilter)
    public void removeActor(HttpFilter filter) {
      removeFilter(filter);
    }

  public int size() {
        // A null backing list counts as empty.
        if (_filters==null) return 0;
        return _filters.size();
    }

    public boolean isEmpty() {
    return (_filters == null || _filters.isEmpty());
    }

    /**
     * Gives null rather than throwing, so getFilter(-1) and getFilter(size()) both return null.
     */
    public HttpFilter getFilter(int index) {
    if (index >= 0 && index < size())
          return _filters.get(index); 
        else
            return null;
    }
    
    public HttpFilter get(int index) {
        return getFilter(index);
  }

  /* returns UrlQueryParameterFilter matching the index specified */
    public UrlQueryParameterFilter findUrlQueryParameterFilter(int index) {
    // Linear scan in which the first UrlQueryParameterFilter with an equal parameter index wins,
    // and null means no match. The find methods below follow the same pattern with their own type
    // and key.
    for (int i = 0; i < _filters.size(); i++) {
      HttpFilter filter = _filters.get(i);
         if (filter instanceof UrlQueryParameterFilter) {
            UrlQueryParameterFilter query_filter = (UrlQueryParameterFilter)filter;
            if (query_filter.getParameterIndex() == index)
                 return query_filter;
            }
        }
      return null;
  }

    public UrlQueryParameterNameFilter findUrlQueryParameterNameFilter(int index) {
    for (int i = 0; i < _filters.size(); i++) {
      HttpFilter filter = _filters.get(i);
         if (filter instanceof UrlQueryParameterNameFilter) {
            UrlQueryParameterNameFilter field_filter = (UrlQueryParameterNameFilter)filter;
            if (field_filter.getParameterIndex() == index)
                 return field_filter;
        }
      }
      return null;
  }

    public UrlPathSegmentFilter findUrlPathSegmentFilter(int index) {
    for (int i = 0; i < _filters.size(); i++) {
      HttpFilter filter = _filters.get(i);
         if (filter instanceof UrlPathSegmentFilter) {
            UrlPathSegmentFilter query_filter = (UrlPathSegmentFilter)filter;
            if (query_filter.getPathSegment() == index)
                 return query_filter;
        }
      }
      return null;
  }  

  /* returns HeaderValueFilter matching the index specified */
    public HeaderValueFilter findHeaderValueFilter(int index) {
    for (int i = 0; i < _filters.size(); i++) {
      HttpFilter filter = _filters.get(i);
         if (filter instanceof HeaderValueFilter) {
            HeaderValueFilter header_filter = (HeaderValueFilter)filter;
            if (header_filter.getHeaderIndex() == index)
                 return header_filter;
        }
      }
      return null;
  }

    public HeaderValueConstantFilter findHeaderValueConstantFilter(HeaderID header_id) {
    for (int i = 0; i < _filters.size(); i++) {
      HttpFilter filter = _filters.get(i);
      if (filter instanceof HeaderValueConstantFilter) {
        HeaderValueConstantFilter header_filter = (HeaderValueConstantFilter)filter;
        // Matches by HeaderID equality rather than header position; header_id must be non-null,
        // since equals is called on it.
        if (header_id.equals(header_filter.getHeaderID()))
          return header_filter;
      }
    }
    return null;
  }
  
    /**
     * instanceof also matches subclasses such as the NTLM filters in this package, so the first of
     * any of them is returned.
     */
    public AuthorizationHeaderFilter findAuthorizationHeaderFilter() {
    for (int i = 0; i < _filters.size(); i++) {
      HttpFilter filter = _filters.get(i);
      if (filter instanceof AuthorizationHeaderFilter) {
        return (AuthorizationHeaderFilter)filter;
      }
    }
    return null;
  }
    
  /**
   * Finds the Dynatrace header filter
   */
    public AddDynatraceHeaderFilter findDynatraceHeaderFilter() {
        for (int i = 0; i < _filters.size(); i++) {
            HttpFilter filter = _filters.get(i);
            if (filter instanceof AddDynatraceHeaderFilter) {
                return (AddDynatraceHeaderFilter)filter;
            }
        }
        return null;
    }

    public FormFieldFilter findFormFieldFilter(int index)
  {
        for (int i = 0; i < _filters.size(); i++) {
            HttpFilter filter = _filters.get(i);
            if (filter instanceof FormFieldFilter) {
                FormFieldFilter field_filter = (FormFieldFilter)filter;
                if (field_filter.getFieldIndex() == index)
                     return field_filter;
            }
        }
        return null;
    }

    public FormFileUploadFilter findFormFieldFileUploadFilter(int index)
  {
        for (int i = 0; i < _filters.size(); i++) {
            HttpFilter filter = _filters.get(i);
            if (filter instanceof FormFileUploadFilter) {
                FormFileUploadFilter field_filter = (FormFileUploadFilter)filter;
                if (field_filter.getFieldIndex() == index)
                     return field_filter;
            }
        }
        return null;
    }

    public FormFileUploadNameFilter findFormFieldFileUploadNameFilter(int index)
  {
        for (int i = 0; i < _filters.size(); i++) {
            HttpFilter filter = _filters.get(i);
            if (filter instanceof FormFileUploadNameFilter) {
                FormFileUploadNameFilter field_filter = (FormFileUploadNameFilter)filter;
                if (field_filter.getFieldIndex() == index)
                     return field_filter;
            }
        }
        return null;
    }

    public FormFieldnameFilter findFormFieldnameFilter(int index)
  {
        for (int i = 0; i < _filters.size(); i++) {
            HttpFilter filter = _filters.get(i);
            if (filter instanceof FormFieldnameFilter) {
                FormFieldnameFilter field_filter = (FormFieldnameFilter)filter;
                if (field_filter.getFieldIndex() == index)
                     return field_filter;
            }
        }
        return null;
    }

    public FormFileUploadNameFilter findFormFileUploadNameFilter(int index)
  {
        for (int i = 0; i < _filters.size(); i++) {
            HttpFilter filter = _filters.get(i);
            if (filter instanceof FormFileUploadNameFilter) {
                FormFileUploadNameFilter nameFilter 
                    = (FormFileUploadNameFilter)filter;
                if (nameFilter.getFieldIndex() == index)
                    return nameFilter;
            }
        }
        return null;
    }
    
  /**
   * Finds all filters matching a certain segment of the message and range
   * @param txn transaction whose filters are searched
   * @param offset start offset in segment 
   * @param length length of range
   * @param segment segment to find filters in
   * @return Collection of all filters matching specs
   */
    public static Collection<HttpFilter> 
        findFiltersAffectingRange(HttpTransaction txn, int offset, int length, 
                                  int segment)
    {
        // The segment number is checked before any lookup is attempted.
        BaseFilter.validateMessageSegment(segment);
        
        FilterTarget targets[];
        try {
            // Fast path: the transaction's filter map already holds the targets for this segment.
            targets = txn.getFilterMap().getFilterTargets(segment);
        } 
        catch (InvalidFilterConfiguration ifc) { // fail over to slow lookup
            // Slow path when the map throws: every filter of the same segment is mapped directly
            // against the transaction's request, in list order, with no check of the targets
            // against each other.
            HttpFilterList filters = txn.getFilters();
            int sz = filters.size();
            ArrayList<FilterTarget> targetlist = new ArrayList<FilterTarget>(sz);
            for (int idx=0; idx<sz; ++idx) {
                HttpFilter filter = filters.getFilter(idx);
                if (filter.getMessageSegment() == segment) {
                    targetlist.add(filter.mapFilter(txn.getRequest()));
                }
            }
            targets = targetlist.toArray(new FilterTarget[targetlist.size()]);
        }
        
        // Built lazily, so a call with no overlap returns the shared empty list. Capacity is the
        // count of targets still unchecked: a first hit at idx 1 of 4 targets reserves 3 slots.
        Collection<HttpFilter> filters = null;
        if (targets != null) {
            for (int idx=0; idx<targets.length; ++idx) {
                FilterTarget target = targets[idx];
                // Null entries are skipped. Overlap between the target's offset and length and the
                // requested range is judged by Coordinates1D.doRangesOverlap.
                if (target != null && Coordinates1D.doRangesOverlap(target._offset, target._length, offset, length)) {
                    if (filters == null)
                        filters = new ArrayList<HttpFilter>(targets.length - idx);
                    filters.add(target._filter);
                }
            }
        }
        
        // The empty result is immutable, so callers must not add to it.
        if (filters == null)
            filters =  Collections.emptyList();
        return filters;
    }
    
  /* implement ActorList.set() */
    public synchronized void setActor(int index, HttpFilter filter) {
       /* do nothing if not changing list */
       if (_filters.set(index, filter) != filter) 
            dataUpdated();
    }

    /**
     * One line per filter, each ended by CRLF; an empty list gives the empty string.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<_filters.size(); ++i) {
            HttpFilter filter = getFilter(i);
            buffer.append(filter.toString());
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    public int removeAllFilters() 
  {
     // Returns how many filters were dropped. The map is reset only when that count is above zero,
     // so clearing an empty list leaves the map alone.
     int num_removed =  _filters.size();
     if (num_removed > 0) {
        _filters.clear();
        dataUpdated();
     }
     return num_removed;
   }
    
    /**
     * Removes a subset of filters from the filter list
     * @param remove collection of filters to remove
     */
    public void removeAll(Collection<HttpFilter> remove) {
        // Drops every element equal to any in remove, and resets the map only if something was
        // removed.
        if (_filters.removeAll(remove))
            dataUpdated();
    }

    public HttpTransaction getParent()
  {
        return _parent_txn;
  }

    /**
     * Null for parentless lists; each map update checks it first.
     */
    private HttpTransaction _parent_txn = null;

    static final long serialVersionUID = -3160341120082006267L;
}
