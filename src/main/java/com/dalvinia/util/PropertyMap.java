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
 * Allows storing properties as simple string keys and values. Maintains no type information, but insures automatic type conversion with a
 * friendly interface. Basically a wrapper for java.util.Properties.
 */
public class PropertyMap implements Serializable, Cloneable {

    private transient MethodDispatcher _listener_manger = new MethodDispatcher(PropertyMapListener.class);
    /** Fires off events (broadcasts to listeners via method dispatcher). */
    protected transient PropertyMapListener _listener = (PropertyMapListener) MethodDispatcher.getImplementation(_listener_manger);
    /** Underlying Properties object. */
    protected Properties _props = new Properties();
    private transient File _source_file;

    /**
     * Suffix conventionally used for files written by save.
     */
    public static final String DEFAULT_SUFFIX = ".properties";

    /**
     * <p>
     * Create empty PropertyMap.
     * </p>
     */
    public PropertyMap() {
    }

    /**
     * <p>
     * Create new PropertyMap, clone of the embedded Map.
     * </p>
     */
    public PropertyMap(PropertyMap map) {
        importProperties(map);
    }

    // constructor methods
    // ---------------------------------------------------------------------------

    /**
     * <p>
     * Load PropertyMap from the given file.
     * </p>
     */
    public PropertyMap(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        // The file is not recorded as the source, so save() with no arguments throws until
        // setSourceFile is called.
        try {
            _props.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * <p>
     * Load PropertyMap from the given InputStream.
     * </p>
     */
    public PropertyMap(InputStream in) throws IOException {
        _props.load(in);
    }

    // utility methods
    // -------------------------------------------------------------------------

    /**
     * <p>
     * Return a completely indepdent (deep clone) copy of this object.
     * </p>
     */
    public PropertyMap clone() {
        try {
            // super.clone copies only field references, so the clone would share _props with this
            // map. importProperties then gives the clone its own Properties object.
            PropertyMap map = (PropertyMap) super.clone();
            map._listener_manger = new MethodDispatcher(PropertyMapListener.class);
            map._listener = (PropertyMapListener) MethodDispatcher.getImplementation(map._listener_manger);
            map.importProperties(this);
            return map;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("clone not supported", e);
        }
    }

    /**
     * <p>
     * Import data from another PropertyMap, deep copy of underlying java.util.Properties.
     * </p>
     */
    public void importProperties(PropertyMap o) {
        // Replaces the whole table rather than merging, so entries not in the source are dropped.
        // Keys are cast to String, so a non-String key throws ClassCastException. No change event
        // is fired.
        _props = new Properties();
        Enumeration keys = o._props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            _props.put(key, o._props.get(key));
        }
    }

    /**
     * <p>
     * Save the current mapping to a String.
     * </p>
     */
    public String saveToString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Properties.store writes the comment line followed by a timestamp line, so two calls
            // on the same data give different strings.
            _props.store(out, "PropertyMap");
        } catch (IOException e) {
            Debug.log.out("PropertyMap.saveToString() - this should never happen, since we're saving to memory instead of the file system.");
        }
        return out.toString();
    }

    /**
     * If this property map is backed by a file, delete the associated file. The in-memory mapping is left untouched.
     */
    public boolean deleteFile() {
        // A map with no backing file counts as already deleted.
        if (_source_file == null)
            return true;
        return _source_file.delete();
    }

    /**
     * <p>
     * Clear the current mapping.
     * </p>
     */
    public void clear() {
        _props.clear();
    }

    /**
     * <p>
     * Clear a single property.
     * </p>
     */
    public void clearProperty(String key) {
        _props.remove(key);
    }

    /**
     * <p>
     * Return the number of properties defined.
     * </p>
     */
    public int size() {
        return _props.size();
    }

    /**
     * <p>
     * Load mapping given a string, as created by the saveToString method.
     * </p>
     */
    public void loadFromString(String s) {
        ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes());
        try {
            // load adds to the current entries rather than replacing them; keys in the string
            // overwrite same-named ones. No change event is fired.
            _props.load(in);
        } catch (IOException e) {
            Debug.log.out("PropertyMap.loadFromString() - this should never happen, since were saving to memory instead of the file system.");
        }
    }

    /**
     * <p>
     * Set the source properties file for this file. Normally done automatically by the load method.
     * </p>
     */
    public void setSourceFile(File source) {
        _source_file = source;
    }

    /**
     * <p>
     * Return the PropertyMap associated source file, if one is defined (set by the load method or by setSourceFile).
     * </p>
     */
    public File getSourceFile() throws IOException {
        return _source_file;
    }

    // save methods
    // -------------------------------------------------------------------

    /**
     * <p>
     * Save current mapping using current source file (file name and path), or throw IllegalArgumentException if none (no source file loaded or
     * explicitly set, or file is set to null).
     * </p>
     */
    public void save() throws IOException {
        File source = getSourceFile();
        // Only a file given to load or setSourceFile counts; the File and InputStream constructors
        // never set one.
        if (source == null)
            throw new IllegalArgumentException("Cannot save when not created from file or source file provided.");
        save(source, "PropertyMap");
    }

    /**
     * <p>
     * Save PropertyMap to a file, with the given comment.
     * </p>
     */
    public void save(String file_name, String comment) throws IOException {
        save(new File(file_name), comment);
    }

    /**
     * <p>
     * Save PropertyMap to a file, with the given comment.
     * </p>
     */
    public void save(File file, String comment) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            _props.store(out, comment);
        } finally {
            out.close();
        }
    }

    /**
     * <p>
     * Save PropertyMap to a the given OutputStream, with the given comment.
     * </p>
     */
    public void save(OutputStream out, String comment) throws IOException {
        _props.store(out, comment);
    }

    // load methods
    // ----------------------------------------------------------------------

    /**
     * <p>
     * Load properties from the given file.
     * </p>
     */
    public void load(String file_name) throws IOException {
        load(new File(file_name));
    }

    /**
     * <p>
     * Load properties from the given file.
     * </p>
     */
    public void load(File file) throws IOException {
        _source_file = file;
        FileInputStream in = new FileInputStream(file);
        // Merges into the existing entries. The file is recorded as the source before loading, so
        // save() will write back to it.
        try {
            _props.load(in);
            // Fires a single bulk event rather than one propertyChanged per key.
            _listener.propertiesChanged();
        } finally {
            in.close();
        }
    }

    /**
     * <p>
     * Load properties from the given InputStream. (File name is not tracked.)
     * </p>
     */
    public void load(InputStream in) throws IOException {
        // Neither records a source file nor fires a change event; the caller keeps ownership of
        // the stream and closes it.
        _props.load(in);
    }

    // accessor methods
    // -------------------------------------------------------------------

    /**
     * <p>
     * Get a property as an integer. Uses the default values (instead of throwing an exception when requested key is undefined) on most failures:
     * </p>
     * 
     * <ul>
     * <li>No such key set.</li>
     * <li>Key has no associated value (as opposed to an empty string, ignored).</li>
     * <li>Value does not parse to an integer.</li>
     * </ul>
     */
    public int getInt(String key, int def) {
        String property = _props.getProperty(key);
        if (property != null)
            try {
                return Integer.parseInt(property);
            } catch (Exception ignored) {
            }
        // Writes the default back into the map, so a missing or unparseable value is replaced and
        // a later save persists it. For example, "abc" under this key returns def and the stored
        // text becomes def. No change event is fired for this write.
        _props.setProperty(key, Integer.toString(def));
        return def;
    }

    /**
     * <p>
     * Get property as an integer, throws NoSuchElementException if key is undefined or associated value is unparseable.
     * </p>
     * 
     * @exception NoSuchElementException
     */
    public int getInt(String key) throws NoSuchElementException {
        try {
            // A missing key gives parseInt(null), which throws NumberFormatException, so missing
            // and unparseable both surface as NoSuchElementException.
            return Integer.parseInt(_props.getProperty(key));
        } catch (Exception e) {
            throw new NoSuchElementException(key);
        }
    }

    /**
     * <p>
     * Sets a property to integer, triggers a change event.
     * </p>
     */
    public void setInt(String key, int value) {
        _props.setProperty(key, Integer.toString(value));
        _listener.propertyChanged(key);
    }

    public float getFloat(String key) throws NoSuchElementException {
        try {
            return Float.parseFloat(_props.getProperty(key));
        } catch (Exception e) {
            throw new NoSuchElementException(key);
        }
    }

    /**
     * <p>
     * Returns a property as float.
     * </p>
     * 
     * <p>
     * Uses the default values (instead of throwing an exception when requested key is undefined) on unrecoverable failures:
     * </p>
     * 
     * <ul>
     * <li>No such key set.</li>
     * <li>Key has no associated value (as opposed to an empty string, ignored).</li>
     * </ul>
     * 
     * <p>
     * Where property exists but value cannot be parsed to float, will throw NoSuchElementException.
     * </p>
     */
    public float getFloat(String key, float def) throws NoSuchElementException {
        // Unlike getInt and getLong, the default is never written back, and a present but
        // unparseable value throws instead of falling back.
        String property = _props.getProperty(key);
        if (property == null)
            return def;
        try {
            return Float.parseFloat(property);
        } catch (Exception e) {
            throw new NoSuchElementException(key);
        }
    }

    /**
     * <p>
     * Sets a property to float, triggers a change event.
     * </p>
     */
    public void setFloat(String key, float value) {
        _props.setProperty(key, Float.toString(value));
        _listener.propertyChanged(key);
    }

    /**
     * <p>
     * Get a property as a long. Uses the default values (instead of throwing an exception when requested key is undefined) on most failures:
     * </p>
     * 
     * <ul>
     * <li>No such key set.</li>
     * <li>Key has no associated value (as opposed to an empty string, ignored).</li>
     * <li>Value does not parse to a long.</li>
     * </ul>
     */
    public long getLong(String key, long def) {
        String property = _props.getProperty(key);
        if (property != null)
            try {
                return Long.parseLong(property);
            } catch (Exception ignored) {
            }
        // Same write-back as getInt: a missing or unparseable value is overwritten with the
        // default, without a change event.
        _props.setProperty(key, Long.toString(def));
        return def;
    }

    /**
     * <p>
     * Get property as a long, throws NoSuchElementException if key is undefined or associated value is unparseable.
     * </p>
     * 
     * @exception NoSuchElementException
     */
    public long getLong(String key) throws NoSuchElementException {
        try {
            return Long.parseLong(_props.getProperty(key));
        } catch (Exception e) {
            throw new NoSuchElementException(key);
        }
    }

    /**
     * <p>
     * Sets a property to long, triggers a change event.
     * </p>
     */
    public void setLong(String key, long value) {
        _props.setProperty(key, Long.toString(value));
        _listener.propertyChanged(key);
    }

    /**
     * <p>
     * Get a boolean property. Returns the default value if no such property is defined.
     * </p>
     */
    public boolean getBoolean(String key, boolean def) {
        String property = _props.getProperty(key);
        // Boolean.parseBoolean never throws: only "true" in any case gives true, and any other
        // text, including "yes" or "1", gives false.
        if (property != null)
            return Boolean.parseBoolean(property);
        return def;
    }

    public boolean getBoolean(String key) throws NoSuchElementException {
        String property = _props.getProperty(key);
        if (property != null)
            return Boolean.parseBoolean(property);
        throw new NoSuchElementException(key);
    }

    /**
     * <p>
     * Sets a property to boolean, triggers a change event.
     * </p>
     */
    public void setBoolean(String key, boolean value) {
        _props.setProperty(key, Boolean.toString(value));
        _listener.propertyChanged(key);
    }

    /**
     * <p>
     * Gets a property as a string, returning the default value if no such property.
     * </p>
     */
    public String getString(String key, String def) {
        String property = _props.getProperty(key);
        if (property != null)
            return property;
        return def;
    }

    /**
     * <p>
     * Gets a property as a string, returning null if no such property is defined.
     * </p>
     */
    public String getString(String key) {
        return _props.getProperty(key);
    }

    /**
     * <p>
     * Sets a property to string. Triggers a change event.
     * </p>
     */
    public void setString(String key, String value) {
        // A null value removes the key, and the change event still fires for it.
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, value);
        _listener.propertyChanged(key);
    }

    /** Default implementation of read/write array property accessor-mutators. */

    public String[] getStringArray(String key) {
        String property = _props.getProperty(key);
        // A missing key returns null; an empty array is only returned if the stored encoding
        // decodes to one.
        if (property == null)
            return null;
        else
            return StringUtils.decodeArray(property);
    }

    public String[] getStringArray(String key, String[] def) {
        String property = _props.getProperty(key);
        if (property == null)
            return def;
        else
            return StringUtils.decodeArray(property);
    }

    public void setStringArray(String key, String[] value) {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, StringUtils.encodeArray(value));
        _listener.propertyChanged(key);
    }

    public boolean[] getBooleanArray(String key) {
        String property = _props.getProperty(key);
        if (property == null)
            return null;
        else
            return StringUtils.decodeBooleanArray(property);
    }

    public void setBooleanArray(String key, boolean[] value) {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, StringUtils.encodeBooleanArray(value));
        _listener.propertyChanged(key);
    }

    /**
     * This setter fires no change event, unlike the other setters.
     */
    public void setIntArray(String key, int[] value) {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, StringUtils.encodeIntegerArray(value));
    }

    public int[] getIntArray(String key) {
        String property = _props.getProperty(key);
        if (property == null)
            return null;
        return StringUtils.decodeIntegerArray(property);
    }

    /** Default implementation of read/write Dimension property accessor-mutators. */

    /**
     * Gets a property as a Dimension (2 comma delimeted integers). Returns default value if no such property or property is unparseable.
     */
    public Dimension getDimension(String key, Dimension def) {
        String property = _props.getProperty(key);
        if (property != null) {
            // Space and comma are both delimiters, so "640,480", "640, 480" and "640 480" all give
            // 640x480. Extra tokens are ignored, so "1,2,3" gives 1x2. A missing second token
            // throws and falls back to def.
            StringTokenizer tk = new StringTokenizer(property, " ,");
            try {
                int width = Integer.parseInt(tk.nextToken());
                int height = Integer.parseInt(tk.nextToken());
                return new Dimension(width, height);
            } catch (Exception e) {
                Debug.log.out("PropertyMap.getDimension()", e);
                return def;
            }
        }
        return def;
    }

    /**
     * Sets a property as a dimension, triggers a change event.
     */
    public void setDimension(String key, Dimension value) {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, value.width + "," + value.height);
        _listener.propertyChanged(key);
    }

    /** Default implementation of read/write point property accessor-mutators. */

    /**
     * Gets a property as a Point (2 comma delimeted integers). Returns default value if no such property or property is unparseable.
     */
    public Point getPoint(String key, Point def) {
        String property = _props.getProperty(key);
        if (property != null) {
            // Same parsing as getDimension: space or comma separated, and only the first two
            // tokens are used.
            StringTokenizer tk = new StringTokenizer(property, " ,");
            try {
                int x = Integer.parseInt(tk.nextToken());
                int y = Integer.parseInt(tk.nextToken());
                return new Point(x, y);
            } catch (Exception e) {
                Debug.log.out("PropertyMap.getPoint()", e);
                return def;
            }
        }
        return def;
    }

    /**
     * Sets a property as a point, triggers a change event.
     */
    public void setPoint(String key, Point value) {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, value.x + "," + value.y);
        _listener.propertyChanged(key);
    }

    /** Default implementation of read/write date property accessor-mutators. (Assumes simple ISO style dates.) */

    /**
     * Gets a property as a date.
     * 
     * @return null Value exisits but does not parse to an ISO date in the format yyyy-MM-dd ( If no such key exists or the key is invalid, the
     *         default value is returned.
     */
    public Date getDate(String key, Date def) {
        try {
            String value = getString(key);
            if (value == null)
                return def;
            return DateUtil.parseSimpleDate(value);
        } catch (NoSuchElementException e) {
            return def;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Sets a property as date, triggers a change event.
     */
    public void setDate(String key, Date value) {
        if (value == null)
            _props.remove(key);
        else
            _props.setProperty(key, DateUtil.toSimpleDateString(value));
        _listener.propertyChanged(key);
    }

    /**
     * <p>
     * For any key, string, bool, int, float, etc. returns an Enumeration that will iterate over all matching keys. Useful for managing arrays of
     * any primitive type defined using PropertyMap.
     * </p>
     */
    public Enumeration enumerateMatchingKeys(String check) {
        return new MapEnumeration(_props, check);
    }

    /**
     * <p>
     * Return a list of all keys defined.
     * </p>
     */
    public Set<String> getKeys() {
        // Only entries whose key and value are both Strings are included, and the set is a
        // snapshot that does not follow later changes.
        return _props.stringPropertyNames();
    }

    /**
     * <p>
     * Return a list of all keys defined.
     * </p>
     */
    public Enumeration enumerateKeys() {
        // Returns the Properties key enumeration directly, including any non-String keys.
        return _props.keys();
    }

    /**
     * <p>
     * Subscribe to receive property changed events. The listener is not saved when the PropertyMap is serialized, so this must be called again
     * after each deserialization.
     * </p>
     * 
     * @note unregestered owners must be manually cleared from the VM else they might never be GCed by never being removed as listeners once they
     *       go out of scope (only applicable if the listener is a long lived singleton, and neglected to remove themselves from this object when
     *       going out of scope)
     */
    public void addPropertyMapListener(PropertyMapListener target) {
        _listener_manger.addTarget(target);
    }

    /**
     * <p>
     * Unsubscribe, removing target listener.
     * </p>
     */
    public void removePropertyMapListener(PropertyMapListener target) {
        _listener_manger.removeTarget(target);
    }

    // implement Serializable
    // ------------------------------------------------------------------------
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Both listener fields are transient, so they come back null and must be rebuilt before
        // any setter fires an event. Old listeners are not restored, and _source_file is null
        // after reading.
        in.defaultReadObject();
        _listener_manger = new MethodDispatcher(PropertyMapListener.class);
        _listener = (PropertyMapListener) MethodDispatcher.getImplementation(_listener_manger);
    }

    /**
     * Keep this value fixed, or previously serialized maps will fail to deserialize.
     */
    static final long serialVersionUID = 3966791264517777899L;
}
