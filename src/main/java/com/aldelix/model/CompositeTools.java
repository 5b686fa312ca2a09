package com.aldelix.model;

import java.util.Enumeration;

/**
 * Utility class for performing various operations on the composite objects.
 *
 */
public class CompositeTools
{
	/**
	 * Returns the maximum count of child elements for any
	 * element in a composite tree down to the specified depth.
	 * @param comp   The element that will be inspected.
	 * @param depth  The depth below <code>comp</code> to inspect;
	 *               must not be negative.
	 * @param exact_depth <code>true</code> to only inspect elements at
	 *                exactly the specified depth; <code>false</code> to
	 *                inspect all elements at or above that depth.
	 * @return The maximum size of any inspected element.
	 */
	public static int getMaximumChildCount( iComposite comp, int depth, boolean exact_depth )
	{
		if ( depth < 0 )
			throw new IllegalArgumentException( "Invalid depth " + depth );

		int count = 0;
		
		if ( depth == 0 || !exact_depth )
			count = comp.getCompositeSize();
		
		if ( depth > 0 )
		{
			Enumeration<? extends iComposite> eles = comp.getChildren();
			if ( eles != null )
			{
				while ( eles.hasMoreElements() )
				{
					iComposite ele = eles.nextElement();
					int children = getMaximumChildCount(ele, depth-1, exact_depth);
					if ( children > count )
						count = children;
				}
			}
		}
		
		return count;
	}

	/**
	 * Returns the total number of elements at the specified depth below
	 * the given element.
	 * 
	 * @param comp The evaluated element.
	 * @param depth The depth from <code>comp</code> of the desired
	 *              children set. If depth is 0, returns 1 (the element
	 *              itself). Negative depths are rejected.
	 * @return The number of elements at the specified depth.
	 */
	public static int getChildCount( iComposite comp, int depth )
	{
		switch ( depth )
		{
		case 0:
			return 1;
		case 1:
			return comp.getCompositeSize();
		default:
			if ( depth < 0 )
				throw new IllegalArgumentException( Integer.toString(depth) );
			else
			{
				Enumeration<? extends iComposite> eles = comp.getChildren();
				int size = 0;
				
				if ( eles != null )
				{
					while ( eles.hasMoreElements() )
					{
						size += getChildCount( eles.nextElement(), depth - 1 );
					}
				}
				
				return size;
			}
		}
	}
}
