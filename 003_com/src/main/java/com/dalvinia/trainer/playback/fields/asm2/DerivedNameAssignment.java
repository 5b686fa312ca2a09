/*
 * Makes a field's new data source by joining fixed text with another field's current value. The
 * name parts are placed around every copy of that value, and empty text parts are dropped. The
 * assignment declares the value field as its only dependency, so FieldAssignmentApplicator holds
 * it back until that field has been assigned.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <code>DerivedNameAssignment</code> identifies a new name value to be derived
 * from another field.
 */
class DerivedNameAssignment extends Assignment
{
    private final FieldFacade _value_field;

    /**
     * Text pieces that alternate with the value. N pieces surround N-1 copies of the value field's
     * source.
     */
    private final String[] _name_parts;

    public DerivedNameAssignment(final FieldFacade value_field,
                                 final String[] name_parts) {
        _value_field = value_field;
        _name_parts = name_parts;
    }

    @Override
    public void configureField(final AssignmentContext context) {
        // Fixed text is encoded in the target field's charset when it is binary, otherwise a null
        // charset name is passed.
        String charset_name = null;
        final FieldFacade field = context.getField();
        if(field instanceof BaseBinaryFieldFacade) {
            charset_name = ((BaseBinaryFieldFacade)field).getTextCharsetName();
        }

        final DataSource variable = _value_field.getCurrentSource(true);
        // For {"user_", "_id"} the result is "user_" + value + "_id". Two empty pieces yield the
        // value alone.
        final List<DataSource> parts = new ArrayList<DataSource>(_name_parts.length * 2);
        final DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
        addPart(0,init, charset_name, parts);
        for(int i = 1; i < _name_parts.length; ++i) {
            parts.add(variable);
            addPart(i, init, charset_name, parts);
        }

        context.setFieldSource(new ConcatenatingDataSource(init, parts));
    }

    private void addPart(final int index, final DataSourceInitializer init,
                         final String charset_name,
                         final List<DataSource> parts) {
        final String text = _name_parts[index];
        final FixedValueSource part = new FixedValueSource(init,text,charset_name);
        // Parts that decode to zero bytes are skipped, so a leading or trailing empty piece adds
        // no element.
        if(part.getDecodedValue().length > 0) {
            parts.add(part);
        }

    }

    @Override
    public Set<FieldFacade> getDependancies() {
        return Collections.singleton(_value_field);
    }

    @Override
    public boolean equals(final Object obj) {
        if(this == obj) {
            return true;
        }
        if(!super.equals(obj)) {
            return false;
        }
        final DerivedNameAssignment that = (DerivedNameAssignment) obj;
        return _value_field.equals(that._value_field) && Arrays.equals(_name_parts, that._name_parts);
    }

    @Override
    public int hashCode() {
        // XORs the same three components that equals compares, so equal assignments hash alike.
        return super.hashCode()  ^ _value_field.hashCode() ^ Arrays.hashCode(_name_parts);
    }
}
