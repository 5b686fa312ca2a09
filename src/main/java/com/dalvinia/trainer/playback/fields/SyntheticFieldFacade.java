/*
 * Field facade that holds a data source directly rather than parsed field data, plus raw bytes
 * when created as a binary root. createBinaryRoot pairs the bytes with a recorded byte-array
 * source over the same array, while createInsertedFieldFacade holds only the given source.
 * setSource routes a replacement through applyReplacements, which rewrites this value's references
 * and then each ancestor's in turn. The binary view from convertToBinaryField reads the value at
 * lookup time, so replacements made after conversion show through it.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;

public class SyntheticFieldFacade extends BaseFieldFacade {
	private DataSource _value;
	private ByteBuffer _binary_value;
	/**
	 * Raw collection, null until setTypes is called, so getTypes returns null before then.
	 */
	private Collection _types;
	
	private SyntheticFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			byte[] binary_value,
			DataSource data_source_value) {
		super(parent, relative_uid, name);
		_value = data_source_value;
		if (binary_value != null) {
			// wrap shares the caller's array, so later changes to it show through the buffer; its
			// limit is the array length.
			_binary_value = ByteBuffer.wrap(binary_value, 0, binary_value.length);
		}
		
	}
	
	public static BaseBinaryFieldFacade createBinaryRoot(byte[] bytes) {
		return new SyntheticFieldFacade(null,
									new FieldFacadeRelativeUID("binary-root"), "root",
									bytes,
									new ByteArrayDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), bytes))
				.asBinaryField();
	}
	
	public static BaseFieldFacade createInsertedFieldFacade(BaseFieldFacade parent,
			FieldFacadeRelativeUID uid,
			DataSource ds) {
		// No bytes are passed, so convertToBinaryField returns null for inserted facades.
		return new SyntheticFieldFacade(parent, uid, uid.getValue(),
				null, ds);
	}

	@Override
	public FieldData getField() {
		return null;
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding) {
		return _value;
	}

	@Override
	public DataSource getRecordedSource() {
		return getCurrentSource(true);
	}

	@Override
	public void setSource(DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode) {
		DataSourceReplacementContext context =
				new DataSourceReplacementContext(replacementMode);
		// The current value is proposed for replacement by the new source under the given conflict
		// handler before replacements run up the chain.
		context.suggestReplacement(_value, source);
		applyReplacements(context);
	}
	
	public String getStringValue() {
		return _value.toString();
	}
	
	protected void applyReplacements(DataSourceReplacementContext context) {
		_value = _value.replaceReferences(context);
		if (_parent != null) {
			_parent.applyReplacements(context);
		}
	}
	
	protected BaseBinaryFieldFacade convertToBinaryField() {
		// Without raw bytes there is no binary view.
		if (_binary_value == null) return null;
		BinaryValueFieldData data = new BaseBinaryValueFieldData(_binary_value);
		return new BaseBinaryFieldFacade(this, new FieldFacadeRelativeUID("binary"), null, data) {
			protected DatasourceLookupResult lookupCurrentSource() {
				// A partitionable value is exposed as the partition from byte 0 to the byte
				// buffer's limit; any other value is used whole as a leaf.
				if (SyntheticFieldFacade.this._value instanceof PartitionableDataSource) {
					return new PartitionedDatasourceLookupResult(
							(PartitionableDataSource)SyntheticFieldFacade.this._value, 0,
							SyntheticFieldFacade.this._binary_value.limit(), data);
				} else {
					return new LeafDatasourceLookupResult(SyntheticFieldFacade.this._value, data);
				}
			}
		};
	}
	
	public void setTypes(Collection<FieldType> types) {
		// Copied into a HashSet, so duplicate types collapse and later changes to the caller's
		// collection are not seen; getTypes returns this set itself.
		_types = new HashSet<FieldType>(types);
	}
	
	@Override
	public Collection<FieldType> getTypes() {
		return _types;
	}
}
