/*
 * Holds one Serializable object and ships it through the inherited file transfer by first writing
 * it to a temporary file. The file holds one raw header byte of flags followed by the object's
 * Java serialization, which is deflated when the compress flag is set. writeExternal triggers that
 * preparation lazily, and _prepared records whether the file still matches the current object;
 * replacing the object or cleaning up discards the file. On the receiving side reconstitute
 * replaces the file-writing step: it reads the header and deserializes the object straight from
 * the incoming stream, so no file is written there.
 */
package com.dalvinia.filing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.NumberFormat;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PreparedObjectSerializer<E extends Serializable> extends SerializableFile {

  /**
   * Needed by Externalizable so the receiving side can create an instance; readExternal fills in
   * the paths and reconstitute sets the object.
   */
  public PreparedObjectSerializer() {
    super();
  }

  public PreparedObjectSerializer(final E obj) throws IOException {
    // The temporary file is not created here; TempFilePath makes it on the first getFile call
    // during preparation.
    super(new TempFilePath("wplt_obj"));
    _object = obj;
  }

  public E getObject() {
    return _object;
  }

  public void setObject(final E obj) {
    // Compared by identity, so passing the same instance again keeps an already prepared file.
    if (_object != obj) {
      cleanupTemporaryFiles(); // prepared file no longer matches the object
    }

    _object = obj;

    if (_debug_prepare) {
      Class<?> c = null;
      if (_object != null) {
        c = _object.getClass();
      }
      Debug.log.out("PreparedObjectSerializer.setObject() - initialized object type "+c);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    cleanupTemporaryFiles();
    super.finalize();
  }

  /**
   * Overridable hooks let subclasses supply customized object streams; both ends must use matching
   * ones.
   */
  protected ObjectOutputStream getObjectSerializer(final OutputStream os)
  throws IOException {
    return new ObjectOutputStream(os);
  }

  protected ObjectInputStream getObjectDeserializer(final InputStream is)
  throws IOException {
    return new ObjectInputStream(is);
  }

  public void verifyPrepared() throws IOException {
    if (!_prepared) {
      prepareForTransmission();
    }
  }

  public void prepareForTransmission() throws IOException {
    final File file = getFile();
    final FileOutputStream fos = new FileOutputStream(file);

    try {
      OutputStream os = fos;
      int flags = 0;

      if (_compress) {
        flags |= COMPRESS_DEFLATE;
        os = new DeflaterOutputStream(os); // default def buffer size of 512
      }

      // The flag byte goes directly to fos ahead of any deflated output, so it stays uncompressed;
      // with compression on it is 1, and reconstitute reads it with a plain read before choosing
      // whether to inflate.
      fos.write(flags); // write flags to file

      final ObjectOutputStream oos = getObjectSerializer(new BufferedOutputStream(os, TRANSFER_BUFFER_SIZE));

      oos.writeObject(_object);

      // Closing flushes the buffer, finishes the deflate stream and closes the file; the file
      // length is only final after this.
      oos.close();
    }
    catch(final IOException ioe) {
      // On failure the partial file is removed and the error rethrown, so a later verifyPrepared
      // starts again from scratch.
      _prepared = false;
      fos.close();
      file.delete();

      throw ioe;
    }

    _prepared = true;

    if(_debug_prepare) {
      Debug.log.out("PreparedObjectSerializer.prepareForTransmission() - prepared a " + _object.getClass().getSimpleName() +
      " with length "+NumberFormat.getIntegerInstance().format(file.length())+" to file " + file);
    }
  }

  @Override
  public boolean cleanupTemporaryFiles() {
    // Returns false without touching the file when nothing is prepared; _prepared is reset only if
    // the temp file was actually deleted.
    boolean remove = _prepared;

    if(remove) {
      remove = super.cleanupTemporaryFiles();

      if(remove) {
        _prepared = false;
      }
    }

    return remove;
  }


  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // Makes sure the file exists and matches _object before the superclass streams its bytes.
    verifyPrepared();
    super.writeExternal(out);
  }

  @Override
  protected void reconstitute(InputStream is, final FileMetaInfo meta_info) throws IOException {
    try {
      // readExternal limits this stream to the announced file length; a negative read means the
      // data ended before the header byte.
      final int flags = is.read();

      if(flags < 0) {
        throw new EOFException("Missing header");
      }
      if ((flags & COMPRESS_DEFLATE) == COMPRESS_DEFLATE) {
        is = new InflaterInputStream(is);
      }
      final ObjectInputStream ois = getObjectDeserializer(is);
      // setObject only cleans up when prepared, which a freshly received instance is not.
      setObject((E)ois.readObject());
      ois.close();
    }
    catch (final ClassNotFoundException cnfe) {
      // Turning ClassNotFoundException into an IOException lets the handler in readExternal call
      // reconstitutionFailed.
      final StreamCorruptedException ioe = new StreamCorruptedException("Unrecognized class");
      ioe.initCause(cnfe);
      throw ioe;
    }
  }

  @Override
  protected void reconstitutionFailed(final IOException ioe) throws IOException {
    // Nothing was written to disk on this side, so clearing the object takes the place of the
    // superclass's file deletion.
    setObject(null);
  }


  protected transient E     _object;
  /**
   * Private and never changed in this class, so every prepared file is deflated.
   */
  private transient boolean _compress = true;
  private transient boolean _prepared = false;

  protected static int COMPRESS_DEFLATE = 1;

  private static final long serialVersionUID = -5542628668041640923L;

  /**
   * Read once at class load; it controls the log lines in setObject and prepareForTransmission.
   */
  public static boolean _debug_prepare =
    DebugProperties.getDebugState("PreparedObjectSerializer.prepare");

}
