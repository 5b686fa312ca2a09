/*
 * Keeps string key/value pairs in a java.util.Properties table and offers typed getters and
 * setters that turn ints, longs, floats, booleans, arrays, dimensions, points and dates into text
 * and back. Most setters write the text and then call propertyChanged on _listener, which is
 * obtained from a MethodDispatcher that holds the listeners given to addPropertyMapListener;
 * load(File) calls propertiesChanged instead. Content can come from a file, stream, string or
 * another map, and is written back with save. The no-argument save needs a source file, recorded
 * by load(File) or setSourceFile. The listener fields are transient, so clone and readObject each
 * build a new dispatcher for the copy.
 */
package com.dalvinia.util;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A PropertyMap is just a simplekv for strings that also has ways to listen to the changes.
 */
public class PropertyMap implements Serializable, Cloneable
{
	private transient MethodDispatcher _listener_manger = new MethodDispatcher(PropertyMapListener.class);
	/**
	 * Listener-typed object obtained from the dispatcher above; setters notify through it.
	 */
	protected transient PropertyMapListener _listener = (PropertyMapListener) MethodDispatcher.getImplementation(_listener_manger);
	protected Properties _props = new Properties();
	/**
	 * Transient, so a deserialized map has no source file until load(File) or setSourceFile sets
	 * one.
	 */
	private transient File _source_file;

	public static final String DEFAULT_SUFFIX = ".properties";

	/**
	 * Keep fixed so maps serialized earlier still deserialize.
	 */
	static final long serialVersionUID = 3966791264517777899L;

	public PropertyMap()
	{
	}

	public PropertyMap(PropertyMap parent_map)
	{
		super();
		importProperties(parent_map);
	}

	/**
	 * Does not record propfile as the source file, so save() with no arguments throws unless
	 * setSourceFile is called.
	 */
	public PropertyMap(File propfile) throws IOException
	{
		super();
		FileInputStream in = new FileInputStream(propfile);
		try
		{
			_props.load(in);
		}
		finally
		{
			in.close();
		}
	}

	public PropertyMap(InputStream in) throws IOException
	{
		super();
		_props.load(in);
	}

	@Override
	public PropertyMap clone()
	{
		try
		{
			PropertyMap clone = (PropertyMap) super.clone();
			clone._listener_manger = new MethodDispatcher(PropertyMapListener.class);
			clone._listener = (PropertyMapListener) MethodDispatcher.getImplementation(clone._listener_manger);
			// super.clone left the clone sharing this map's _props table; importProperties swaps
			// in a new table so edits to one map do not show in the other.
			clone.importProperties(this);
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new RuntimeException("clone not supported", ex);
		}
	}

	/**
	 * Replaces all properties with those from map.  Old properties not in map
	 * are removed.
	 */
	public void importProperties(PropertyMap map)
	{
		// Builds a new table instead of clearing, so a table shared with another map is left
		// untouched.
		_props = new Properties();
		Enumeration e = map._props.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			// Keys must be Strings or the cast above fails; values are copied by reference.
			_props.put(key, map._props.get(key));
		}
	}

	public String saveToString()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Properties.store writes the comment line, a timestamp line, then each entry,
			// escaping characters outside ISO 8859-1 as unicode escapes.
			_props.store(out, "PropertyMap");
		}
		catch (IOException ex)
		{
			Debug.log.out("PropertyMap.saveToString() - this should never happen, since we're saving to memory instead of the file system.");
		}
		// Output is ASCII after escaping, so decoding with the default charset keeps it intact for
		// loadFromString.
		return out.toString();
	}

	public boolean deleteFile()
	{
		if (_source_file == null)
		{
			// No source file means nothing to delete, which counts as success.
			return true;
		}
		else
		{
			return _source_file.delete();
		}
	}

	public void clear()
	{
		_props.clear();
	}

	public void clearProperty(String key)
	{
		_props.remove(key);
	}

	public int size()
	{
		return _props.size();
	}

	public void loadFromString(String the_bytes)
	{
		ByteArrayInputStream byte_in = new ByteArrayInputStream(the_bytes.getBytes());
		try
		{
			// Merges into the current table: keys absent from the text keep their values. No
			// listener is notified.
			_props.load(byte_in);
		}
		catch (IOException e)
		{
			Debug.log.out("PropertyMap.loadFromString() - this should never happen, since were saving to memory instead of the file system.");
		}
	}


	/**
	 * Sets the file that this property map originated from.  This file name
	 * will be the default of save();
	 */

	public void setSourceFile(File f)
	{
		_source_file = f;
	}

	/**
	 * Returns the file that was used to originally load the PropertyMap.
	 * @returns File the file where the PropertyMap originated from.
	 */
	public File getSourceFile() throws IOException
	{
		return _source_file;
	}

	/**
	 * Saves this property map to the file it was loaded from, if such a file
	 * exists.
	 * @throws IOException
	 */
	public void save() throws IOException
	{
		// May be null if the map was built from a stream, string or the File constructor.
		File f = getSourceFile();
		if (f == null)
		{
			throw new IllegalArgumentException("Cannot save when not created from file or source file provided.");
		}
		save(f, "PropertyMap");
	}

	/**
	 * <p>Saves the prop file using this file name and the comments.</p>
	 */
	public void save(String filename, String comments) throws IOException
	{
		save(new File(filename), comments);
	}

	/**
	 * <p>Saves the prop file using this file name and the comments.</p>
	 */
	public void save(File propfile, String comments) throws IOException
	{
		// Creates the file or truncates an existing one before storing.
		FileOutputStream out = new FileOutputStream(propfile);
		try
		{
			_props.store(out, comments);
		}
		finally
		{
			out.close();
		}
	}

	public void save(OutputStream out, String comments) throws IOException
	{
		_props.store(out, comments);
	}

	/**
	 * Loads the file into properties
	 */
	public void load(String filename) throws IOException
	{
		load(new File(filename));
	}

	/**
	 * Loads the file into properties
	 */
	public void load(File propfile) throws IOException
	{
		// Recorded before opening, so the source file is set even if opening or parsing fails.
		_source_file = propfile;
		FileInputStream in = new FileInputStream(propfile);
		try
		{
			// Merges like loadFromString; existing keys not in the file survive.
			_props.load(in);
			// Runs only if loading succeeded; an exception skips the notification.
			_listener.propertiesChanged();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Loads the stream into properties
	 */
	public void load(InputStream in) throws IOException
	{
		// Unlike load(File), this sets no source file and notifies no listener.
		_props.load(in);
	}

	public int getInt(String key, int def)
	{
		String ret = _props.getProperty(key);
		if (ret != null)
		{
			try
			{
				return Integer.parseInt(ret);
			}
			catch (Exception ex)
			{
				// should probably log
			}
		}

		// A missing or unparsable value is replaced by the default, without notifying listeners,
		// so a later save writes it. Example: stored "abc" with def 5 stores "5" and returns 5.
		_props.setProperty(key, Integer.toString(def));
		return def;
	}

	public int getInt(String key) throws NoSuchElementException
	{
		try
		{
			// A missing key makes parseInt receive null and throw; that and bad text both become
			// NoSuchElementException.
			return Integer.parseInt(_props.getProperty(key));
		}
		catch (Exception ex)
		{
			throw new NoSuchElementException(key);
		}
	}

	public void setInt(String key, int value_int)
	{
		_props.setProperty(key, Integer.toString(value_int));
		_listener.propertyChanged(key);
	}

	public float getFloat(String key) throws NoSuchElementException
	{
		try
		{
			// A missing key gives a null here; the resulting exception and a parse failure both
			// become NoSuchElementException.
			return Float.parseFloat(_props.getProperty(key));
		}
		catch (Exception ex)
		{
			throw new NoSuchElementException(key);
		}
	}

	public float getFloat(String key, float def) throws NoSuchElementException
	{
		String ret = _props.getProperty(key);
		if (ret == null)
		{
			// A missing key returns def without storing it; text that does not parse throws
			// instead of falling back.
			return def;
		}
		try
		{
			return Float.parseFloat(ret);
		}
		catch (Exception ex)
		{
			throw new NoSuchElementException(key);
		}
	}

	public void setFloat(String key, float value_float)
	{
		_props.setProperty(key, Float.toString(value_float));
		_listener.propertyChanged(key);
	}

	public long getLong(String key, long def)
	{
		String ret = _props.getProperty(key);
		if (ret != null)
		{
			try
			{
				return Long.parseLong(ret);
			}
			catch (Exception ex)
			{
				// should probably log
			}
		}

		// As in getInt, the default replaces a missing or unparsable value in the table.
		_props.setProperty(key, Long.toString(def));
		return def;
	}

	public long getLong(String key) throws NoSuchElementException
	{
		try
		{
			return Long.parseLong(_props.getProperty(key));
		}
		catch (Exception ex)
		{
			throw new NoSuchElementException(key);
		}
	}

	public void setLong(String key, long value_long)
	{
		_props.setProperty(key, Long.toString(value_long));
		_listener.propertyChanged(key);
	}

	public boolean getBoolean(String key, boolean def)
	{
		String ret = _props.getProperty(key);
		if (ret != null)
		{
			// Only "true", in any letter case, gives true; any other text such as "yes" gives
			// false, not def.
			return Boolean.parseBoolean(ret);
		}
		return def;
	}

	public boolean getBoolean(String key) throws NoSuchElementException
	{
		String ret = _props.getProperty(key);
		if (ret == null)
		{
			throw new NoSuchElementException(key);
		}
		else
		{
			return Boolean.parseBoolean(ret);
		}
	}

	public void setBoolean(String key, boolean value_boolean)
	{
		_props.setProperty(key, Boolean.toString(value_boolean));
		_listener.propertyChanged(key);
	}

	public String getString(String key, String def)
	{
		String ret = _props.getProperty(key);
		if (ret != null)
		{
			return ret;
		}
		return def;
	}

	public String getString(String key)
	{
		// Returns null for a missing key instead of throwing.
		return _props.getProperty(key);
	}

	public void setString(String key, String value_string)
	{
		if (value_string == null)
		{
			// A null value removes the key; listeners are still told it changed.
			_props.remove(key);
		}
		else
		{
			_props.setProperty(key, value_string);
		}
		_listener.propertyChanged(key);
	}

	public String[] getStringArray(String key)
	{
		String line = _props.getProperty(key);
		if (line == null)
		{
			return null;
		}
		else
		{
			return StringUtils.decodeArray(line);
		}
	}

	public String[] getStringArray(String key, String[] default_value)
	{
		String line = _props.getProperty(key);
		if (line == null)
		{
			// The default is returned only when the key is missing.
			return default_value;
		}
		else
		{
			return StringUtils.decodeArray(line);
		}
	}

	public void setStringArray(String key, String[] values)
	{
		if (values == null)
		{
			_props.remove(key);
		}
		else
		{
			_props.setProperty(key, StringUtils.encodeArray(values));
		}
		_listener.propertyChanged(key);
	}

	public boolean[] getBooleanArray(String key)
	{
		String line = _props.getProperty(key);
		if (line == null)
		{
			return null;
		}
		else
		{
			return StringUtils.decodeBooleanArray(line);
		}
	}

	public void setBooleanArray(String key, boolean[] values)
	{
		if (values == null)
		{
			_props.remove(key);
		}
		else
		{
			_props.setProperty(key, StringUtils.encodeBooleanArray(values));
		}
		_listener.propertyChanged(key);
	}

	public void setIntArray(String key, int[] value)
	{
		if (value == null)
		{
			_props.remove(key);
		}
		else
		{
			_props.setProperty(key, StringUtils.encodeIntegerArray(value));
		}
	}

	public int[] getIntArray(String key)
	{
		String str = _props.getProperty(key);
		if (str == null)
		{
			return null;
		}
		return StringUtils.decodeIntegerArray(str);
	}

	public Dimension getDimension(String key, Dimension def)
	{
		String str = _props.getProperty(key);
		if (str != null)
		{
			// Space and comma both separate, so "640,480" and "640 480" both give width 640 and
			// height 480; tokens after the second are ignored.
			StringTokenizer tok = new StringTokenizer(str, " ,");
			try
			{
				int width = Integer.parseInt(tok.nextToken());
				int height = Integer.parseInt(tok.nextToken());
				return new Dimension(width, height);
			}
			catch (Exception ex)
			{
				Debug.log.out("PropertyMap.getDimension()", ex);
			}
		}
		return def;
	}

	public void setDimension(String key, Dimension dim)
	{
		if (dim == null)
		{
			_props.remove(key);
		}
		else
		{
			// Written as "width,height", the form getDimension reads back.
			_props.setProperty(key, dim.width + "," + dim.height);
		}
		_listener.propertyChanged(key);
	}

	public Point getPoint(String key, Point def)
	{
		String str = _props.getProperty(key);
		if (str != null)
		{
			// Same parsing as getDimension: "10, 20" gives x 10 and y 20.
			StringTokenizer tok = new StringTokenizer(str, " ,");
			try
			{
				int x = Integer.parseInt(tok.nextToken());
				int y = Integer.parseInt(tok.nextToken());
				return new Point(x, y);
			}
			catch (Exception ex)
			{
				Debug.log.out("PropertyMap.getPoint()", ex);
			}
		}
		return def;
	}

	public void setPoint(String key, Point point)
	{
		if (point == null)
		{
			_props.remove(key);
		}
		else
		{
			// Written as "x,y", the form getPoint reads back.
			_props.setProperty(key, point.x + "," + point.y);
		}
		_listener.propertyChanged(key);
	}

	public Date getDate(String key, Date def)
	{
		try
		{
			String str = getString(key);
			if (str == null)
			{
				return def;
			}
			return DateUtil.parseSimpleDate(str);
		}
		catch (NoSuchElementException ex)
		{
			return def;
		}
		catch (ParseException ex)
		{
			return null;
		}
	}

	public void setDate(String key, Date date)
	{
		if (date == null)
		{
			_props.remove(key);
		}
		else
		{
			// Stored in DateUtil's simple date text form, which getDate parses back.
			_props.setProperty(key, DateUtil.toSimpleDateString(date));
		}
		_listener.propertyChanged(key);
	}

	public Enumeration enumerateMatchingKeys(String regex_str)
	{
		return new MapEnumeration(_props, regex_str);
	}

	// get all the keys
	public Enumeration enumerateKeys()
	{
		// Returns every key of the table, unlike getKeys, which returns only String keys with
		// String values.
		return _props.keys();
	}

	public void addPropertyMapListener(PropertyMapListener list)
	{
		// Once added, a listener receives each call the setters make on _listener.
		_listener_manger.addTarget(list);
	}

	public void removePropertyMapListener(PropertyMapListener list)
	{
		_listener_manger.removeTarget(list);
	}

	public Set<String> getKeys()
	{
		// Returns a set built from the current keys; later changes to the map do not appear in it.
		return _props.stringPropertyNames();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Restores _props; the transient dispatcher and listener come back null and must be
		// rebuilt below, or the first setter would fail on _listener.
		in.defaultReadObject();
		_listener_manger = new MethodDispatcher(PropertyMapListener.class);
		_listener = (PropertyMapListener) MethodDispatcher.getImplementation(_listener_manger);
	}
}
