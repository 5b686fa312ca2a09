package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * This exception is thrown when, in the course of inserting multiple
 * objects into a field, two trees are encountered which overlap. Atomic
 * data sources may not overlap (since there is no insertion point within
 * them)
 *
 */
public class DataSourceReplacementTreeConflictException extends DataSourceReplacementException {
	/**
	 * The field whose insertion met the overlapping trees. The constructor does not check it for
	 * null.
	 */
	private final FieldFacade _field;
	public DataSourceReplacementTreeConflictException(FieldFacade field) {
		_field = field;
	}
	
	public FieldFacade getField() {
		return _field;
	}
}
