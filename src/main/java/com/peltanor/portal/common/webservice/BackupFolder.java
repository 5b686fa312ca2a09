/*
 * Stores backed-up revisions as files named by revision number in a dated subfolder of a base
 * directory. Each stored number is also appended to an order file in that subfolder, so a restore
 * can replay revisions in sequence. The catalog methods scan existing subfolders first, so
 * revisionExists can tell a backup run what is already on disk. The order writer opens on the
 * first store, and close must be called to finish the order file.
 */
package com.peltanor.portal.common.webservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/******************************************************************************
The class represents a folder for storing revisions received from the portal.

*******************************************************************************/

class BackupFolder
{
	File _base;
    File _current_folder;
    Set<Long> _existing_revisions = new HashSet<Long>();
    private PrintWriter _revision_order_writer = null;
    private FileOutputStream _revision_order_stream = null;
	private static final String BACKUP_LIST_FILENAME = "backup_revision_order.txt";

    /**
     * The subfolder is created on first use and reused afterwards, so several runs on the same day
     * add to one folder and one order file.
     */
    BackupFolder(File base, String folder) throws FileNotFoundException
    {
    	_base = base;
        _current_folder = new File(_base, folder);
        if (!_current_folder.exists())
        {
            if (!_current_folder.mkdir())
                throw new RuntimeException("Unable to create folder for backup files: " +
                        _current_folder.getName());
        }
    }

    public void storeRevision(Long revision, byte[] content) throws IOException
    {
        File f = getFileForRevision(revision);
        if (f.exists())
        {
            System.out.println("unexpected duplicate revision found: " + revision);
            return;
        }

        // A partly written file is deleted on failure, so a retry of the same revision does not
        // hit the duplicate check above and skip it.
        FileOutputStream fos = new FileOutputStream(f);
        boolean written = false;
        try
        {
            fos.write(content);
            fos.close();
            written = true;
        }
        finally
        {
            if (!written)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    // the write has already failed; that exception is the one reported
                }
                f.delete();
            }
        }

        // The order file is opened in append mode on the first stored revision, which keeps
        // entries from earlier runs into this folder. A number is logged only after its file was
        // written completely.
        if (_revision_order_writer == null)
        {
        	File revision_order_file = new File(_current_folder, BACKUP_LIST_FILENAME);
            _revision_order_stream = new FileOutputStream(revision_order_file, true);
            _revision_order_writer = new PrintWriter(_revision_order_stream);
        }
        _revision_order_writer.println(Long.toString(revision));
    }

    private File getFileForRevision(Long revision)
    {
        String filename = Long.toString(revision);
        return new File(_current_folder, filename);
    }

    /**
     * Answers only from the set filled by catalogExistingRevisions, so that method must run first;
     * revisions stored during this run are not added to the set.
     */
    public boolean revisionExists(Long revision)
    {
        return _existing_revisions.contains(revision);
    }

    public void close() throws IOException
    {
        if (_revision_order_writer != null)
        {
            _revision_order_writer.close();
            _revision_order_stream.close();
        }
    }

    /**
     * Zero scans every entry of the base folder. Otherwise the cutoff time steps forward a day at
     * a time while it is before now, and each of those dates' folders is scanned if present. For a
     * cutoff of now minus 25 hours this visits the dates of now-25h and now-1h.
     */
    public void catalogExistingRevisions(long max_revisions_age)
    {
        if (max_revisions_age == 0) // include all folders
        {
            File [] folders = _base.listFiles();
            for (int i = 0; i < folders.length; i++)
                catalogRevisionsInFolder(folders[i]);
        }
        else
        {
            for (long time = max_revisions_age; time < System.currentTimeMillis(); time += BackupRestoreClient.ONE_DAY)
            {
                String folder_name = BackupRestoreClient.DATE_FORMATTER.format(new Date(time));
                File folder = new File(_base, folder_name);
                if (folder.exists())
                {
                    catalogRevisionsInFolder(folder);
                }
            }
        }
    }

    private void catalogRevisionsInFolder(File folder)
    {
        if (!folder.isDirectory())
            return;

        File [] files = folder.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            String filename = files[i].getName();
            try
            {
                // Only purely numeric file names count as revisions, so the order list file is
                // skipped through the parse failure.
                _existing_revisions.add(Long.parseLong(filename));
            }
            catch (NumberFormatException e)
            {
                // ignore non-numeric filename - it's not part of the backup
            }
        }
    }
}
