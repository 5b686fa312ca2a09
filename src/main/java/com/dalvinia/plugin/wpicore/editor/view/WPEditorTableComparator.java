/*
 * Orders rows of the editor's tree by one column, in a direction that a caller can toggle or set.
 * Each row is reduced to an object the label provider accepts, and its cell text is fetched from
 * the editor's label provider. That text is compared as lowercase strings, parsed sizes, parsed
 * durations or parsed status codes. Columns with no rule compare as equal, and descending order
 * negates the result.
 */
package com.dalvinia.plugin.wpicore.editor.view;

import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.Comparator;

import org.eclipse.swt.widgets.TreeItem;

/**
 * A custom sorting class for the editor
 * 
 * Sorts by column and direction
 *
 */

public class WPEditorTableComparator implements Comparator {
	
	public static final int		ASCENDING		= 0;
	public static final int		DESCENDING		= 1;
	private int					column;
	private int 				direction;
	private WPEditor   			_editor;
	
	/**
	 * WPEditorTableComparator
	 * 
	 * Constructor for the WPEditorTableComparator
	 * 
	 * @param editor  WPEditor calling this
	 * @param column  Column to use in the comparison
	 */
	
	WPEditorTableComparator(WPEditor editor, int column) {
		_editor = editor;
		this.column = column;
		// Size and duration columns start ascending, and all other columns start descending.
		if (column == 3 || column == 1) {
			// size and duration columns sort ascending by default
			direction = ASCENDING;			// 0
		} else {
			direction = DESCENDING; 		//1
		}
	}
	
	/**
	 * setDirection
	 * 
	 * Sets the direction for the sorting
	 */
	
	public void setDirection() {
		// Toggles between 0 and 1; for example ASCENDING (0) becomes 1 - 0 = 1, which is
		// DESCENDING.
		direction = 1 - direction;
	}
	
	/**
	 * setDirection
	 * 
	 * Sets the direction for the sorting to given parameter
	 * 
	 * @param direction
	 */
	
	public void setDirection(int direction) {
		// Any value other than DESCENDING leaves the results unflipped.
		this.direction = direction;
	}

	public int compare(Object item0, Object item1) {
		// Only TreeItems and WPEditorElements can be compared; anything else throws
		// IllegalArgumentException.
		if (!(item0 instanceof TreeItem || item0 instanceof WPEditorElement) 
		        || !(item1 instanceof TreeItem || item1 instanceof WPEditorElement)) {
			throw new IllegalArgumentException();
		}

		int rc;
		Object target0 = null;
		Object target1 = null;

		if(item0 instanceof TreeItem) {
		    target0 = ((TreeItem) item0).getData();
		} else {
		    WPEditorElement element = (WPEditorElement) item0;
		    // A TransactionElement is compared through its transaction, and any other element
		    // through its parent element.
		    if(element instanceof TransactionElement) {
		        target0 = element.getTransaction();
		    } else {
		        target0 = element.getParent();
		    }
		}
		if(item1 instanceof TreeItem) {
		    target1 = ((TreeItem) item1).getData();
		} else {
		    WPEditorElement element = (WPEditorElement) item1;
		    if(element instanceof TransactionElement) {
                target1 = element.getTransaction();
            } else {
                target1 = element.getParent();
            }
		}
	
		switch(column) {
            case 0:
            case 8:
				// Name and URL columns compare trimmed, lowercased text, so case and whitespace at
				// the edges are ignored.
				rc = _editor.getLabelProvider().getColumnText(target0,
						column).trim().toLowerCase().compareTo(
						_editor.getLabelProvider().getColumnText(
								target1, column).trim().toLowerCase());
				break;
			case 1:
			    // Sizes are requested unformatted so that the text parses as a plain long.
			    String sizeText0 = _editor.getLabelProvider().getColumnText(target0, column, false);
                String sizeText1 = _editor.getLabelProvider().getColumnText(target1, column, false);
                
                long value0 = Long.parseLong(sizeText0);
                long value1 = Long.parseLong(sizeText1);
                rc = value0 > value1 ? 1 : (value0 < value1 ? -1 : 0);
                break;
			case 3:
                // Duration text is reduced to digits before it is parsed, for example "1:02.50"
                // becomes "10250".
                String durationText0 = formatDuration(_editor.getLabelProvider().getColumnText(target0, column));
                String durationText1 = formatDuration(_editor.getLabelProvider().getColumnText(target1, column));
			    
			    long longValue0 = Long.parseLong(durationText0);
			    long longValue1 = Long.parseLong(durationText1);
			    
			    rc = longValue0 > longValue1 ? 1 : (longValue0 < longValue1 ? -1 : 0);
				break;

			case 7:
			    String statusString0 = _editor.getLabelProvider().getColumnText(target0, column);
                String statusString1 = _editor.getLabelProvider().getColumnText(target1, column);
                
                // Status codes compare numerically, so 404 sorts after 200.
                int intValue0 = Integer.parseInt(statusString0);
                int intValue1 = Integer.parseInt(statusString1);
                
                rc = intValue0 > intValue1 ? 1 : (intValue0 < intValue1 ? -1 : 0);
				break;
			default:
				rc = 0;
		}
		// If descending order, flip the direction
		if (direction == DESCENDING) {
			rc = -rc;
		}

		return rc;
	}

	public int getDirection() {
		return direction;
	}
	
	// Strips the ':' and '.' separators so the duration text can be parsed as a number
	private String formatDuration(String duration) {
	    String[] reformat, reformat2;
        String orig = "";
        String orig2 = "";
        String new_Str;
        
        // Joins the pieces split on ':' and then keeps the first two pieces split on '.':
        // "1:02.50" gives "102.50", then "102" and "50", and returns "10250".
        reformat = duration.split(":");
        for(int i=0; i < reformat.length; i++) {
            new_Str = reformat[i];
            orig2 += new_Str;
        }
        reformat2 = orig2.split("\\.");
        orig += reformat2[0];
        orig += reformat2[1];
        
        return orig;
	}
	
	public void dispose() {
		_editor = null;
	}
}
