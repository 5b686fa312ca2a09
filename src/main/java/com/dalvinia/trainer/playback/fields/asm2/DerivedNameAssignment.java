/*
 * Configures a name field whose value is built from fixed text pieces, with another field's
 * current data source placed between each adjacent pair of pieces, and reports that other field as
 * its only dependency.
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
	private final FieldFacade _value_field;
	/**
	 * Must hold at least one element, since configureField reads index 0 unconditionally.
	 */
	private final String[] _name_parts;

	public DerivedNameAssignment(FieldFacade valuefield, String[] name_parts)
	{
		super();
		_value_field = valuefield;
		_name_parts = name_parts;
	}

	@Override
	public void configureField(AssignmentContext context)
	{
		// Stays null for name fields without a binary form, and is passed to FixedValueSource as
		// null in that case.
		String charsetname = null;
		FieldFacade namefield = context.getField();
		if (namefield instanceof BaseBinaryFieldFacade)
		{
			charsetname = ((BaseBinaryFieldFacade) namefield).getTextCharsetName();
		}
		final DataSource dynamic_source = _value_field.getCurrentSource(true);
		final List<DataSource> sources = new ArrayList<DataSource>(_name_parts.length * 2);
		final DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		addPart(0, dsinit, charsetname, sources);
		// For parts {id_, _x} the sources become id_, dynamic, _x; the dynamic source is still
		// inserted when a neighbouring part is empty and gets dropped.
		for (int idx = 1; idx < _name_parts.length; idx++)
		{
			sources.add(dynamic_source);
			addPart(idx, dsinit, charsetname, sources);
		}
		context.setFieldSource(new ConcatenatingDataSource(dsinit, sources));
	}

	private void addPart(int index, DataSourceInitializer dsinit, String csname, List<DataSource> sources)
	{
		final String part = _name_parts[index];
		final FixedValueSource source = new FixedValueSource<>(dsinit, part, csname);
		// Empty pieces are left out, so the concatenation holds no zero-length fixed sources.
		if (source.getDecodedValue().length > 0)
		{
			sources.add(source);
		}
	}

	@Override
	public Set<FieldFacade> getDependancies()
	{
		return Collections.singleton(_value_field);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// The cast below depends on super.equals returning false for any object that is not a
		// DerivedNameAssignment.
		if (!super.equals(obj))
			return false;
		DerivedNameAssignment that = (DerivedNameAssignment) obj;
		if (!_value_field.equals(that._value_field))
			return false;
		if (!Arrays.equals(_name_parts, that._name_parts))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() ^ _value_field.hashCode() ^ Arrays.hashCode(_name_parts);
	}
}
