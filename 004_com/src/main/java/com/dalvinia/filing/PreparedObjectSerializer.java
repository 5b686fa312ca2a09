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

@SuppressWarnings("serial")
public class PreparedObjectSerializer<E extends Serializable> extends SerializableFile {
	protected transient E _object;

	public PreparedObjectSerializer() {}

	public PreparedObjectSerializer(final E obj) {
		super(new TempFilePath("wplt_obj"));
		_object = obj;
	}

	public E getObject() {
		return _object;
	}

	/** 
	 * Sets the object, deleting any prepared underlying file when a different object is set.
	 */
	public void setObject(final E obj) {
		if (_object != obj) {
			//only clean up the prepared file when a different object is being set
			cleanupTemporaryFiles();
		}
		_object = obj;
		if (_debug_prepare) {
			Class<?> type = null;
			if (_object != null) {
				type = _object.getClass();
			}
			Debug.log.out("PreparedObjectSerializer.setObject() - initialized object type " + type);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		cleanupTemporaryFiles();
		super.finalize();
	}

	protected ObjectOutputStream getObjectSerializer(OutputStream destination) throws IOException {
		return new ObjectOutputStream(destination);
	}

	protected ObjectInputStream getObjectDeserializer(InputStream source) throws IOException {
		return new ObjectInputStream(source);
	}

	public void verifyPrepared() throws IOException {
		if (!_prepared) {
			prepareForTransmission();
		}
	}

	public void prepareForTransmission() throws IOException {
		final File file = getFile();
		final OutputStream out = new FileOutputStream(file);
		try {
			OutputStream str_out = out;
			int header = 0;

			if (_compress) {
				header |= COMPRESS_DEFLATE;
				str_out = new DeflaterOutputStream(str_out);
			}
			out.write(header);

			//buffer for faster performance
			str_out = new BufferedOutputStream(str_out, TRANSFER_BUFFER_SIZE);

			//get an object specific object stream
			final ObjectOutputStream obj_out = getObjectSerializer(str_out);

			//write the object rather than most functionality of parent
			obj_out.writeObject(_object);
			obj_out.close();
		} catch (IOException e) {
			//don't flag that we prepared - we didn't
			_prepared = false;

			//attempt to leave the system in a clean state
			out.close();
			file.delete();
			throw e;
		}

		//make a note that we are happy
		_prepared = true;
		if (_debug_prepare) {
			Debug.log.out("PreparedObjectSerializer.prepareForTransmission() - prepared a " + _object.getClass().getSimpleName()
					+ " with length " + NumberFormat.getIntegerInstance().format(file.length()) + " to file " + file);
		}
	}

	@Override
	public boolean cleanupTemporaryFiles() {
		//shortcut if we didn't prepare, need an underlying file to cleanup
		boolean result = _prepared;
		if (result) {
			result = super.cleanupTemporaryFiles();
			if (result) {
				_prepared = false;
			}
		}
		return result;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		verifyPrepared();
		super.writeExternal(out);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void reconstitute(InputStream is, final FileMetaInfo info) throws IOException {
		try {
			int header = is.read();
			if (header < 0) {
				throw new EOFException("Missing header");
			}
			if ((header & COMPRESS_DEFLATE) == COMPRESS_DEFLATE) {
				is = new InflaterInputStream(is);
			}
			final ObjectInputStream obj_in = getObjectDeserializer(is);
			setObject((E)obj_in.readObject());
			//the parent class limits the stream to the file length and validates the checksum
			obj_in.close();
		} catch (ClassNotFoundException cnfe) {
			IOException e = new StreamCorruptedException("Unrecognized class");
			e.initCause(cnfe);
			throw e;
		}
	}

	@Override
	protected void reconstitutionFailed(IOException e) throws IOException {
		//we are now corrupt
		setObject(null);
	}

	private transient boolean _compress = true;
	private transient boolean _prepared = false;

	protected static int COMPRESS_DEFLATE = 1;

	private static final long serialVersionUID = -5542628668041640923L;

	public static boolean _debug_prepare = DebugProperties.getDebugState("PreparedObjectSerializer.prepare");
}
