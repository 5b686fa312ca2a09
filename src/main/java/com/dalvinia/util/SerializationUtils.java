package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum SerializationUtils
{
	;

	public static byte[] serializeObject(Object target_object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serializeAndClose(target_object, bytes);
		return bytes.toByteArray();
	}
	
	/**
	 * Serializes the object to the file; the file is deleted if serializing
	 * fails.
	 *
	 * @throws IOException
	 */
	public static void serializeToFile(Object object_to_serialize, File output_file) throws IOException
	{
		FileOutputStream output = new FileOutputStream(output_file);
		try
		{
			serializeAndClose(object_to_serialize, new BufferedOutputStream(output));
		}
		catch (IOException ex)
		{
			try
			{
				output.close();
			}
			catch (IOException ex2)
			{
				// ignore
			}
			output_file.delete();
			throw ex;
		}
	}

	/**
	 * The output stream will be closed when this method returns.
	 *
	 * @throws IOException if there was an issue serializing the object.
	 */
	public static void serializeAndClose(Object object_to_serialize, OutputStream output) throws IOException
	{
		final ObjectOutputStream serializer;
		if(output instanceof ObjectOutputStream)
		{
			serializer = ((ObjectOutputStream) output);
		}
		else
		{
			serializer = new ObjectOutputStream(output);
		}
		serializer.writeObject(object_to_serialize);
		serializer.close();
	}

	/**
	 * Deserializes an object from the given bytes.
	 */
	public static Object deserialize(byte[] bytes, ClassLoader class_loader) throws ClassNotFoundException, IOException
	{
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		return deserializeAndClose(input, class_loader);
	}

	public static Object deserialize(File serialized_object, ClassLoader class_loader) throws ClassNotFoundException, IOException
	{
		FileInputStream input = new FileInputStream(serialized_object);
		try
		{
			return deserializeAndClose(new BufferedInputStream(input), class_loader);
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Deserializes from the stream and then closes the stream.
	 *
	 * @param input A stream that contains a serialized java object.
	 * @param class_loader The ClassLoader used to resolve the serialized classes. May be null for the bootstrap class loader.
	 * @return A deserialized object.  This may be an arbitrary class.
	 * @throws ClassNotFoundException If the serialized class could not be loaded.
	 * @throws IOException if there is an I/O error.
	 *
	 */
	public static Object deserializeAndClose(InputStream input, ClassLoader class_loader) throws ClassNotFoundException, IOException
	{
		final ObjectInputStream deserializer;
		if (input instanceof ObjectInputStream)
		{
			deserializer = ((ObjectInputStream) input);
		}
		else
		{
			deserializer = new ClassyObjectInputStream(input, class_loader);
		}
		Object results = deserializer.readObject();
		deserializer.close();
		return results;
	}

	/**
	 * Uses object serialization to make a deep copy of the object given.
	 */
	public static <T extends Serializable> T copy(T original_object)
	{
		try
		{
			// Classes seen while writing, so they can be resolved directly when reading back
			final Map<String, Class<?>> class_table = new HashMap<String, Class<?>>();

			// Instead of trying to write a copy method or adding 'implements Copyable' to all of the deeply nested classes,
			// I figured I could write an object to an internal buffer and then read it in again without actually
			// having a real file that needs to be cleaned up.  There's only one fairly nasty catch.  The ObjectInputStream uses
			// Class.ForName() as an alternative mechanism to resolve java Classes.  Our classes may not be in the system Classpath
			// so we have to override the resolveClass() method and thwack it with a system level hammer.

			final ByteArrayOutputStream serialized = new ByteArrayOutputStream();
			final ObjectOutputStream object_writer = new ObjectOutputStream(serialized)
			{
				@Override
				protected void annotateClass(Class<?> aClass) throws IOException
				{
					super.annotateClass(aClass);
					class_table.put(aClass.getName(), aClass);
				}
			};
			object_writer.writeObject(original_object);
			object_writer.close();

			final ByteArrayInputStream raw_serialized = new ByteArrayInputStream(serialized.toByteArray());
			final ObjectInputStream object_reader = new ObjectInputStream(raw_serialized)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					final Class<?> preloaded_class = class_table.get(desc.getName());
					if(preloaded_class != null)
					{
						return	preloaded_class;
					}
					else
					{
						return super.resolveClass(desc);
					}
				}
			};
			@SuppressWarnings("unchecked")
			T copied_object = (T) object_reader.readObject();
			return copied_object;
		}
		catch (NotSerializableException ex)
		{
			Debug.log.out("Someone forgot to make something serializable!  Target class was a " + original_object.getClass().getSimpleName(), ex);
		}
		catch (ClassNotFoundException ex)
		{
			Debug.log.out("SerializationUtils.copy() ClassNotFoundException", ex);
		}
		catch (IOException ex)
		{
			Debug.log.out("SerializationUtils.copy() IOException", ex);
		}
		// Better than returning a null and getting a null pointer exception later
		throw new RuntimeException("Unexpected failure while copying object");
	}

	private static class ClassyObjectInputStream extends ObjectInputStream
	{
		private final ClassLoader _loader; // this may be null.

		public ClassyObjectInputStream(InputStream in, ClassLoader loader) throws IOException
		{
			super(in);
			_loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			return Class.forName(desc.getName(), false, _loader);
		}
	}
}
