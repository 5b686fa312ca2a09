/*
 * A binary facade over parsed composite data that is always its own composite. When writing, it
 * applies the field's encoding and then any whole-field sanitizing transform.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

public abstract class BaseCompositeBinaryFieldFacade extends BaseBinaryFieldFacade implements CompositeFieldFacade
{
	public BaseCompositeBinaryFieldFacade(final BaseFieldFacade parent, final FieldFacadeRelativeUID relative_uid,
			final String name, final ParsedCompositeFieldData<?> field)
	{
		super(parent, relative_uid, name, field);
	}

	@Override
	protected final CompositeFieldFacade asCompositeField()
	{
		return this;
	}

	@Override
	protected final CompositeFieldFacade convertToComposite()
	{
		return this;
	}

	private ParsedCompositeFieldData<?> getCompositeFieldData()
	{
		return (ParsedCompositeFieldData<?>) getField();
	}

	@Override
	protected DataSource configureEncoding(DataSource source)
	{
		// The base encoding is applied first, and the sanitizing transform then wraps that result;
		// with no sanitizing transform, the encoded source is returned unchanged.
		source = super.configureEncoding(source);
		ParsedCompositeFieldData<?> field = getCompositeFieldData();
		SanitizingTransform st = field.getWholeFieldEncoding();
		if (st == null)
		{
			return source;
		}
		return new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), source, st);
	}
}
