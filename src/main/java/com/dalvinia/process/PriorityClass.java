/*
 * A value object for a Windows priority class number, compared by that number alone. Only this
 * package can create new instances, so outside code uses the constants.
 */
package com.dalvinia.process;

public class PriorityClass
{
   PriorityClass(int win_class)
   {
      _windows_priority_class = win_class;
   }

   public boolean equals(Object o)
   {
      if (o == this)
	 return true;

      if (!(o instanceof PriorityClass))
	 return false;

      if (((PriorityClass)o)._windows_priority_class == _windows_priority_class)
	 return true;

      return false;
   }

   public int hashCode()
   {
      // Mixing in the class hash keeps the result consistent with equals, which depends only on
      // the number.
      return PriorityClass.class.hashCode() ^ _windows_priority_class;
   }

   final int _windows_priority_class;
   
   // Windows priority classes
   public static final PriorityClass ABOVE_NORMAL_PRIORITY_CLASS = new PriorityClass(0x00008000);
   public static final PriorityClass BELOW_NORMAL_PRIORITY_CLASS = new PriorityClass(0x00004000);
   public static final PriorityClass HIGH_PRIORITY_CLASS = new PriorityClass(0x00000080);
   public static final PriorityClass IDLE_PRIORITY_CLASS = new PriorityClass(0x00000040);
   public static final PriorityClass NORMAL_PRIORITY_CLASS = new PriorityClass(0x00000020);
   /**
    * The background-mode values are passed to the native setter in the same way as the real
    * priority classes.
    */
   public static final PriorityClass PROCESS_MODE_BACKGROUND_BEGIN = new PriorityClass(0x00100000);
   public static final PriorityClass PROCESS_MODE_BACKGROUND_END = new PriorityClass(0x00200000);
   public static final PriorityClass REALTIME_PRIORITY_CLASS = new PriorityClass(0x00000100);
}
