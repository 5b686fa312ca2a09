/*
 * Reads a dated folder written by a backup run. The order file lists revision numbers one per
 * line, and each number names a file holding that revision's bytes. The restore code reads the
 * list first and then fetches each file by the name on the list.
 */
package com.peltanor.portal.common.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/******************************************************************************
The class represents a folder of backed-up revisions to be restored to the portal.

*******************************************************************************/

class RestoreFolder
{
	File _base;
    File _current_folder;
    private PrintWriter _revision_order_writer = null;
    private FileOutputStream _revision_order_stream = null;
	private static final String BACKUP_LIST_FILENAME = "backup_revision_order.txt";

    /**
     * Unlike the backup side, a missing folder is an error here rather than being created.
     */
    RestoreFolder(File base, String folder) throws FileNotFoundException
    {
    	_base = base;
        _current_folder = new File(_base, folder);
        if (!_current_folder.exists())
        {
            throw new RuntimeException("folder for backup files does not exist: " +
            	_current_folder.getName());
        }
    }

    public void close() throws IOException
    {
        if (_revision_order_writer != null)
        {
            _revision_order_writer.close();
            _revision_order_stream.close();
        }
    }

    public ArrayList<String> getRevisionList() throws IOException
    {
    	LineNumberReader reader;
		try {
			reader = new LineNumberReader(new FileReader(
					new File(_current_folder, BACKUP_LIST_FILENAME)));
		} catch (FileNotFoundException e) {
			// A missing order file means no revision was ever stored in this folder, and callers
			// treat null as nothing to restore.
			return null; // Nothing to restore.
		}
    	ArrayList<String> revision_list = new ArrayList<String>();
    	String line;
    	while ((line = reader.readLine()) != null)
    	{
    		if (line.length() > 0) // ignore blank lines
    			revision_list.add(line);
    	}
    	reader.close();
    	return revision_list;
    }

	public byte[] getRevision(String revision_filename) throws IOException
	{
		File f = new File(_current_folder, revision_filename);
		// The buffer is sized from the file length and filled with one read. A short read is only
		// reported, and the full-size array is still returned.
		byte [] bytes = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		int read_length = fis.read(bytes);
		fis.close();
		if (read_length != bytes.length)
			System.out.println("Only read " + read_length + " bytes from " +
				f.getName() + " but file size is " + bytes.length);
		return bytes;
	}
}
