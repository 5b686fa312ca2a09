/*
 * Gives a Chrome testcase access to its browser's downloads folder: locating it, finding the most
 * recently modified entry in it, and moving files. The constructor rejects any non-Chrome browser
 * instance, and every later call reads the folder afresh from the stored context.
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

public class BvuDownloadHelper
{

    public BvuDownloadHelper(SteppedTestcaseExecutionContext context)
        throws TestcaseFailure
    {
        if (!(context.getBrowserInstance() instanceof ChromeBrowserInstance))
        {
            throw new TestcaseFailure("The DownloadHelper is only supported on Chrome at this time :(");
        }
        _context = context;
    }

    public File getDownloadFolder()
    {
        return _context.getBrowserContext().getDownloadsFolder();
    }

    public String getDownloadFolderPath()
    {
        return getDownloadFolder().getAbsolutePath();
    }

    public String getLastDownloadedFilePath()
            throws TestcaseFailure
    {
        // listFiles returns null when the path is not a readable directory, which becomes a
        // testcase failure; an empty folder yields null instead.
        File[] files = getDownloadFolder().listFiles();
        if (files == null)
        {
            throw new TestcaseFailure("download folder is not a folder: " + getDownloadFolderPath());
        }
        else if (files.length == 0)
        {
            return null;
        }
        else if (files.length == 1)
        {
            return files[0].getAbsolutePath();
        }
        
        // sort the files by modification date descending
        List<File> sorted_list = new ArrayList<File>();
        Collections.addAll(sorted_list, files);
        // Newest first: negating compareTo puts larger lastModified times ahead, so with times 100
        // and 200 the 200 entry comes first; equal times keep listing order because the sort is
        // stable.
        Collections.sort(sorted_list, new Comparator<File>()
        {
            @Override
            public int compare(File o1, File o2)
            {
                return -1 * new Long(o1.lastModified()).compareTo(o2.lastModified());
            }
        });
        return sorted_list.get(0).getAbsolutePath();
    }

    public void moveFile(String source, String target)
            throws TestcaseFailure
    {
        try
        {
            FileUtilities.moveDataFile(new File(source), new File(target));
        }
        catch (Exception e)
        {
            // Any exception from the move, checked or not, is rethrown as a TestcaseFailure
            // carrying its class name and message.
            throw new TestcaseFailure("Unable to move file " + source+ " to " + target + 
                                      " due to " + e.getClass().getSimpleName() + ": " + e.getMessage()); 
        }
    }


    private SteppedTestcaseExecutionContext _context;
}
