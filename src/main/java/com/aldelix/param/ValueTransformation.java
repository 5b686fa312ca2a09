/*
 * Base for byte transformations of one field. An instance equals only another of the exact same
 * class with the same field name, and subclasses extend this check.
 */
package com.aldelix.param;

abstract class ValueTransformation {

	ValueTransformation(String field) {
		if(field == null) throw new NullPointerException("field");
		_field = field;
	}

	public abstract byte[] transform(byte[] source);
	
	
	public int hashCode() {
		return _field.hashCode()^getClass().hashCode();
	}
	
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && _field.equals(((ValueTransformation)obj)._field);
	}

	final String _field;
	
}
