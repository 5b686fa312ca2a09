/*
 * Maps entity names to replacement text read from a properties file, and writes the translation of
 * one entity, given by its bare name such as lt or #60, into a byte buffer or a StringBuilder
 * through the caller's sub-decoder. Names that start with # and are short enough are parsed as
 * decimal numbers, and everything else is looked up by name. The character path reads the
 * Properties values directly, while the byte path uses a lazily built map of their bytes. A table
 * loaded from html-entities.properties is cached statically, and deserialized tables are exchanged
 * for it.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.CharBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Lookup table for common HTML entities (<code>&amp;lt;</code>,
 * <code>&amp;gt;</code>, etc.).
 **/
public class EntityTable implements Serializable
{
    private EntityTable( Properties entity_values )
    {
        // Starts at 9, the longest numeric form allowed, so _max_entity_name_length is never below
        // it; e.g. names lt and nbsp give 9, and a 12-letter name gives 12.
        int length = 9;
        for (Enumeration it = entity_values.propertyNames(); it.hasMoreElements(); )
            length = Math.max(length, ((String)it.nextElement()).length());
        _max_entity_name_length = length;
        _entity_values = entity_values;
    }


    /**
     * Appends the translation of the specified entity to the specified
     * {@link ByteArrayBuffer}. If the entity does not appear in the table,
     * <code>false</code> is returned.
     *
     * @return Returns <code>true</code> if the entity was appended, or
     *         <code>false</code> if the entity is not in the table.
     **/
    public boolean replaceEntity( byte[] name,
                                      int name_offset,
                                      int name_length,
                                      ByteArrayBuffer dest,
                                      IMultiPassVariableDecoder sub_decoder )
    {
        // Only names of 2 to 9 bytes that begin with # take the numeric path, so #6 and #12345678
        // qualify, while a lone # or a longer #-name goes to the plain table lookup.
        if (2 <= name_length && name_length <= MAX_NUMERIC_ENTITY_LENGTH &&
                name[name_offset] == '#')
        {
            // Step past the # so that only the digits are parsed; e.g. #60 is parsed as 60.
            ++name_offset;
            --name_length;
            return replaceNumericEntity(name,name_offset,name_length,dest, sub_decoder);
        }
        else
            return replaceNamedEntity(name,name_offset,name_length,dest, sub_decoder);
    }

    
    public boolean replaceEntity( CharBuffer content,
                                  StringBuilder dest,
                                  IMultiPassVariableDecoder sub_decoder )
    {
        int length = content.remaining();

        if (2 <= length && length <= MAX_NUMERIC_ENTITY_LENGTH)
        {
            // The mark lets a first character other than # be pushed back, so the named lookup
            // sees the whole name; after a # the buffer stays past it and only the digits are
            // parsed.
            content.mark();
            if (content.get() == '#')
                return replaceNumericEntity(content, dest, sub_decoder);
            else
                content.reset();
        }
        return replaceNamedEntity(content, dest, sub_decoder);
    }


    /**
     * Appends the translation of the specified entity to the specified
     * {@link ByteArrayBuffer}. If the entity does not appear in the table,
     * <code>false</code> is returned.
     *
     * @return Returns <code>true</code> if the entity was appended, or
     *         <code>false</code> if the entity is not in the table.
     **/
    private boolean replaceNamedEntity( byte[] name,
                                            int name_offset,
                                            int name_length,
                                            ByteArrayBuffer dest,
                                            IMultiPassVariableDecoder sub_decoder )
    {
        // new String uses the platform default charset, as getBytes does when the map is built;
        // the lookup is an exact, case-sensitive match on the property name.
        byte[] value = (byte[]) getRawEntityValues().get(new String(name, name_offset, name_length));
        if (value == null)
            return false;
        // Nothing is written on a miss, because the method returns false before the sub-decoder is
        // called.
        sub_decoder.capturePart(value, 0, value.length, dest);
        return true;
    }

    
    private boolean replaceNamedEntity( CharBuffer content,
                                        StringBuilder dest,
                                        IMultiPassVariableDecoder sub_decoder )
    {
        // toString yields only the remaining characters, so the caller's position and limit must
        // frame exactly the name.
        String replacement = _entity_values.getProperty(content.toString());
        if (replacement != null)
        {
            sub_decoder.capturePart(replacement, dest);
            return true;
        }
        else
            return false;
    }


    private static boolean replaceNumericEntity( CharBuffer content,
                                                 StringBuilder dest,
                                                 IMultiPassVariableDecoder sub_decoder )
    {
        try
        {
            // The digits are parsed as decimal, so a hex form such as x3C throws and yields false;
            // the whole int goes to the sub-decoder as one value, whereas the byte variant splits
            // it into bytes.
            sub_decoder.capturePart(Integer.parseInt(content.toString()), dest);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        return true;
    }

    
    private static boolean replaceNumericEntity( byte[] name,
                                                     int name_offset,
                                                     int name_length,
                                                     ByteArrayBuffer dest,
                                                     IMultiPassVariableDecoder sub_decoder )
    {
        try
        {
            int value = Integer.parseInt(new String(name, name_offset, name_length));
            // Writes the number big-endian, from the top byte down. value >>> shift still holds
            // all higher bits, so once one step is nonzero every later step writes too, and shift
            // 0 always writes. Example: 60 writes 0x3C; 256 writes 0x01 then 0x00; 0 writes one
            // 0x00.
            for (int shift = 24; shift >= 0; shift -= 8)
            {
                int retval = value >>> (shift);
                if (retval != 0 || shift == 0)
                { // omit leading 0-bytes
                    sub_decoder.capturePart((byte)(retval & 0xFF), dest);
                }
            }
        }
        catch (NumberFormatException e)
        {
            // parseInt runs before the loop, so nothing has been written when it fails.
            return false;
        }
        return true;
    }


    /**
     * Built once on first use under the object's lock and then reused; the field is transient, so
     * a deserialized table rebuilds it here.
     */
    private synchronized HashMap<String,byte[]> getRawEntityValues()
    {
        if (_raw_entities == null)
        {
            _raw_entities = new HashMap<String,byte[]>(_entity_values.size() + 10);
            for (Enumeration it = _entity_values.propertyNames();
                        it.hasMoreElements();)
            {
                String name = (String)it.nextElement();
                String value = _entity_values.getProperty(name);
                // getProperty can return null for a listed name, e.g. when its value is not a
                // String; such names are logged and left out. Other values are stored as bytes in
                // the platform default charset.
                if (value == null)
                    Debug.log.out("EntityTable.getRawEntityValues() - invalid property in entity map: " + name);
                else
                    _raw_entities.put(name, value.getBytes());
            }
        }
        return _raw_entities;
    }


    private transient HashMap<String,byte[]> _raw_entities;

    /**
     * Replaces a deserialized table with the shared HTML entity table,
     * or keeps this table if that one cannot be loaded.
     **/
    private Object readResolve() throws ObjectStreamException
    {
        try {
            return getHtmlEntityTable();
        }
        catch (IOException e) {
            return this;
        }
    }


    public boolean equals( Object obj )
    {
        if (obj == this)
            return true;
        if (!(obj instanceof EntityTable))
            return false;
        EntityTable et = (EntityTable)obj;
        // Equality rests only on the name-to-value mappings; the byte map and the maximum name
        // length both follow from them.
        return _entity_values.equals(et._entity_values);
    }


    public int hashCode()
    {
        return _entity_values.hashCode() ^ getClass().hashCode();
    }


    public static EntityTable getEntityTable(PreferenceFile source) throws IOException
    {
        Properties properties = new Properties();

        InputStream in = new BufferedInputStream(source.openSource());
        // The stream is closed in finally even when load throws, and the IOException then reaches
        // the caller.
        try { properties.load(in) ; } finally { in.close(); }
        return new EntityTable(properties);
    }

    
    public static EntityTable getHtmlEntityTable() throws IOException
    {
        // A failed load throws before the field is set, so the next call tries again; after a
        // successful load the same instance is returned.
        if (HTML_ENTITIES == null)
            HTML_ENTITIES = getEntityTable(new PreferenceFile(DEFAULT_HTML_ENTITY_FILE_NAME));
        return HTML_ENTITIES;
    }


    /**
     * Length of the longest name in the table, and at least 9; see the constructor.
     */
    public final int _max_entity_name_length;

    private final Properties _entity_values;

    private static EntityTable HTML_ENTITIES = null;

    private static final int MIN_NUMERIC_ENTITY_LENGTH = 2;

    /**
     * Counts the # as well, so the numeric path accepts at most eight digits.
     */
    private static final int MAX_NUMERIC_ENTITY_LENGTH = 9;

    public static final String DEFAULT_HTML_ENTITY_FILE_NAME = "html-entities.properties";

    private static final long serialVersionUID = -4750201210782138565L;
}
