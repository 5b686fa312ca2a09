package com.aldelix.browser;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.inet.InetCache;

import java.io.File;
import java.io.IOException;

public class IeLaunchSupport {

   protected IeLaunchSupport(InternetExplorer ie_) {
      // A null browser is rejected here rather than on first use.
      if (ie_ == null)
         throw new NullPointerException();
      _ie = ie_;
   }
   
   /**
    * <p>
    * invoke Windows routines to clear the browser cache.
    * </p>
    */
   protected void wipeInetCache() {
      try {
         // A failure is logged, not thrown; the stack trace is included only when
         // DEBUG_CACHE_CLEARING is set.
         InetCache.clearCache(null, 65537);
      } catch (CodedSystemException cse) {
         if (DEBUG_CACHE_CLEARING)
            Debug.log.out("InternetExplorer.clearCache() cache clearing incomplete", cse);
         else
            Debug.log.out("InternetExplorer.clearCache() cache clearing incomplete");
      }
   }
   
   /**
    * <p>
    * use Java delete method on File object to remove the cache directory contents
    * </p>
    */
   private void removeCacheFiles() {
      try {
         // Deletes the directory's contents, not the directory itself. A missing directory is
         // skipped, and any error is only logged.
         File cache_directory = new File(_ie.getCacheDirectoryName());
         if (cache_directory.exists())
            FileUtilities.deleteDirectoryContents(cache_directory);
      } catch (Exception e) {
         Debug.log.out("InternetExplorer.clearCache() - ", e);
      }
   }
   
   /**
    * <p>
    * Clears the cache, either through the WinInet cache routines or by
    * removing the cache directory contents.
    * </p>
    * @see #DEBUG_CACHE_CLEARING
    */
   public void clearCache() {
      if( SystemProperties.getInstance().willUseWinInetCacheExtensions()) {
         // WinInet services are initialised before the cache routines are called.
         WindowsServices.winInit();
         wipeInetCache();
      } else {
         removeCacheFiles();
      }
   }
      
   /**
    * <p>
    * Launches IE and accesses the given URL.
    * </p>
    * @param initial_page
    *           the initial page to load.
    * @param ctx_
    *           the launch context.
    * @return the launched process.
    * @exception IOException
    *               if an I/O error occurs
    * @see #createLaunchSupport(InternetExplorer)
    */
   public Process launch(String initial_page, BrowserLaunchContext ctx_) 
      throws IOException {
      return Browser.launchExternalProcess(_ie, initial_page, ctx_);
   }
   
   /**
    * <p>
    * Constructs an IeLaunchSupport instance for the specified browser.  On
    * Windows Vista, the Professional Monitor based implementation is used
    * if it can be loaded.
    * </p>
    * @param ie_
    * @return the instance for launching or modifying the launch
    * @see #launch(String, BrowserLaunchContext)
    * @see #clearCache()
    */
   public static IeLaunchSupport createLaunchSupport(InternetExplorer ie_) {
      // On Vista the Professional Monitor implementation is tried first. A native library that
      // cannot be linked falls back to this class; other errors propagate.
      if (SystemFactory.getInstance().getSystem() instanceof VistaSystem) {
         try {
            return new IePmLaunchSupport(ie_);
         } catch (UnsatisfiedLinkError ule) {
            Debug.log.out("IeLaunchSupport - unable to load Vista modules, using default behavior");
         }
      }
      // Default implementation is also used as a fallback in case we cannot
      // actually load or use Vista DLLs.
      return new IeLaunchSupport(ie_);
   }
   
   /** 
    * Illuminate flow of cache clearing operations.
    */
   public static boolean DEBUG_CACHE_CLEARING = DebugProperties.getDebugState("InternetExplorer.debug_cache_clearing");
   
   protected final InternetExplorer _ie;
}
