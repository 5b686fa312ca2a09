/*
 * Gives a script access to the Chrome download folder of a stepped testcase. The constructor
 * checks the browser type once, and the folder is fetched from the browser context on every call.
 * The newest entry is found by modification time. moveFile turns any failure of the underlying
 * move into a TestcaseFailure, so a script sees only one exception type.
 */
package com.dalvinia.javascript.wrappers;

import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BvuDownloadHelper {

    private SteppedTestcaseExecutionContext _context;

    public BvuDownloadHelper(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
        // Any browser that is not Chrome fails here, so every helper that exists is bound to a
        // Chrome context.
        if (!(context.getBrowserInstance() instanceof ChromeBrowserInstance))
        {
            throw new TestcaseFailure("The DownloadHelper is only supported on Chrome at this time :(");
        }
        _context = context;
    }

    public File getDownloadFolder() {
        return _context.getBrowserContext().getDownloadsFolder();
    }

    public String getDownloadFolderPath() {
        return getDownloadFolder().getAbsolutePath();
    }

    public String getLastDownloadedFilePath() throws TestcaseFailure {
        // listFiles returns null when the path is not a directory or cannot be read, and it lists
        // subdirectories as well as files.
        File[] downloads = getDownloadFolder().listFiles();
        if (downloads == null) {
            throw new TestcaseFailure("download folder is not a folder: " + getDownloadFolderPath());
        }
        if (downloads.length == 0) {
            return null;
        }

        if (downloads.length == 1) {
            return downloads[0].getAbsolutePath();
        }

        List<File> sorted_list = new ArrayList<File>();
        Collections.addAll(sorted_list,downloads);

        // Sorts newest first by negating the timestamp comparison: times 100, 300, 200 become 300,
        // 200, 100. Collections.sort is stable, so entries with equal timestamps keep their
        // listFiles order.
        Collections.sort(sorted_list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return -1 * new Long(o1.lastModified()).compareTo(o2.lastModified());
            }
        });
        return sorted_list.get(0).getAbsolutePath();
    }

    public void moveFile(String source, String target) throws TestcaseFailure {
        try {
            FileUtilities.moveDataFile(new File(source), new File(target));
        } catch (Exception e) {
            // The message carries the exception's simple class name and its text, because the
            // cause itself is not attached.
            throw new TestcaseFailure("Unable to move file " + source + " to " + target + " due to " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
