package com.dalvinia.plugin.wpicore;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * ColorCache is a cache of colors.
 */
public class ColorCache {

	/** Black **/
	public static Color BLACK;
	
	/** White **/
	public static Color WHITE;
	
	/** Red **/
	public static Color RED;
	
	/** Red background **/
	public static Color RED_BG;	
	
	/** Green **/
	public static Color GREEN;
	
	/** Green background **/
	public static Color GREEN_BG;	
	
	/** Blue **/
	public static Color BLUE;
	
	/** Yellow **/
	public static Color YELLOW;
	
	/** Yellow background **/
	public static Color YELLOW_BG;	
	
	/** Grey background **/
	public static Color GREY_BG;	
    
    /** Medium grey background **/
    public static Color MED_GREY_BG;  
	
	/** ID for Black **/
	public static final int ID_BLACK = 0;
	
	/** ID for White **/
	public static final int ID_WHITE = 1;
	
	/** ID for Red **/
	public static final int ID_RED = 2;
	
	/** ID for Green **/
	public static final int ID_GREEN = 3;
	
	/** ID for Blue **/
	public static final int ID_BLUE = 4;
	
	/** ID for Yellow **/
	public static final int ID_YELLOW = 5;
	
	/** ID for Red  background **/
	public static final int ID_RED_BG = 6;
	
	/** ID for Green  background **/
	public static final int ID_GREEN_BG = 7;
	
	/** ID for Yellow  background **/
	public static final int ID_YELLOW_BG = 8;
	
	/** ID for Grey  background **/
	public static final int ID_GREY_BG = 9;
	
	/** ID for Medium grey background **/
	public static final int ID_MED_GREY_BG = 10;
    
    /** Last color */
    private static final int LAST_COLOR = 10;
	
	/**
	 * Indexed by the ID_ constants. It is null until initialize runs, so getColor and cleanup must
	 * not be called before that.
	 */
	public static Color [] COLORS;
	
	/**
	 * Gets a Color.
	 * 
	 * @param cons One of the known Color constants
	 * @return the asked for color
	 */	
	public static Color getColor(int cons) {
		// cons must be an ID_ constant from 0 to LAST_COLOR; any other value throws
		// ArrayIndexOutOfBoundsException.
		return COLORS[cons];
	}
    
    public static void cleanup(){
        // Named fields such as BLACK refer to these same objects, so they are disposed too and
        // must not be used afterwards.
        for(int i = 0 ; i < COLORS.length;i++){
            COLORS[i].dispose();
        }
        
        
    }
	
	/**
	 * Initializes the cache.
	 * 
	 * @param display
	 */
	public static void initialize(Display display) {
		// LAST_COLOR is the highest ID, so the array needs LAST_COLOR + 1 slots: 11 for IDs 0 to
		// 10. A new color needs its own ID, a raised LAST_COLOR and a slot filled here, or cleanup
		// meets a null.
		COLORS = new Color[LAST_COLOR + 1];
		COLORS[ID_BLACK] = new Color(display, 0, 0, 0);
		BLACK = COLORS[ID_BLACK];
		COLORS[ID_WHITE] = new Color(display, 255, 255, 255);
		WHITE = COLORS[ID_WHITE];		
		COLORS[ID_RED] = new Color(display, 255, 0, 0);
		RED = COLORS[ID_RED];
		COLORS[ID_RED_BG] = new Color(display, 255, 240, 240);
		RED_BG = COLORS[ID_RED_BG];		
		COLORS[ID_GREEN] = new Color(display, 0, 255, 0);
		GREEN = COLORS[ID_GREEN];
		COLORS[ID_GREEN_BG] = new Color(display, 225, 255, 225);
		GREEN_BG = COLORS[ID_GREEN_BG];			
		COLORS[ID_BLUE] = new Color(display, 0, 0, 255);
		BLUE = COLORS[ID_BLUE];
		COLORS[ID_YELLOW] = new Color(display, 255, 255, 0);
		YELLOW = COLORS[ID_YELLOW];
		COLORS[ID_YELLOW_BG] = new Color(display, 255, 255, 225);
		YELLOW_BG = COLORS[ID_YELLOW_BG];	
		COLORS[ID_GREY_BG] = new Color(display, 240, 240, 240);
		GREY_BG = COLORS[ID_GREY_BG];
        COLORS[ID_MED_GREY_BG] = new Color(display, 150, 150, 150);
        MED_GREY_BG = COLORS[ID_MED_GREY_BG];
	}
}
