/*
 * Holds a parsed binary field split into one or more name fields, an optional value and an
 * optional attribute, plus an encoding for the whole field. The first name given is the primary
 * name, used by getChildren, getComponents and isContentEqual. The full name list is exposed only
 * read-only, through getNameFields.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Fields made up of a name and a value, with the optional complication of
*   an attribute field.  The first of the name fields is the primary name.
*/
public class NameValueAttributeFieldData<F extends ParsedBinaryFieldData> 
    extends BaseParsedFieldData
    implements ParsedComponentFieldData<F>
{
    private final F _name; //The primary name field.
    private final Collection<F> _names; //All name fields.
    private final F _value;
    private final F _attribute;
    private final SanitizingTransform _whole_field_encoding;
    
    protected NameValueAttributeFieldData( 
          ByteBuffer value
        , final int offset
        , Collection<F> name_flds
        , F value_fld
        , F attribute_fld
        , SanitizingTransform whole_encoder)
    {
        super( value, offset);
        
        // Takes the primary name from the collection's first element, so an empty collection makes
        // the iterator throw NoSuchElementException.
        _name = name_flds.iterator().next();
        // Copied, so later changes to the caller's collection do not reach this field.
        _names = new ArrayList<F>( name_flds);
        
        _value = value_fld;
        _attribute = attribute_fld;
        _whole_field_encoding = whole_encoder;
    }
    
    @Override
    public Collection<F> getChildren() {
        // Adds the name first, then the value and attribute only when present, so the result has
        // one to three entries.
        Collection<F> result = new ArrayList<F>( 3);
        result.add( getNameField());
        if ( getValueField() != null) {
            result.add( getValueField());
        }
        if ( getAttributeField() != null) {
            result.add( getAttributeField());
        }
        
        return result;
    }
    
    @Override
    public Map<String, F> getComponents() {
        // Unlike getChildren, all three keys are always present, and value and attributes may map
        // to null.
        Map<String, F> components = new HashMap<String, F>( 3);
        components.put( "Name", getNameField());
        components.put( "Value", getValueField());
        components.put( COMPONENT_ATTRIBUTES, _attribute);
        return components;
    }
    
    public Collection<F> getNameFields() {
        return Collections.unmodifiableCollection( _names );
    }
    
    public F getNameField() {
        return _name;
    }
    
    public F getValueField() {
        return _value;
    }
    
    public F getAttributeField() {
        return _attribute;
    }
    
    /** Deep check for content equality.
     */
    @Override 
    public boolean isContentEqual( final FieldData field) {
        if ( !super.isContentEqual( field)) {
            return false;
        }
        NameValueAttributeFieldData<?> that = (NameValueAttributeFieldData<?>)field;
        // Among the names, only the primary one is compared. Value and attribute must each be
        // missing on both sides or content-equal.
        if ((!this._name.isContentEqual( that._name))
          || (!isOptionalContentEqual( this._value, that._value))
          || (!isOptionalContentEqual( this._attribute, that._attribute)))
        {
            return false;
        }
        
        return true;
    }
    
    /** Compares optional fields, treating two missing fields as equal.
     */
    private static boolean isOptionalContentEqual( final ParsedBinaryFieldData mine, final ParsedBinaryFieldData theirs) {
        // When mine is present, theirs may still be null and is passed on to isContentEqual as is.
        if ( mine == null) {
            return theirs == null;
        }
        return mine.isContentEqual( theirs);
    }
    
    @Override
    public SanitizingTransform getWholeFieldEncoding() {
        return _whole_field_encoding;
    }
    
    public static final String COMPONENT_ATTRIBUTES = "Attributes";
}
