/*
 * Supplies per-browser resource setup and cleanup hooks: create returns a ChromeResourceManager
 * for Chrome specifications and this no-op base class for every other type, and subclasses
 * override the hooks and can reuse removeFolder to delete folders.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

public class BrowserResourceManager {

    public static BrowserResourceManager create(BrowserSpecification spec, BrowserContext context) {
        if (spec.getType().equals(BrowserType.Chrome)) {
            return new ChromeResourceManager(context);
        } else {
            return new BrowserResourceManager();
        }

    }

    public void initializeVUResources() throws IOException {

    }

    public void cleanupTestcaseResources() {

    }
    
    public void cleanupVUResources() {
        
    }

    /**
     * Does nothing for a null or missing folder; a failed deletion is only logged, and the elapsed
     * time is logged only when the metrics debug flag is on.
     */
    protected void removeFolder(File folder) {
        if (folder != null && folder.exists()) {
            long start = System.currentTimeMillis();
            boolean deleted = FileUtilities.deleteDirectoryAndContents(folder);
            if (!deleted) {
                Debug.log.out("ChromeResourceManager.cleanupVUResources() - Unable to remove user profile folder");
            } else {
                if (_debug_metrics) {
                    Debug.log.out("ChromeResourceManager.cleanupVUResources() - deleted profile folder (" + folder.getName() + ") in " + DateUtil.toElapsedTimeString(System.currentTimeMillis() - start, 2));
                }
            }
        }
    }

    protected static boolean _debug_metrics = DebugProperties.getDebugState("ChromeResourceManager.metrics");

}
