package com.dalvinia.net.http.proxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/** Ignore List
 * 
 * 	Implements a logical union of ignore calculators.  The list will begin at the
 * 	last calculator added and proceed backwards until one returns true on ignore() test.
 * 
 * 
 *
 */
public class ProxyIgnoreList
implements iProxyIgnoreCalculator, Serializable
{

	/* (non-Javadoc)
	 * @see iProxyIgnoreCalculator#ignore(java.lang.String)
	 */
	public boolean ignore(String host)
	{
		// Filters are checked from last added to first, and the first true wins. An empty list
		// ignores nothing.
		for(int rslt = _filters.size() - 1; rslt >= 0; --rslt)
			if (_filters.get(rslt).ignore(host))
				return true;
		
		return false;
	}

	/** Add an ignore calculator to this list
	 * @param calc          new ignore calculator
	 */
	public void addFilter(iProxyIgnoreCalculator calc)
	{
		_filters.add(calc);
	}

	/** Include the calculator specified (or its filter components) in this ignore list.
	 * <p>
	 * If the calculator provided is a proxy ignore list, then its filter set will be included
	 * in this calculator.  Otherwise, the calculator will be added as a new filter.
	 * <p>
	 * Null filters are ignored (becomes a no-op).
	 * 
	 * @param to_include          null, specific instance or list of calculators
	 */
	public void include(iProxyIgnoreCalculator to_include)
	{
		if (to_include == null)
			return;
	
		// The other list's filters are copied now; later changes to that list are not seen here.
		if (to_include instanceof ProxyIgnoreList)
			_filters.addAll(((ProxyIgnoreList) to_include)._filters);
		else
			addFilter(to_include);
	}
	
	/** Filter the specified calculator with the ignore calculator(s) entered
	 * on this filter.
	 * <p>
	 * If no ignore calculators have been added, the calculator provided will
	 * be returned, otherwise, an IgnoredFilterAdapter adapter will be returned
	 * to service the requests.
	 * <p>
	 * This implementation is a convenience for providing a method that automatically 
	 * chooses to reduce the number of objects.
	 * 
	 * @param calc
	 * 
	 * @return calculator
	 */
	public iProxyAddressFactory filter(final iProxyAddressFactory calc)
	{
		if (_filters.isEmpty())
			return calc;
	
		iProxyIgnoreCalculator ignore_calc = this;
		// A single filter is used directly, saving the list walk on each lookup.
		if (_filters.size() == 1)
			ignore_calc = _filters.get(0);
		// With two or more filters the adapter holds this list itself, so later addFilter calls
		// affect it; with one filter they do not.
		return new IgnoredFilterAdapter(ignore_calc, calc);
	}

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        
        if (! (obj instanceof ProxyIgnoreList))
            return false;
        
        ProxyIgnoreList mate = (ProxyIgnoreList) obj;
        
        if (_filters.size() != mate._filters.size())
            return false;
        
        // Same order is the quick path; otherwise the lists are compared as the same members in
        // any order.
        if (_filters.equals(mate._filters))
            return true;

        //
        //  check the multisets
        for(iProxyIgnoreCalculator filter : _filters)
            if (Collections.frequency(_filters, filter) != Collections.frequency(mate._filters, filter))
                return false;
        
        return true;
    }
    
    public int hashCode()
    {
        int result = getClass().hashCode();
        
        // XOR is order-independent, matching the order-insensitive equals.
        for(iProxyIgnoreCalculator filter : _filters)
            result ^= filter.hashCode();
        
        return result;
    }

	private final ArrayList<iProxyIgnoreCalculator> _filters = new ArrayList<iProxyIgnoreCalculator>(3);
	static final long serialVersionUID = -757860965133818495L;
}
