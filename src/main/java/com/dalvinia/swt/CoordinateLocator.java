package com.dalvinia.swt;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/*
 * Utility to fit editors and popups into the full screen area.
 */

public class CoordinateLocator {

	/**
	 * Created lazily on the first getInstance() call and shared after that.
	 */
	private static CoordinateLocator _instance = null;
	public static boolean _debug_progress = DebugProperties.getDebugState("CoordinateLocator.progress");

	/*
	 * Constructor: Make this class a singleton
	 */
	CoordinateLocator () {
	}
	
	public static CoordinateLocator getInstance () {
		
		if (_instance == null) _instance = new CoordinateLocator(); 
		return _instance;
	}
	
	/*
	 * Fit the requested size, and desired control location
	 * to the full screen display.  Return a new Point
	 * holding the display coordinates for the location
	 * of the new control.
	 */

	public Point fitToDisplay (Point size, Point location, Control control) {
		// Returns a top-left corner in display coordinates, with size as the width and height of
		// the control to be placed.
		int		x, y;
		
		// Get display boundaries
		Rectangle r = Display.getCurrent().getBounds();
		
		// Get new point of top left corner of new dialog
		Point pLoc = control.toDisplay(location);
		
		// Get absolute screen coord of bottom right corner
		int bottomRightX = pLoc.x + size.x;
		int bottomRightY = pLoc.y + size.y;
		
		// Determine new coordinates based on amount of overlap
		
		if (_debug_progress) {
			Debug.log.out("Coordinate Locator.fitToDisplay() - Starting x,y: Ending x,y " + pLoc.x + "," + pLoc.y + " : " + bottomRightX + "," + bottomRightY );
		} 
		
		// Caller has determined it cannot fit, then put dialog at upper left corner of screen.
		if (size.x > r.width) {
			x = 0;
		}
		// x begins inside main viewport
		else if (bottomRightX < r.width) {
			x = pLoc.x;
		}
		// window would extend past the right edge, shift it left by the overlap
		else if (bottomRightX > r.width) {
			x = pLoc.x - (bottomRightX - r.width);
		}
		else {
			x = pLoc.x;
		}
		
		// Caller has determined it cannot fit, then put dialog at upper left corner of screen.
		if (size.y > r.height) {
			y = 0;
		}
		else {
			// Puts the control above the location, so its bottom edge sits at pLoc.y. It is
			// clamped to 0 when that would go off the top.
			y = pLoc.y - size.y;
			if (y < 0) y = 0;
		}
		
		if (_debug_progress) Debug.log.out("CoordinateLocator.fitToDisplay(): x,y " + x + " " + y);
		return new Point (x,y);
	}
}
