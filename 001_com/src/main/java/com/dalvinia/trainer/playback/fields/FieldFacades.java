package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>A container of static methods supporting field facades.</p>
 *
 */
public class FieldFacades
{
	/**
	 * Gets the root of all transitive getParent() calls starting from the given facade.
	 */
	public static FieldFacade getRoot(FieldFacade ff)
	{
		// Climbs until a facade has no parent. A facade that already has no parent is its own
		// root.
		while (ff.getParent() != null)
			ff = ff.getParent();
		return ff;
	}

	/**
	 * Makes a list of fields grouped by name.
	 * @param fields - a list of fields of any type - where strings can be extracted using lookupName(field)
	 * @return a map grouped in order of increasing name
	 */
	public static <F extends FieldFacade>
			SortedMap<String, Collection<F>> groupFieldsByName(Collection<? extends F> fields)
	{
		// TreeMap orders the keys by natural String order, which gives the increasing-name
		// ordering of the result.
		SortedMap<String, Collection<F>> organized = new TreeMap<String, Collection<F>>();
		for (F value : fields)
		{
			String valuename = FieldFacades.lookupName(value);
			// Fields without a derivable name are dropped rather than grouped, so the map never
			// gets a null key.
			if (valuename == null)
				continue;
			Collection<F> similar_values = organized.get(valuename);
			if (similar_values == null)
			{
				// A LinkedList per name keeps same-named fields in their input order.
				similar_values = new LinkedList<F>();
				organized.put(valuename, similar_values);
			}
			similar_values.add(value);
		}
		return organized;
	}

	/**
	 * Gets a searchable-text name from a tree leaf.
	 * @param value - a field for which a title should be assigned
	 * @return the field-data to use as the title, or null if the field has no obvious title in the context of its parents
	 */
	public static FieldFacade lookupNameField(FieldFacade value)
	{
		// A name exists only for a leaf displayed as NAME_OF_VALUE whose parent is a name-value
		// pair. The name is then that parent's name field.
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(value.getDisplayName()))
			return null;
		FieldFacade parent = value.getParent();
		if (!(parent instanceof NameValueFieldFacade))
			return null;
		return ((NameValueFieldFacade) parent).getName();
	}

	/**
	 * Gets a searchable-text name from a tree leaf.
	 * @param value - a field for which a title should be assigned
	 * @return a title, or null if the field has no obvious name in the context of its parents
	 */
	public static String lookupName(FieldFacade value)
	{
		FieldFacade namefield = lookupNameField(value);
		if (namefield == null)
			return null;
		return namefield.getStringValue();
	}

	/**
	 * Selects the first matching value from a list of NameValuePairs.
	 * @param fields - a collection of NameValueFieldFacade objects
	 * @param name - the name of the pair
	 * @return - the value of the pair, or null if no match exists
	 */
	public static FieldFacade selectFirstValueByName(Collection<? extends FieldFacade> fields, String name)
	{
		// Entries that are not name-value pairs are skipped. The match is exact and
		// case-sensitive, and the first pair in iteration order wins.
		for (FieldFacade ff : fields)
		{
			if (!(ff instanceof NameValueFieldFacade))
				continue;
			NameValueFieldFacade nvp = (NameValueFieldFacade) ff;
			if (name.equals(nvp.getName().getStringValue()))
				return nvp.getValue();
		}
		return null;
	}
	
	/**
	 * Finds the first field which is a name-value pair which has a name field exactly matching the specific name.
	 * @param field - the field to search recursively
	 * @param name - the name to search for
	 * @return null if the field has no such pair
	 */
	public static NameValueFieldFacade findFieldByName(FieldFacade field, String name)
	{
		// Pre-order depth-first search: a matching pair is returned before its own children are
		// searched.
		if (field instanceof NameValueFieldFacade)
		{
			NameValueFieldFacade nvp = (NameValueFieldFacade) field;
			if (name.equals(nvp.getName().getStringValue()))
				return nvp;
		}
		Collection<? extends FieldFacade> children = field.getChildren();
		if (children != null)
		{
			for (FieldFacade child : children)
			{
				NameValueFieldFacade target = findFieldByName(child, name);
				if (target != null)
					return target;
			}
		}
		return null;
	}

	/**
	 * Finds the all fields which are a name-value pair which has a name field exactly matching the specific name.
	 * @param field - the field to search recursively
	 * @param name - the name to search for
	 * @return empty if the field has no such pair
	 */
	public static Collection<NameValueFieldFacade> findFieldsByName(FieldFacade field, String name)
	{
		// A matching pair is returned on its own as an immutable singleton, so matches nested
		// beneath it are not collected.
		if (field instanceof NameValueFieldFacade)
		{
			NameValueFieldFacade nvp = (NameValueFieldFacade) field;
			if (name.equals(nvp.getName().getStringValue()))
				return Collections.singleton(nvp);
		}
		// No list is allocated until the first hit. A search with no matches returns the shared
		// immutable empty list.
		Collection<NameValueFieldFacade> results = null;
		Collection<? extends FieldFacade> children = field.getChildren();
		if (children != null)
		{
			for (FieldFacade child : children)
			{
				Collection<NameValueFieldFacade> found = findFieldsByName(child, name);
				if (found.isEmpty())
					continue;
				if (results == null)
					results = new ArrayList<NameValueFieldFacade>(found);
				else
					results.addAll(found);
			}
		}
		if (results == null)
			results = Collections.emptyList();
		return results;
	}
	
	/**
	 * Finds a request parent, if the given field is within a request.
	 * @param ff - the field to start with (e.g. a variable)
	 * @return a request field or null if the input field does not exist within an http request
	 */
	public static HttpRequestFieldFacade getRequest(FieldFacade ff)
	{
		// The search starts at ff itself, so a request facade returns itself.
		while (!(ff instanceof HttpRequestFieldFacade))
		{
			ff = ff.getParent();
			if (ff == null)
				return null;
		}
		return (HttpRequestFieldFacade) ff;
	}
	
	/**
	 * Determines if a field is reachable from the root facade.
	 * @param ff - a facade which may or may not be validly reachable from the root of the tree
	 * @return true when a facade with the same identity is visible from the root of the tree
	 */
	public static boolean isReachable(FieldFacade ff)
	{
		// A root is always reachable. Otherwise a sibling under the parent must carry the same
		// absolute identity, and the parent must itself be reachable. If no sibling matches, the
		// result is false.
		String ident = ff.getAbsoluteIdentity();
		FieldFacade parent = ff.getParent();
		if (parent == null)
			return true;
		boolean result = false;
		for (FieldFacade sibling : parent.getChildren())
			if (sibling.getAbsoluteIdentity().equals(ident))
				result = isReachable(parent);
		return result;
	}
}
