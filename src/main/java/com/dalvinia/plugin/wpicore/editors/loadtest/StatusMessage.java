package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

/**
 * Stores a status message to display in the {@link StatusPage}.
 */
class StatusMessage
{
   // - M E M B E R - D A T A ---------------------------------------------------------------------

   private final String _text;
   /**
    * May be null, in which case getImage returns null and no icon is shown.
    */
   private final String _imagename;
   private final boolean _iswarning;
   /**
    * This differs from !_iswarning only for the bypassable warnings, which are warnings that still
    * allow the test to start.
    */
   private final boolean _enable_test_start;
   private final String _help_file;


   // - C O N S T R U C T O R ---------------------------------------------------------------------

   private StatusMessage(String text, String imagename, boolean iswarning)
   {
      // Warnings disable the Start Test button and info messages enable it. No help file is
      // attached.
      this(text, imagename, iswarning, !iswarning, null);
   }


   private StatusMessage(String text, String imagename, boolean iswarning,
                         boolean enable_test_start, String help_file)
   {
      _text = text;
      _imagename = imagename;
      _iswarning = iswarning;
      _enable_test_start = enable_test_start;
      _help_file = help_file;
   }


   // - P U B L I C - M E T H O D S ---------------------------------------------------------------

   /**
    * Creates a warning message to display on the {@link StatusPage}. No warning image is displayed
    * and the Start Test button is disabled.
    *
    * @param text  The warning text.
    * @return      The created message.
    */
   public static StatusMessage createWarning(String text)
   {
      return new StatusMessage(text, null, true);
   }


   /**
    * Creates a warning message to display on the {@link StatusPage}. The specified icon is shown
    * and the Start Test button is disabled.
    *
    * @param text       The warning text.
    * @param imagename  The warning icon name.
    * @return           The created message.
    */
   public static StatusMessage createWarning(String text, String imagename)
   {
      return new StatusMessage(text, imagename, true);
   }


   /**
    * Creates a message to display on the {@link StatusPage}. The specified icon is shown and the
    * Start Test button is enabled. A link is provided to the specified help file.  This allows the
    * load test to be run manually.
    *
    * @param text       The warning text.
    * @param imagename  The warning icon name.
    * @param help_file  The name of the help file to link to.
    * @return           The created message.
    */
   public static StatusMessage createBypassableWarningWithHelp(String text, String imagename,
                                                               String help_file)
   {
      // This is a warning that still enables Start Test, so the user can run the load test
      // manually despite the warning.
      return new StatusMessage(text, imagename, true, true, help_file);
   }


   /**
    * Creates a message to display on the {@link StatusPage}. The specified icon is shown and the
    * Start Test button is enabled. This allows the load test to be run manually.
    *
    * @param text       The warning text.
    * @param imagename  The warning icon name.
    * @return           The created message.
    */
   public static StatusMessage createBypassableWarning(String text, String imagename)
   {
      return new StatusMessage(text, imagename, true, true, null);
   }


   /**
    * Creates an informative message to display on the {@link StatusPage}. The specified icon is
    * shown and the Start Test button is enabled.
    *
    * @param text       The informative message text.
    * @param imagename  The informative icon name.
    * @return           The created message.
    */
   public static StatusMessage createInfo(String text, String imagename)
   {
      return new StatusMessage(text, imagename, false);
   }


   /**
    * Gets the image associated with this status message.
    *
    * @return The image.
    */
   public Image getImage()
   {
      // A null name means the message has no icon, so the image cache is not consulted.
      if (_imagename == null)
      {
         return null;
      }

      // The cache looks the image up by name, so this message never holds an Image itself.
      return WPImageCache.getInstance().getImage(_imagename);
   }


   /**
    * Indicates whether or not this status message is a warning.
    *
    * @return <code>true</code> if this status message is a warning
    */
   public boolean isWarning()
   {
      return _iswarning;
   }


   /**
    * Indicates whether or not the Start Test button should be enabled.
    *
    * @return <code>true</code> if the Start Test button should be enabled
    */
   public boolean enableTestStartButton()
   {
      return _enable_test_start;
   }


   /**
    * Gets the text of this status message.
    *
    * @return The text.
    */
   public String getText()
   {
      return _text;
   }


   /**
    * Gets the name of the help file associated with this status message.
    *
    * @return The name of the help file associated with this status mesage.
    */
   public String getHelpFile()
   {
      // This is null for every message except those made by createBypassableWarningWithHelp.
      return _help_file;
   }

}
