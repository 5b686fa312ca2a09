/*
 * Gives each virtual user a resource manager and hooks for per-VU setup, per-testcase cleanup and
 * per-VU teardown. The base class does nothing in any hook, so browsers without special needs get
 * a no-op manager, and subclasses inherit the folder-removal helper.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

public class BrowserResourceManager
{  
    /**
     * Only a Chrome specification gets a ChromeResourceManager tied to the given context; every
     * other browser type gets the no-op base manager.
     */
    public static BrowserResourceManager create(BrowserSpecification browser_specification, BrowserContext browser_context)
    {
        if (browser_specification.getType().equals(BrowserType.Chrome))
        {
            return new ChromeResourceManager(browser_context);
        }
        return new BrowserResourceManager();
    }
    
    public void initializeVUResources() throws IOException
    { }
    
    public void cleanupTestcaseResources()
    { }
    
    public void cleanupVUResources()
    { }
    
    /**
     * A null or absent folder is a no-op. A failed delete is logged, and the elapsed time is
     * logged only when the metrics debug flag is set.
     */
    protected void removeFolder(File folder)
    {
        if (folder != null && folder.exists())
        {
            long start = System.currentTimeMillis();
            boolean removed_file = FileUtilities.deleteDirectoryAndContents(folder);
            if (!removed_file)
            {
                Debug.log.out("ChromeResourceManager.cleanupVUResources() - Unable to remove user profile folder");
            }
            else if (_debug_metrics)
            {
                Debug.log.out("ChromeResourceManager.cleanupVUResources() - deleted profile folder (" + 
                        folder.getName() + ") in " + 
                        DateUtil.toElapsedTimeString(System.currentTimeMillis() - start, 2));
            }
        }
    }

    protected static boolean _debug_metrics = DebugProperties.getDebugState("ChromeResourceManager.metrics");
}
