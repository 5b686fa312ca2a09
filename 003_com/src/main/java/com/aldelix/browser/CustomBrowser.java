package com.aldelix.browser;

public class CustomBrowser extends Browser {
   
   public CustomBrowser(String name, String command) {
      super(name, null, command);
   }
   
   /**
    * <p>
    * Provides an instance that represents an auto-discovered browser.
    * </p>
    * @param name
    * @param command
    * @return the newly created instance.
    */
   public static Browser newAutodiscoveredBrowser(String name, String command) {
      // An auto-discovered browser uses the system proxy settings and keeps recording after its
      // process exits.
      CustomBrowser cb = new CustomBrowser(name, command);
      cb._autodiscovered = true;
      cb.setUseSystemSettings(true);
      cb.setContinueRecordingAfterProcessExit(true);
      return cb;
   }

   /**
    * <p>
    * @return the friendly name, which is the same as the name for this class.
    * @see com.aldelix.browser.Browser#getDescription()
    */
   public String getDescription() {
      return getName();
   }

   /**
    * <p>
    * @return true if this browser was auto-discovered.
    * @see com.aldelix.browser.Browser#isAutoDiscovered()
    */
   public boolean isAutoDiscovered() {
      return _autodiscovered;
   }
   private boolean _autodiscovered = false;

   /**
    * This browser's proxy settings, cache and cookies are not managed, so these do nothing.
    */
   public void saveProxySettings() {}
   public void clearCache() {}
   public void backupCookies(String name_) {}
   public void clearCookies() {}
   public void restoreCookies(String name_) {}
   
   private static final long serialVersionUID = -2558778899652369212L;
}
