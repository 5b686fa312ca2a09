/*
 * Compares error rows by the trimmed, lower-cased text the panel shows in one column, for sorting.
 * Direction 1 sorts descending and 0 sorts ascending; setDirection() toggles between them. Table
 * items are compared by their data objects, and the two arguments must be the same kind of item.
 */
package com.dalvinia.plugin.wpicore.errors;

import java.util.Comparator;

import org.eclipse.swt.widgets.TableItem;

public class LoadtestErrorComparator 
	implements Comparator
{
	private int column;
  
	private int direction;
  
	private LoadtestErrorsPanel _panel;

	private static final int DESCENDING = 1;
  
	/**
	 * Starts descending; the column listener flips this before its first sort.
	 */
	LoadtestErrorComparator(LoadtestErrorsPanel panel, int inColumn)    
	{
		_panel = panel;
		column = inColumn;
		direction = DESCENDING;
	}
  
	public void setDirection() 
	{
		// Toggles between 1 and 0 only when direction is already one of those values.
		direction = 1 - direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}
  
	public int compare(Object object1, Object object2) 
	{
		// Accepts two TableItems, two LoadtestErrorItems or two ReplayErrorItems; a mixed pair or
		// any other type throws IllegalArgumentException.
		if ((object1 instanceof TableItem && object2 instanceof TableItem) || (object1 instanceof LoadtestErrorItem && object2 instanceof LoadtestErrorItem) ||
				(object1 instanceof ReplayErrorItem && object2 instanceof ReplayErrorItem) )
		{
			Object data1 = null;
			Object data2 = null;

			if(object1 instanceof TableItem)
			{
				data1 = ((TableItem)object1).getData();
			}
			else
			{
				data1 = object1;
			}
			
			if (object2 instanceof TableItem) 
			{
				data2 = ((TableItem)object2).getData();
			}
			else
			{
				data2 = object2;
			}
      
			int compareResult = 0;
			// Only columns 0 to 2 are compared; for any other column every pair is equal, so
			// Arrays.sort, which is stable for objects, keeps the existing order.
			switch (column) 
			{
			case 0:
			case 1:
			case 2:
				compareResult = _panel.getText(data1, column).trim().toLowerCase().compareTo(
						_panel.getText(data2, column).trim().toLowerCase());
				break;
			}

			// Negates the result, so text "a" before "b" (a negative result) becomes positive and
			// "b" sorts first.
			if (direction == DESCENDING) 
			{
				compareResult = -compareResult;
			}
      
			return compareResult;
		}
	   // only two items of the same supported kind can be compared
		throw new IllegalArgumentException();
	}
  
	public int getDirection() 
	{
		return direction;
	}

   public void dispose()
   {
		_panel = null;
   }
}
