/*
 * Configures a name field whose text joins fixed name parts, with another field's current data
 * source placed between each adjacent pair of parts. configureField builds this list, skipping
 * parts that decode to no bytes, and encodes the parts in the name field's text charset when that
 * field is binary. It then sets a ConcatenatingDataSource on the context. The value field is
 * reported as the single dependency, and equality covers that field and the contents of the parts
 * array.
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

class DerivedNameAssignment extends Assignment
{
    /**
     * name_parts must hold at least one element, because configureField always reads index 0.
     */
    public DerivedNameAssignment(FieldFacade valuefield,
                                 String[] name_parts)
    {
        super();
        _value_field=valuefield;
        _name_parts=name_parts;
    }

    @Override
    public void configureField(AssignmentContext context)
    {
        // A name field that is not binary leaves the charset null for FixedValueSource.
        String charsetname=null;
        FieldFacade namefield=context.getField();
        if (namefield instanceof BaseBinaryFieldFacade)
        {
            charsetname=((BaseBinaryFieldFacade)namefield).getTextCharsetName();
        }
        DataSource dynamic_source=_value_field.getCurrentSource(true);
        // The capacity allows for n parts plus the n-1 copies of the value source placed between
        // them.
        List<DataSource> sources=new ArrayList<DataSource>(_name_parts.length*2);
        DataSourceInitializer dsinit=DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
        addPart(0, dsinit, charsetname, sources);
        // With the parts "user_" and "_id", the list becomes "user_", value source, "_id". With ""
        // and "x" it becomes value source, "x": the empty part is dropped, but the value source is
        // still inserted.
        for (int idx=1; idx<_name_parts.length; idx++)
        {
            sources.add(dynamic_source);
            addPart(idx, dsinit, charsetname, sources);
        }
        context.setFieldSource(new ConcatenatingDataSource(dsinit, sources));
    }
    
    private void addPart(int index, DataSourceInitializer dsinit, String csname, List<DataSource> sources)
    {
        String part=_name_parts[index];
        FixedValueSource source=new FixedValueSource(dsinit, part, csname);
        // Parts that decode to zero bytes are left out, so the concatenation holds no empty
        // pieces.
        if (source.getDecodedValue().length>0)
        {
            sources.add(source);
        }
    }

    @Override
    public Set<FieldFacade> getDependancies()
    {
        // The name's data source embeds the value field's source, which makes the value field its
        // dependency.
        return Collections.singleton(_value_field);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this==obj) return true;
        if (!super.equals(obj)) return false;
        // The cast relies on super.equals returning false for any object of another type.
        DerivedNameAssignment that=(DerivedNameAssignment)obj;
        return this._value_field.equals(that._value_field) &&
               Arrays.equals(this._name_parts, that._name_parts);
    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode agrees with the Arrays.equals check in equals, so equal assignments hash
        // alike.
        return super.hashCode() ^
               _value_field.hashCode() ^
               Arrays.hashCode(_name_parts);
    }
    
    private final FieldFacade _value_field;
    private final String[] _name_parts;
}
