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

/**
 * Utility class that offers functionality to support multiple-readers of a
 * persisted object.
 */
public class PreparedObjectSerializer<E extends Serializable>
    extends SerializableFile
  {
    /**
     * Construct an incomming serializer object. This is used for reading the
     * asset information that will eventually be write()-ed to a local
     * destination.
     */
    public PreparedObjectSerializer()
      {}

    /**
     * Construct an object-serializer to prepare an outgoing object for transfer
     * to another engine.
     * @param obj The object that is about to be sent to another engine
     */
    public PreparedObjectSerializer
      (
        E obj
      )
      {
        super(new TempFilePath("wplt_obj"));
        _object = obj;
      }

    /**
     * Return the object that has been read or set for transmission
     * @return The object, <i>NULL</i> if this serializer hasn't been used or
     * an error occurred
     */
    public E getObject()
      {return _object;}

    /**
     * Set the particular object. If this serialzer is being re-used for a
     * different object in order to transmit it, a call to
     * {@link #cleanupTemporaryFiles()} will be automatically made on the
     * previous object.
     * @param obj The object that is to be sent to another engine
     */
    public void setObject
      (
        E obj
      )
      {
        if (_object != obj)
          {cleanupTemporaryFiles();}
        _object = obj;
        if (_debug_prepare)
          {
            Class<?> type = null;
            if (_object != null)
              {type = _object.getClass();}
            Debug.log.out("PreparedObjectSerializer.setObject() - initialized object type " + type);
          }
      }

    /** Override to automatically free disk space, if possible */
    @Override
    protected void finalize() throws Throwable
      {
        cleanupTemporaryFiles();
        super.finalize();
      }

    /**
     * Return a serializer to write the object. This is useful because the
     * destination can then wrap the underlying stream according to policy,
     * e.g. with a compression stream.
     * @param destination The stream where the object will be written
     * @return An Object-serializer, e.g. <code>new
     * ObjectOutputStreamWithClassLoader(destination)</code>
     * @throws IOException If an IO error occurs while initializing the stream
     */
    protected ObjectOutputStream getObjectSerializer
      (
        OutputStream destination
      ) throws IOException
      {return new ObjectOutputStream(destination);}

    /**
     * Return the deserializer for the a serialized object stream.
     * @param source The stream where the object will be read
     * @return An Object-deserializer, e.g. <code>new
     * ObjectInputStreamWithLoader(source)</code>
     * @throws IOException If an IO error occurs while initializing the stream
     */
    protected ObjectInputStream getObjectDeserializer
      (
        InputStream source
      ) throws IOException
      {return new ObjectInputStream(source);}

    /**
     * Verify that this object has been prepared and, if not, do so now.
     * @throws IOException if an error occurs creating the temporary file
     * @see #prepareForTransmission()
     */
    public void verifyPrepared() throws IOException
      {
        if (!_prepared)
          {prepareForTransmission();}
      }

    /**
     * Serialize the object into the temporary file so that it can be sent by
     * {@link #writeExternal(ObjectOutput)}.
     * @throws IOException If an error occured serializing the data, in which
     * case the object is not marked as prepared
     */
    public void prepareForTransmission() throws IOException
      {
        File file = getFile();
        OutputStream out = new FileOutputStream(file);

        try
          {
            OutputStream str_out = out;
            int header = 0;
            if (_compress)
              {
                header |= COMPRESS_DEFLATE;
                str_out = new DeflaterOutputStream(str_out);
              }
            out.write(header);
            str_out = new BufferedOutputStream(str_out, TRANSFER_BUFFER_SIZE);
            ObjectOutputStream obj_out = getObjectSerializer(str_out);
            obj_out.writeObject(_object);
            obj_out.close();
          }
        catch (IOException e)
          {
            _prepared = false;
            out.close();
            file.delete();
            throw e;
          }

        _prepared = true;
        if (_debug_prepare)
          {
            Debug.log.out("PreparedObjectSerializer.prepareForTransmission()"
                + " - prepared a " + _object.getClass().getSimpleName()
                + " with length " + NumberFormat.getIntegerInstance().format(file.length())
                + " to file " + file);
          }
      }

    /**
     * If the object has been prepared for transmission, then clean up any
     * temporary files so that the prepared data no longer exists.
     * @return <code>true</code> if the temporary file was cleaned up, or
     * <code>false</code> if any file does exist still
     */
    @Override
    public boolean cleanupTemporaryFiles()
      {
        boolean result = _prepared;
        if (result)
          {
            result = super.cleanupTemporaryFiles();
            if (result)
              {_prepared = false;}
          }
        return result;
      }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      verifyPrepared();
      super.writeExternal(out);
    }

    /**
     * Opens the serialized object in order to reconstitute it.
     */
    @Override
    protected void reconstitute
      (
        InputStream is,
        FileMetaInfo info // completely unused and unchecked!
      ) throws IOException
      {
        try
          {
            // The first byte is a header bitmap
            int header = is.read();
            if (header < 0)
              {throw new EOFException("Missing header");}

            if ((header & COMPRESS_DEFLATE) == COMPRESS_DEFLATE)
              {is = new InflaterInputStream(is);}

            ObjectInputStream obj_in = getObjectDeserializer(is);
            setObject((E)obj_in.readObject());
            obj_in.close();
          }
        catch (ClassNotFoundException cnfe)
          {
            IOException e = new StreamCorruptedException
                ("Unrecognized class");
            e.initCause(cnfe);
            throw e;
          }
      }

    /** Reset the state so that temporary files are always considered clean. */
    @Override
    protected void reconstitutionFailed
      (
        IOException e
      ) throws IOException
      {setObject((E)null);}


    protected transient E _object;
    private transient boolean _compress = true;
    private transient boolean _prepared = false;

    /** Header flag marking deflate-compressed data */
    protected static int COMPRESS_DEFLATE = 1;

    private static final long serialVersionUID = -5542628668041640923L;
    /** Allow output prints for this class */
    public static boolean _debug_prepare = DebugProperties.getDebugState("PreparedObjectSerializer.prepare");
  }
