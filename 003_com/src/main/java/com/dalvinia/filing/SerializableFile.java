/*
 * Moves one file or directory entry across an object stream. writeExternal emits, in order, a
 * version long, metadata for the source path, the destination path, the checksum class name, the
 * raw file bytes and the CRC32 value. readExternal consumes the same order and hands reconstitute
 * a stream limited to the announced length; reconstitute then creates, overwrites or deletes the
 * local entry. The checksum is verified after reconstitute, and any IOException triggers
 * reconstitutionFailed before being rethrown. Subclasses override these two hooks to consume the
 * bytes differently.
 */
package com.dalvinia.filing;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.FileUtilities;
import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.io.ObjectInputToStreamAdapter;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;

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
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class SerializableFile implements Externalizable {

  public SerializableFile() {
    super();
  }

  /**
   * Uses the same path as both source and destination.
   */
  public SerializableFile(final IFilePath path) {
    this(path, path);
  }

  public SerializableFile(final IFilePath source_file_path,
      final IFilePath destination_file_path) {
    super();

    // Both paths are required; only the no-argument constructor leaves them null, for readExternal
    // to fill in.
    if (source_file_path == null || destination_file_path == null) {
      throw new NullPointerException();
    }

    _source_file_path      = source_file_path;
    _destination_file_path = destination_file_path;
  }

  /**
   * Listener to call on each write call to signal state of file transfer.
   *
   * @param listener
   */
  public void setListener(final FileInputProgressListener listener) {
    _listener = listener;
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // serialVersionUID also serves as a wire-format marker that readExternal must match exactly.
    out.writeLong(serialVersionUID);

    // The metadata carries the length that both the copy loop and the receiver check against.
    final FileMetaInfo meta_info = new FileMetaInfo(_source_file_path);
    out.writeObject(meta_info);
    out.writeObject(_destination_file_path);

    final Checksum checksum = new CRC32();
    // The class name lets the receiver create the same checksum type by reflection.
    out.writeUTF(checksum.getClass().getName());

    final byte[] buff = new byte[TRANSFER_BUFFER_SIZE];
    long progress = 0;

    final File file = getFile();

    // A missing file or a directory sends no bytes; progress then stays 0, and the check below
    // passes only when the metadata length is also 0.
    if (file.exists() && !file.isDirectory()) {
      final InputStream raw_fis = new FileInputStream(file);
      final InputStream checked_fis = new CheckedInputStream(raw_fis, checksum);
      final InputStream fis = checked_fis;

      int read = 0;

      try {
        while ((read = fis.read(buff)) >= 0) {
          out.write(buff, 0, read);
          progress += read;

          if (_listener != null) {
            _listener.bytesRead(read, (int) progress, meta_info._length);
          }
        }
      }
      finally {
        fis.close(); // fis and checked_fis same object
      }
    }

    // Catches a file that changed size between building the metadata and reading it.
    if (progress != meta_info._length) {
      throw new StreamCorruptedException("Started file of length " + meta_info._length + " but read "
          + progress + " bytes of data");
    }

    // Written after the data so the receiver can read it once the length-limited stream is
    // exhausted.
    out.writeLong(checksum.getValue());
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException,
  ClassNotFoundException {
    final long val = in.readLong();

    if(val != serialVersionUID) {
      throw new InvalidObjectException("Unrecognized transfer version: " + val);
    }

    // Extract elements from stream
    final FileMetaInfo meta_info = (FileMetaInfo) in.readObject();
    // The paths swap roles on receipt: the sender's destination becomes this side's source, where
    // getFile and reconstitute work, and the path from the metadata becomes the destination.
    _source_file_path = (IFilePath) in.readObject();
    _destination_file_path = meta_info._path;

    final String cksum_name = in.readUTF();
    Checksum checksum = null;

    // An empty name, or a class that cannot be instantiated, leaves checksum null, and the
    // transfer then continues without verification.
    if (cksum_name.length() > 0) {
      try {
        checksum = (Checksum) Class.forName(cksum_name).newInstance();
      }
      catch (final Exception ex) {
        Debug.log.out("Unable to initialize checksum type: "+cksum_name, ex);
      }
    }

    // The layers are this adapter, the optional checksum, then a limit of meta_info._length bytes,
    // so reconstitute cannot read past the data into the trailing checksum long.
    InputStream is = new ObjectInputToStreamAdapter(in);

    if(checksum != null) {
      is = new CheckedInputStream(is, checksum);
    }

    is = new LimitedInputSubStream(is, meta_info._length);

    try {
      reconstitute(is, meta_info);

      is.close();

      // The checksum value is final only after reconstitute has consumed every data byte.
      if(checksum != null) {
        final long ck_val = in.readLong();
        if(ck_val != checksum.getValue()) {
          throw new StreamCorruptedException("Invalid File Checksum, expected " + Long.toHexString(ck_val)
              + " but instead was " + Long.toHexString(checksum.getValue()));
        }
      }
    }
    catch(final IOException ioe) {
      // The hook cleans up partial results; the original exception is still rethrown.
      reconstitutionFailed(ioe);
      throw ioe;
    }
  }

  private void securityCheckWriteFile() {
    // Writing is refused unless the path is a temporary one, this process is a remote playback
    // engine, or a ServerMonitorAgent instance exists.
    if (!(_source_file_path instanceof TempFilePath)
        && !LocalPlaybackEngine.instanceIsRemoteEngine()
        && ServerMonitorAgent.peekInstance() == null) {
      throw new SecurityException("Recieved request to write to file " + _source_file_path);
    }
  }

  protected void reconstitute(final InputStream is, final FileMetaInfo meta_info) throws IOException {
    securityCheckWriteFile();

    final File file = getFile();

    // There are three outcomes. When the metadata says no source entry existed, any local file or
    // directory is deleted. A directory entry is made to exist as a directory. Otherwise the bytes
    // are written to a file.
    if (!meta_info.fromExistantFile()) {
      if (file.exists()) {
        boolean remove = true;

        if(file.isDirectory()) {
          remove = FileUtilities.deleteDirectoryContents(file);
        }

        // The non-short-circuit & still attempts the delete when clearing the directory contents
        // failed, but it reports failure.
        if(!(remove & file.delete())) {
          throw new IOException("Unable to delete file " + file);
        }
      }
    }
    else {

      if(meta_info._is_directory) {
        // A plain file occupying the path is removed so the directory can be created.
        if(file.exists() && !file.isDirectory()) {
          if(!file.delete()) {
            throw new IOException("Unable to delete file " + file);
          }
        }

        if(!(file.exists() || file.mkdirs())) {
          throw new IOException("Unable to create directory " + file);
        }
      }
      else {
        File parent_dir;
        // The mkdirs result is ignored; if the parent is still missing, the FileOutputStream
        // constructor fails instead.
        if (!file.exists()) {
          parent_dir = file.getParentFile();
          if(parent_dir != null && !parent_dir.exists()) {
            parent_dir.mkdirs();
          }
        }

        final OutputStream fos = new FileOutputStream(file);

        final byte[] buff = new byte[TRANSFER_BUFFER_SIZE];
        int read = 0;

        try {
          while ((read = is.read(buff)) >= 0) {
            fos.write(buff, 0, read);
          }
        }
        finally {
          fos.close();
        }

        is.close();

        // A stream that ended early leaves the file shorter than announced, which is reported as
        // EOF.
        if (file.length() != meta_info._length) {
          throw new EOFException("Received " + file.length() + " of " + meta_info._length + " bytes");
        }

        // Copies the sender's modification time onto the received file.
        file.setLastModified(meta_info._last_modified);
      }
    }
  }

  protected void reconstitutionFailed(final IOException ioe) throws IOException {
    // Deletes whatever the path holds; a failed delete is not reported.
    getFile().delete(); // purge garbage
  }

  public File getFile() throws IOException {
    return _source_file_path.getFile();
  }

  /**
   * Only temporary paths are removed; the method returns true only when a file was actually
   * deleted.
   */
  public boolean cleanupTemporaryFiles() {
    boolean remove = _source_file_path instanceof TempFilePath;

    if (remove) {
      final TempFilePath tfp = (TempFilePath)_source_file_path;
      remove = tfp.removeFile();
    }

    return remove;
  }

  private IFilePath                        _source_file_path      = null;

  private IFilePath                        _destination_file_path = null;

  // not serialized
  private transient FileInputProgressListener _listener              = null;

  protected static final int                   TRANSFER_BUFFER_SIZE   = 8192;

  private static final long serialVersionUID = -8210637521763021316L;
}
