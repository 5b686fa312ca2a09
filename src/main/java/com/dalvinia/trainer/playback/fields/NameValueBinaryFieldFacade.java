package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.Collection;

/** Name-value pair backed by a binary representation.
 */
public class NameValueBinaryFieldFacade 
    extends ComponentBinaryFieldFacade
    implements NameValueFieldFacade
{
    
        /** Creates a new instance of NameValueBinaryFieldFacade
         */
    public NameValueBinaryFieldFacade( BaseFieldFacade parent, 
                                       final FieldFacadeRelativeUID relative_uid,
                                       final String name,
                                       final BinaryNameValueFieldData<?> field)
    {
        super( parent, relative_uid, name, field);
    }
    
    @Override
    public String getDisplayName() {
        // The display name follows the name component's current display value.
        return getName().getDisplayValue();
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected String translateComponentId( final String key) {
        return TextFactory.getText( key);
    }
    
    private BinaryNameValueFieldData<?> getNameValueField() {
        return (BinaryNameValueFieldData<?>)getField();
    }
    
    /** Returns the name field facade.
     */
    @Override
    public BaseBinaryFieldFacade getName() {
        // The ID is fixed by NAME_OF_NAME, so the name child has the same relative ID on every
        // call. The value child uses NAME_OF_VALUE.
        return wrapChild( new FieldFacadeRelativeUID( NAME_OF_NAME), NAME_OF_NAME, (ParsedBinaryFieldData)getNameValueField().getNameField());
    }
    
    /** Returns the value field facade.
     */
    @Override
    public BaseBinaryFieldFacade getValue() {
        return wrapChild( new FieldFacadeRelativeUID( NAME_OF_VALUE), NAME_OF_VALUE, (ParsedBinaryFieldData)getNameValueField().getValueField());
    }

    /** Returns the value part of the name-value field.
     */
    @Override
    public FieldFacade getNaturalValue() {
        return getValue();
    }
    
    /** Returns the children of the value part of the name-value field.
     */
    @Override
    public Collection<? extends FieldFacade> getNaturalChildren() {
        // Natural children come from the value part only; the name is not included.
        return getValue().getChildren();
    }

    /** Returns the "name=value" representation of the name-value pair.
     */
    @Override
    public String toString() {
        return getName().getStringValue() + "=" + getValue().getStringValue();
    }
}
