package com.dalvinia.filing;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.io.ObjectInputToStreamAdapter;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.util.FileUtilities;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

/**
 * SerializableFile is a file object that can be transmitted across RMI.
 */
public class SerializableFile implements Externalizable
  {
    /**
     * Allow deserialization functionality to be moved around between different
     * file types.
     */
    public interface FileRedirectionPolicy
      {
        /**
         * Attempt to redirect the incomming file to a replacement path.
         * @param path The path to redirect.
         * @param remote_info Information about the incoming file.
         * @return A <code>FilePath</code> object to redirect the incomming data
         * to, or <code>null</code> if no redirection is to be performed.
         * @throws IOException If an error occurred.
         */
        IFilePath redirectIncomingFile
          (
            IFilePath path,
            FileMetaInfo remote_info
          ) throws IOException;
      }

    /**
     * Create the serializable file object.
     */
    public SerializableFile()
      {}

    /**
     * Convenience constructor to initialize where the file will come from and
     * be written to. This constructor is only used when constructing a file
     * object to be transmit()-ed.
     * @param path Where the file is located on this computer
     */
    public SerializableFile
      (
        IFilePath path
      )
      {
        this(path, path);
      }

    /**
     * Create a serializable file object.
     * @param source The local file-path to read data from
     * @param destination Where the path should be written to for the remote
     * recipients. This will be ignored if writeExternal isn't called
     */
    public SerializableFile
      (
        IFilePath source,
        IFilePath destination
      )
      {
        if (source == null || destination == null)
          {throw new NullPointerException();}
        _local_file_path = source;
        _remote_file_path = destination;
      }


    /**
     * Set the obejct that will monitor the data-transfer as bytes are read into
     * the destination file.
     * @param listener A listener, or <i>NULL</i> to clear the current logger
     */
    public void setListener
      (
        FileInputProgressListener listener
      )
      {
        _listener = listener;
      }

    /**
     * Write the object as a contiguous data-stream of file-size and data bytes.
     * @throws IOException if the reading of the file cannot properly be read
     */
    @Override
    public void writeExternal
      (
        ObjectOutput out
      ) throws IOException
      {
        out.writeLong(serialVersionUID);
        FileMetaInfo info = FileMetaInfo.createWithoutChecksums(_local_file_path);
        out.writeObject(info);
        out.writeObject(_remote_file_path);

        // Initialize a checksum
        Checksum chksum = new CRC32();
        out.writeUTF(chksum.getClass().getName());
        byte [] buffer = new byte[TRANSFER_BUFFER_SIZE];
        long total_bytes_serialized = 0;

        // Write the data
        File f = getFile();
        if (f.exists() && !f.isDirectory())
          {
            CheckedInputStream in = new CheckedInputStream
                (new FileInputStream(f), chksum);

            try
              {
                int rd;
                while ((rd = in.read(buffer)) >= 0)
                  {
                    out.write(buffer, 0, rd);
                    total_bytes_serialized += rd;
                    if (_listener != null)
                      {_listener.bytesRead
                          (rd, (int)total_bytes_serialized, info._length);}
                  }
              }
            finally
              {in.close();}
          }

        if (total_bytes_serialized != info._length)
          {throw new StreamCorruptedException("Started file of length "
              + info._length + " but read " + total_bytes_serialized
              + " bytes of data");}

        // A checksum to make sure things do not wind up failing
        out.writeLong(chksum.getValue());
      }

    /**
     * "Reconstitute" the file of data and update the helper class so that
     * getFile() will now return the new file.
     * @see #reconstitute(InputStream, FileMetaInfo)
     */
    @Override
    public void readExternal
      (
        ObjectInput in
      ) throws IOException, ClassNotFoundException
      {
        long ver = in.readLong();
        if (ver != serialVersionUID)
          {throw new InvalidObjectException("Unrecognized transfer version: "
              + ver);}

        FileMetaInfo info = (FileMetaInfo)in.readObject();
        _local_file_path = (IFilePath)in.readObject();
        _remote_file_path = info._path;
        applyRedirectionPolicies(info);

        String checksum_class_name = in.readUTF();
        Checksum chksum = null;
        if (checksum_class_name.length() > 0)
        try
          {chksum = Class.forName(checksum_class_name, false,
              SerializableFile.class.getClassLoader())
              .asSubclass(Checksum.class).newInstance();}
          catch (Exception e)
              {Debug.log.out("Unable to initialize checksum type: "
                  + checksum_class_name, e);}
        InputStream recon_in = new ObjectInputToStreamAdapter(in);
        if (chksum != null)
          {recon_in = new CheckedInputStream(recon_in, chksum);}
        recon_in = new LimitedInputSubStream(recon_in, info._length);

        try
          {
            reconstitute(recon_in, info);
            recon_in.close();

            if (chksum != null)
              {
                long value = in.readLong();
                if (value != chksum.getValue())
                  {throw new StreamCorruptedException
                      ("Invalid File Checksum, expected "
                          + Long.toHexString(value)
                          + " but instead was " + Long.toHexString(chksum.getValue()));}
              }
          }
        catch (IOException e)
          {
            reconstitutionFailed(e);
            throw e;
          }
      }

    private void applyRedirectionPolicies
      (
        FileMetaInfo remote_info
      ) throws IOException
      {
        for (FileRedirectionPolicy policy : REDIRECTION_POLICIES)
          {
            IFilePath path = policy.redirectIncomingFile
              (_local_file_path, remote_info);
            if (path != null)
              {
                _local_file_path = path;
                break;
              }
          }
      }

    private void securityCheckWriteFile()
      {
        // Only temporary files may be written unless this is a remote engine or a server monitor agent
        if (!(_local_file_path instanceof TempFilePath) &&
              !LocalPlaybackEngine.instanceIsRemoteEngine() &&
              ServerMonitorAgent.peekInstance() == null)
          {throw new SecurityException("Recieved request to write to file " + _local_file_path);}
      }

    /**
     * Descendent objects may want to override this. Implementations must be
     * threadsafe as multiple callers may use this object
     * @param in The stream to write to this file
     * @param info Information about the file-type, modification-date, etc.
     * @throws IOException If the file cannot be written
     */
    protected void reconstitute
      (
        InputStream in,
        FileMetaInfo info
      ) throws IOException
      {
        securityCheckWriteFile();

        File f = getFile();
        if (!info.fromExistantFile())
          {
            if (f.exists())
              {
                boolean success = true;
                if (f.isDirectory())
                  {success = FileUtilities.deleteDirectoryContents(f);}
                success &= f.delete();
                if (!success)
                  {throw new IOException("Unable to delete file " + f);}
              }
            return;
          }



        if (info._is_directory)
          {
            if (f.exists() && !f.isDirectory() && !f.delete())
              {throw new IOException("Unable to delete file " + f);}
            if (!f.exists() && !f.mkdirs())
              {throw new IOException("Unable to create directory " + f);}
            return;
          }

        else if (!f.exists())
          {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists())
              {parent.mkdirs();}
          }

        OutputStream out = new FileOutputStream(f);
        byte [] buffer = new byte[TRANSFER_BUFFER_SIZE];
        try
          {
            int rd;
            while ((rd = in.read(buffer)) >= 0)
              {out.write(buffer, 0, rd);}
          }
        finally
          {out.close();}

        in.close();
        if (f.length() != info._length)
          // note that we just read this many bytes since we have a limitstream!
          {throw new EOFException("Received " + f.length() + " of "
              + info._length + " bytes");}
        f.setLastModified(info._last_modified);
      }

    /** Clean up after a read() failure */
    protected void reconstitutionFailed
      (
        IOException e
      ) throws IOException
      {getFile().delete();}

    /**
     * Return the file used for this read(). If this object is being served from
     * a TempFilePath, make sure to call {@link #cleanupTemporaryFiles()} when
     * the file is no longer needed.
     * @return A <code>File</code> object of the file to write to, or the most
     * recently received object
     * @throws IOException If an error occurred
     */
    public File getFile() throws IOException
      {return _local_file_path.getFile();}

    /**
     * If this object was served from a TempFilePath, call this function to
     * cleanup all temporary files.
     * @return <code>true</code> if the temporary file is removed, or
     * <code>false</code> if there was no temporary file, or one exists and
     * could not be deleted
     */
    public boolean cleanupTemporaryFiles()
      {
        boolean result = _local_file_path instanceof TempFilePath;
        if (result)
          {result = ((TempFilePath)_local_file_path).removeFile();}
        return result;
      }

    /**
     * Add a new file redirection policy. This policy will be checked whenever a
     * call to readExternal() is made. Policies are kept in a CopyOnWriteList
     * so there is no chance of race-conditions occurring. The order of the
     * policy is the same as calling this function.
     * @param policy A non-<i>NULL</i> policy object
     */
    public static void addRedirectionPolicy
      (
        FileRedirectionPolicy policy
      )
      {
        if (policy == null)
          {throw new NullPointerException("policy");}
        REDIRECTION_POLICIES.add(policy);
      }

    /** Local file to read data from or write received data to */
    private IFilePath _local_file_path = null;
    /** Where to write the remote file object, if writeExteral() is called */
    private IFilePath _remote_file_path = null;
    private transient FileInputProgressListener _listener = null;
    private static final List<FileRedirectionPolicy>
      REDIRECTION_POLICIES = new CopyOnWriteArrayList<FileRedirectionPolicy>();
    /** Size of the read buffer */
    protected static final int TRANSFER_BUFFER_SIZE = 8192;
    private static final long serialVersionUID = -8210637521763021316L;


  }
