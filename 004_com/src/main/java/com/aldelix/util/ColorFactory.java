package com.aldelix.util;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * ColorFactory - a central location for all the colors that
 * we use on a page. Retrieve colors using getNextColor.
 */

public class ColorFactory
{

   /**
    * Get the next color from our colors array
    */
   public static Color getNextColor()
   {
      // The index is advanced and wrapped before the background check, so the recursive call moves
      // on. The palette colors are distinct and only one is avoided, so the recursion goes at most
      // one level.
      Color c = _arrColor[_iIndex++];

      if (_iIndex == _arrColor.length)
         _iIndex = 0;

      // Avoid the background color
      if ( c.equals(_colorBackground) )
         return getNextColor();

      return c;
   }

      /**
       * Get the color with the specified name
       */
      public static Color getColor(String strColorName)
      {
         // Names are matched exactly, including case. An unknown name gives null. The index is
         // shared with _arrColor, so both arrays must keep the same order and length.
         for (int i = 0; i < _arrColorNames.length; i++)
         if (strColorName.compareTo(_arrColorNames[i]) == 0)
            return _arrColor[i];

         return null;
      }

      /**
       * Given a Color, get its name
       */
      public static String getColorName(Color c)
      {
         for (int i = 0; i < _arrColor.length; i++)
            if (c.equals(_arrColor[i]))
               return _arrColorNames[i];

         return null;
      }

      /**
       * The internal arrays are returned, so writes into them change the palette itself.
       */
      public static Color[] getColors() { return _arrColor; }

      public static String[] getColorNames() { return _arrColorNames; }



   // All the colors that we may use
   private static Color[] _arrColor = {Color.red, Color.blue,
   Color.yellow, Color.white, Color.orange,
   Color.magenta, Color.green, Color.gray, Color.cyan, Color.black,
   Color.pink};

   // The names of all the colors --> we may want to display these names somewhere
   private static String[] _arrColorNames = {"Red", "Blue", "Yellow",
   "White", "Orange", "Magenta", "Green", "Gray", "Cyan", "Black",
   "Pink"};

   /**
    * Set the color that we should avoid. Usually, this is the
    * background color - we will never want one of our
    * colors to be the same as the background color.
    */
   public static void setBackgroundColor(Color c) { _colorBackground = c;}

   private static int _iIndex = 0;
   /**
    * SystemColor.menu is skipped only if it equals one of the palette colors.
    */
   private static Color _colorBackground = SystemColor.menu;

}
