/*
 * Moves Java objects through SWT clipboard and drag-and-drop as bytes. javaToNative writes a
 * header made of an index and the object's identity hash, then the object itself, or null when it
 * cannot be serialized. nativeToJava reads that header, and when it matches the last object copied
 * by this instance it returns that very object. Otherwise it deserializes the rest through a class
 * filter. updateMagicIndex keeps the index and the last copy under the instance lock.
 */
package com.dalvinia.plugin.wpicore.clipboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class ObjectTransfer extends ByteArrayTransfer {
  private ObjectTransfer() {
  }

  protected int[] getTypeIds() {
    return new int[] {TRANSFER_TYPE_ID};
  }

  protected String[] getTypeNames() {
    return new String[] {TRANSFER_TYPE_NAME};
  }

  protected void javaToNative(final Object the_object, final TransferData transfer_data) {
    // The index rises only when a different object is copied, so copying the same object again
    // keeps the same index.
    final int magic_index = updateMagicIndex(the_object);
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
    // On NotSerializableException the object drops to null, the partial bytes are cleared and the
    // loop runs again, so the header still goes out and a paste in the same process can still
    // return the original.
    for (Serializable serializable_object = (the_object instanceof Serializable) ? (Serializable)the_object : null; true;) {
      try {
        final ObjectOutputStream os = new ObjectOutputStream(buffer);
        os.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
        // Lets nativeToJava see if this was the last one we transferred
        os.writeInt(magic_index);
        os.writeInt(System.identityHashCode(the_object));
        os.writeObject(serializable_object);
        os.close();
        break;
      } catch (NotSerializableException e) {
        serializable_object = null;
        buffer.reset();
      } catch (IOException ex) {
        SWTException e = new SWTException(SWT.ERROR_IO, ex.getMessage());
        e.initCause(ex);
        throw e;
      }
    }
    super.javaToNative(buffer.toByteArray(), transfer_data);
  }

  protected Object nativeToJava(final TransferData transfer_data) {
    final Object bytes = super.nativeToJava(transfer_data);
    try {
      if (bytes != null) {
        final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream((byte[])bytes));
        // The filter is set before any object is read, so a refused class throws and the method
        // returns null.
        ois.setObjectInputFilter(CLIPBOARD_CLASSES);
        final int magic_index = ois.readInt();
        final int identity_hash = ois.readInt();
        synchronized (this) {
          // Both values must match; data from another instance, or from an earlier copy, falls
          // through to deserialization.
          if (magic_index == _magic_index && identity_hash == System.identityHashCode(_last_copy)) {
            return _last_copy;
          }
        }
        Object deserialized = ois.readObject();
        ois.close();
        return deserialized;
      }
    } catch (Exception e) {
      // data could not be read as an object, or holds a class that is refused
    }
    return null;
  }

  private synchronized int updateMagicIndex(final Object for_object) {
    if (_last_copy != for_object) {
      ++_magic_index;
      _last_copy = for_object;
    }
    return _magic_index;
  }

  /**
   * A random start makes a false match with bytes from another process unlikely.
   */
  private int _magic_index = Float.floatToIntBits((float)Math.random());
  private Object _last_copy = null;

  /** The model types the program copies (all in com.aldelix and com.dalvinia) and the JDK types they hold; any other class is refused. */
  private static final ObjectInputFilter CLIPBOARD_CLASSES =
      ObjectInputFilter.Config.createFilter("com.aldelix.**;com.dalvinia.**;java.lang.*;java.util.**;!*");
  private static final String TRANSFER_TYPE_NAME = "java-object-transfer-format-v1";
  private static final int TRANSFER_TYPE_ID = registerType(TRANSFER_TYPE_NAME);

  public static ObjectTransfer getInstance() {
    return INSTANCE;
  }

  private static final ObjectTransfer INSTANCE = new ObjectTransfer();
}
