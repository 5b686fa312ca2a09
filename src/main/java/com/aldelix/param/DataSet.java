package com.aldelix.param;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.SparseArrayList;
import com.dalvinia.util.Utils;
import com.dalvinia.util.generators.DataGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

/**
 * A DataSet represents a block of rows and columns of data that can be referenced by 
 * {@link Parameter}s for testing. The DataSet contains fields, where each
 * field has a distinct name.
 */
public class DataSet implements Serializable, iNamed {
	/*
	 * Implementation Note: This class maintains the data for a data set
	 * in column-format - i.e., each field has an array of values, they
	 * are not stored as "rows".
	 */

	/**
	 * Creates a new data source.
	 */
	public DataSet(String name, String[] field_names, String[][] values) {
		// The String[][] values are converted to byte arrays by setContent, so every other method
		// can treat the columns as byte[][].
		_name = name;
		setContent(field_names, values);
	}

	/**
	 * Creates a new data source.
	 */
	public DataSet(String name, String[] field_names, byte[][][] values) {
		_name = name;
		// The names must be set first, because setValues checks the number of columns against
		// _field_names.
		_field_names = field_names;
		setValues(values);
	}

	/**
	 * Creates a DataSet with the specified number of rows, all values empty. This method can
	 * be used to quickly create a dataset with a large number of rows and fill
	 * in specific values afterwards.
	 */
	public static DataSet createWithBlankValues(String name, String[] field_names, int num_rows) {
		// Every cell refers to the same shared EMPTY_DATA array. Cells must be replaced through
		// setValue and never written in place.
		byte[][][] values = new byte[field_names.length][num_rows][];
		for (byte[][] column : values) {
			Arrays.fill(column, ByteArrayUtils.EMPTY_DATA);
		}
		return new DataSet(name, field_names, values);
	}

	/**
	 * Returns true if the specified {@link ParamID} refers to a field in this
	 * DataSet. This method just confirms that the ParamID <u>matches</u> this
	 * DataSet - it does not confirm whether the returned value would actually
	 * exist or not.
	 */
	public boolean matches(ParamID paramid) {
		// The dataset name is checked first. Field names are then matched exactly, so case
		// matters.
		if (! paramid.getDataset().equals(_name)) return false;
		for (String field_name : _field_names) {
			if (paramid.getField().equals(field_name)) return true;
		}
		return false;
	}

	/**
	 * Return the name of the DataSet that is used to reference the dataset from {@link Parameter}s and determine {@link ParamID}s.
	 */
	@Override
	public String getName() { return _name; }

	/**
	 * Set the name for the dataset. 
	 */
	@Override
	public void setName(String name) {
		if (name.startsWith("#")) throw new IllegalArgumentException("DataSet names cannot begin with '#'");
		_name = name;
		_last_modified = System.currentTimeMillis();
	}
	private String _name;

	/**
	 * Get the field names for this DataSet (the internal array, not a copy)
	 */
	public String[] getFieldNames() { return _field_names; }
	private String[] _field_names;

	/**
	 * Returns the number of fields in the dataset.
	 */
	public int getNumberFields() { return _field_names.length; }

	/**
	 * Returns the number of rows in the dataset.
	 */
	public int getNumberRows() {
		// All columns are kept at the same length, so the first column gives the row count. A set
		// with no fields has 0 rows.
		if (_values.length > 0) {
			return (_values[0]).length;
		}
		return 0;
	}

	/**
	 * Set the name of a field in this DataSet
	 */
	public void setFieldName(int index, String name) {
		_field_names[index] = name;
		_last_modified = System.currentTimeMillis();
	}

	/**
	 * Get the name of a field in this DataSet
	 */
	public String getField(int index) {
		return _field_names[index];
	}

	/**
	 * Returns the value of a single field (column) in the DataSet.
	 * @param field_index The index of the field to retrieve. 
	 * @param row The row in the DataSet to retrieve. The first row has an index of 0.
	 */
	public String getValue(int field_index, int row) {
		// This decodes with the platform default charset, the same one String.getBytes() uses in
		// setValue. The text survives a round trip only on one platform.
		return new String((byte[]) (_values[field_index])[row]);
	}

	/**
	 * Returns the value of a field (column) in the DataSet.
	 * @param field_name The name of the field to retrieve. 
	 * @param row The row in the DataSet to retrieve. The first row has an index of 0.
	 */
	public String getValue(String field_name, int row) {
		int field_index = getFieldIndex(field_name);
		if (field_index == -1) throw new IllegalArgumentException("There is no field named " + field_name);
		return new String((byte[]) (_values[field_index])[row]);
	}

	/**
	 * Return the value for a field as an array of bytes. The returned byte[] array is
	 * readonly and is maintained by the DataSet to conserve memory.
	 * @param field_index The index of the field to retrieve. 
	 * @param row The row in the DataSet to retrieve. The first row has an index of 0.
	 */
	public byte[] getByteValue(int field_index, int row) {
		return (byte[]) (_values[field_index]) [row];
	}
	
	/**
	 * Returns the values of a single field (column) in the DataSet.
	 * @param field_name The name of the field to retrieve. 
	 */
	public String[] getValues(String field_name) {
		int field_index = getFieldIndex(field_name);
		if (field_index == -1) throw new IllegalArgumentException("There is no field named " + field_name);
		String[] values = new String[_values[field_index].length];
		for (int i = 0; i < _values[field_index].length; i++) {
			values[i] = new String((byte[]) _values[field_index][i]);
		}
		return values;
	}

	/**
	 * Replaces the values stored in the DataSet for a field.
	 * @param field_name The name of the field to replace. 
	 * @param values The new values for the specified field.
	 */
	public void setValues(String field_name, String[] values) {
		int field_index = getFieldIndex(field_name);
		if (field_index == -1) throw new IllegalArgumentException("There is no field named " + field_name);
		setValues(field_index, Arrays.asList(values));
	}
	
	/**
	 * Replaces the values stored in the DataSet for a field. Fields that are shorter than
	 * the longest field are extended with "empty" values, not clones of existing values.
	 * Rows that are entirely empty are then removed.
	 * NOTE: This method replaces ONLY the specified field.
	 * @param field_index The index of the field to replace. 
	 * @param values The new values for the specified field.
	 */
	public void setValues(int field_index, List<String> values) {
		byte[][] byte_values = new byte[values.size()][];
		ListIterator<String> li = values.listIterator();
		while (li.hasNext()) {
			int idx = li.nextIndex();
			byte_values[idx] = li.next().getBytes();
		}
		// This column may now be shorter or longer than the others. Padding and pruning bring
		// every column back to the same length. For example, giving 7 values to a field in a 5-row
		// set pads the other fields to 7 rows. Rows 5 and 6 are then dropped if all their values
		// are blank.
		_values[field_index] = byte_values;
		fillPartialRows();
		pruneEmptyRows();
		_last_modified = System.currentTimeMillis();
	}

	/**
	 * Replaces the values stored in the DataSet for all fields.
	 * @param values The new values for the DataSet, one array of values per field. 
	 */
	public void setValues(byte[][][] values) {
		// Only the number of columns is checked here. The caller must supply columns of equal
		// length, because getNumberRows reads only the first one.
		if (_field_names.length != values.length) throw new IllegalArgumentException("The field_names and values parameters must have the same length (1st dimension).");
		_values = values;
		_last_modified = System.currentTimeMillis();
	}
	
	/**
	 * Return the internal array directly.
	 * The caller should not change the values of the array.
	 */
	public byte[][][] peekValues() {
		// This cast succeeds only after cleanupValues has replaced any String data with a real
		// byte[][][].
		return (byte[][][]) _values;
	}
	
	/**
	 * Return a copy of the internal array - the top level array and each field's array are
	 * duplicated, but the values themselves are not copied.
	 */
	public byte[][][] getCopyOfValues() {
		byte[][][] values = peekValues();
		byte[][][] copy = new byte[values.length][][];
		for (int col = values.length - 1; col >= 0; col--) {
			// The cell arrays stay shared with this set. This is harmless only because cells are
			// replaced, never written in place.
			copy[col] = values[col].clone();
		}
		return copy;
	}
	
	/**
	 * Replaces <u>all</u> the values of a DataSet
	 * @param field_names The names of the fields in the DataSet.
	 * @param values The new values for the DataSet, one array of values per field. 
	 */
	public void setContent(String[] field_names, String[][] values) {
		if (field_names.length != values.length) throw new IllegalArgumentException("The field_names and values parameters must have the same length (1st dimension).");
		_field_names = field_names;
		// Until cleanupValues runs, _values briefly holds a String[][].
		_values = values;
		cleanupValues();
		_last_modified = System.currentTimeMillis();
	}

	/**
	 * Returns the time that the DataSet was last changed in numeric form (the same as
	 * returned by System.currentTimeMillis();
	 */
	public long getLastModified() { return _last_modified; }

	/**
	 * Looks for partial vectors, value vectors whose length is less than the maximum number of rows
	 * and extends them to be the same length
	 */
	private void fillPartialRows() {
		int max_rows = findMaxRows();
		for (int i = 0; i < _values.length; i++) {
			byte[][] field = (byte[][]) _values[i];
			if (field.length < max_rows) {
				byte[][] new_field = new byte[max_rows][];
				System.arraycopy(field, 0, new_field, 0, field.length);
				for(int z = field.length; z < new_field.length; z++) {
					new_field[z] = ByteArrayUtils.EMPTY_DATA;
				}
				_values[i] = new_field;
			}
		}
		_last_modified = System.currentTimeMillis();
	}
	private int findMaxRows() {
		int max_rows = 0;
		// Columns are read as Object[] because _values is declared as Object[][].
		for (Object[] field : _values) {
			if (field.length > max_rows) max_rows = field.length;
		}
		return max_rows;
	}
	
	/** Replaces the value stored in a particular field and row of a DataSet. */
	public void setValue(int row, int field, String value) {
		setValue(row, field, value.getBytes());
		_last_modified = System.currentTimeMillis();
	}
	
	/** Replaces the value stored in a particular field and row of a DataSet. */
	public void setValue(int row, int field, byte[] value) {
		// The array is stored as given, not copied, so the caller must not change it afterwards.
		_values[field][row] = value;
		_last_modified = System.currentTimeMillis();
	}

	/** Returns the field number (its 0-based ordinal position in the field list) of a particular field. */
	public int getFieldIndex(String field_name) {
		for(int i = 0; i < _field_names.length; i++) {
			// If two fields share a name, the first one wins. A null name matches nothing and
			// gives -1.
			if (_field_names[i].equals(field_name)) return i;
		}
		return -1;
	}

	/** Returns the ParamID corresponding to this DataSet and the specified field */
	public ParamID getParamID(String field_name) {
		if (getFieldIndex(field_name) == -1) throw new IllegalArgumentException("There is no field '" + field_name + " in dataset " + _name);
		return new ParamID(_name, field_name);
	}
	
	/**
	 * Maps the name of each field to the specified subset of its binary values.
	 */
	void mapFields(Map<? super String, byte[][]> contents, int from, int length) {
		for (int field = getNumberFields() - 1; field >= 0; field--) {
			byte[][] column = (byte[][]) _values[field];
			// When the range covers the whole column, the map gets the internal array itself.
			// Otherwise a copy is made. For example, from=2 and length=3 copies rows 2 to 4. A
			// range past the end makes System.arraycopy throw.
			if (from != 0 || length != column.length) {
				
				byte[][] smaller = new byte[length][];
				System.arraycopy(column, from, smaller, 0, smaller.length);
				column = smaller;
			}
			contents.put(getField(field), column);
		}
	}
	
	/** 
	 * Adds a new field to the dataset. 
	 */
	public void addField(String name) {
		// The null check can come second because String.equals(null) is false, so a null name
		// gives -1 here.
		if (getFieldIndex(name) >= 0) {
			throw new IllegalArgumentException("DataSet.addField() - field already exists: " + name);
		}
		if (name == null) {
			throw new NullPointerException("name");
		}

		String[] names = ArrayUtils.addToStringArray(_field_names, name);
		
		byte[][] column = new byte[getNumberRows()][];
		Arrays.fill(column, ByteArrayUtils.EMPTY_DATA);
		
		// The new arrays are assigned only after both are built, so a failure leaves the set
		// unchanged.
		byte[][][] values = ArrayUtils.addTo(peekValues(), column);
		_field_names = names;
		_values = values;
		
		_last_modified = System.currentTimeMillis();
	}

	/** 
	 * Removes a single field from the dataset. 
	 */
	public void removeField(String name) {
		// An unknown name gives -1, which removeField(int) rejects with IllegalArgumentException.
		removeField(getFieldIndex(name));
		_last_modified = System.currentTimeMillis();
	}

	/** 
	 * Removes a single field from the dataset. 
	 */
	public void removeField(int index) {
		if (index < 0 || index >= getNumberFields()) {
			throw new IllegalArgumentException("DataSet.removeField() - can't remove field #" + index + " - it doesn't exist");
		}
		String[] names = ArrayUtils.removeIndex(_field_names, index);
		Object[][] values = ArrayUtils.removeIndex(_values, index);
		_field_names = names;
		_values = values;
		_last_modified = System.currentTimeMillis();
	}

	/**
	 * Adds a new row with the default value to the end of the dataset.
	 * @param default_value The value to use for the new row (per field)
	 * @return returns the index of the new row
	 */
	public int addRow(String default_value) {
		// With no fields the loop never runs and -1 is returned. Each field gets its own byte
		// array from a separate getBytes() call.
		int row_num = -1;
		for (int field = 0; field < _values.length; field++) {
			int num_rows = _values[field].length;
			byte[][] new_values = new byte[num_rows + 1][];
			System.arraycopy(_values[field], 0, new_values, 0, num_rows);
			new_values[num_rows] = default_value.getBytes();
			_values[field] = new_values;
			row_num = num_rows;
		}
		_last_modified = System.currentTimeMillis();
		return row_num;
	}

	/** 
	 * Inserts one or more rows into this dataset. 
	 */
	public void addRows(int start_index, int nrows) {
		
		if (start_index < 0) {
			throw new IllegalArgumentException("starting row: " + start_index);
		}
		if (nrows < 1) {
			throw new IllegalArgumentException("nrows: " + nrows);
		}
		// The top-level array is cloned so _values is swapped only once every column has its rows
		// inserted.
		byte[][][] new_values = peekValues().clone();
		byte[][] insert_per_field = new byte[nrows][];
		Arrays.fill(insert_per_field, ByteArrayUtils.EMPTY_DATA);
		for(int field = 0; field < _values.length; field++) {
			byte[][] oldrows = new_values[field];
			byte[][] newrows = ArrayUtils.insert(oldrows, insert_per_field, start_index);
			new_values[field] = newrows;
		}
		_values = new_values;
		
		_last_modified = System.currentTimeMillis();
	}
	
	//Accessors and Mutators
	/**
	 * Returns true when data from rows can be used more than once.  Default=true
	 */
	public boolean isReusable() { return _reusable; }
	/**
	 * Indicate whether data from rows can be used more than once.  Default=true
	 */
	public void setReusable(boolean reusable) {
		_reusable = reusable;
		_last_modified = System.currentTimeMillis();
	}
	private boolean _reusable = true;

	public boolean isSharable() { return _sharable; }
	/**
	 * Indicate whether data from one row shall be available for use only by one user, 
	 * or can be shared among multiple user threads.  Default=false
	 */
	public void setSharable(boolean sharable) {
		// A sharable set must be reusable. Set reusable first when turning both on.
		if (sharable && ! _reusable) throw new IllegalArgumentException("For a DataSet to be 'sharable', it must be reusable.");
		_sharable = sharable;
		_last_modified = System.currentTimeMillis();
	}
	private boolean _sharable = false;

	public int getLifespan() { return _lifespan; }
	/**
	 * Identifies how long the data is still valid.
	 */
	public void setLifespan(int lifespan) { 
		// Valid lifespans run from LIFESPAN_VU (-1) to LIFESPAN_SINGLE (3).
		if (lifespan < MIN_LIFESPAN || lifespan > LIFESPAN_SINGLE) { 
			throw new IllegalArgumentException(lifespan + " is not a valid lifespan."); 
		}
		_lifespan = lifespan;
		_last_modified = System.currentTimeMillis();
	}
	private int _lifespan = LIFESPAN_BC;

	/**
	 * This returns the lowest unused "fieldN", starting at 1. For example, with field1 and field3
	 * present it returns field2.
	 */
	public String getNextFieldName() {
		int count = 1;
		while (true) {
			String name = "field" + count;
			if (getFieldIndex(name) == -1) {
				return name;
			}
			count++;
		}
	}
	/**
	 * This is true when this set has every field name of existing_set. Extra fields, field order
	 * and rows are not considered.
	 */
	public boolean isCompatableForReplacement(DataSet existing_set) {
		int num_fields = existing_set.getNumberFields();
		for(int i = 0; i < num_fields; i++) {
			String field_name = existing_set.getField(i);
			if (this.getFieldIndex(field_name) == -1) {
				return false;
			}
		}
		return true;
	}

	/** Converts data read in older formats (String values) into the byte[] format.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Older streams may hold String columns, which must become byte arrays before any method
		// casts _values.
		in.defaultReadObject();
		cleanupValues(); // cleans up data loaded from old projects
	}
	
	private void cleanupValues() {
		// instanceof tests the runtime array type, so String[][] and mixed Object[][] data both go
		// on to conversion.
		if (_values instanceof byte[][][]) return;
		byte[][][] new_values = new byte[_values.length][][];
		for (int field = 0; field < _values.length; field++) {
			new_values[field] = convertColumn(_values[field]);
		}
		_values = new_values;
		_last_modified = System.currentTimeMillis();
	}

	/**
	 * Converts a column whose values may be Strings into a column of byte arrays.
	 */
	private static byte[][] convertColumn(Object[] column) {
		if (column instanceof byte[][]) return (byte[][]) column;
		byte[][] newcolumn = new byte[column.length][];
		for(int row = 0; row < column.length; row++) {
			Object convert = column[row];
			if (convert instanceof String) {
				newcolumn[row] = ((String) convert).getBytes();
			} else {
				// Any element that is neither a String nor a byte[] makes this cast throw
				// ClassCastException.
				newcolumn[row] = (byte[]) convert;
			}
		}
		return newcolumn;
	}
	
	public static int getLifespanIDForIndex(int index) {
		// A descriptor index is the lifespan ID plus one. For example, index 0 maps to LIFESPAN_VU
		// (-1) and index 4 to LIFESPAN_SINGLE (3).
		int id = index - 1;
		if (id < MIN_LIFESPAN || id > LIFESPAN_SINGLE) throw new IllegalArgumentException("Dataset lifespan index '" + index + "' does not exist.");
		return id;
	}
	public static int getLifespanIndexForID(int id) {
		if (id < MIN_LIFESPAN || id > LIFESPAN_SINGLE) throw new IllegalArgumentException("Dataset lifespan ID '" + id + "' does not exist.");
		return id + 1;
	}
	
	public static String getLifespanDescriptorForIndex(int index) {
		getLifespanIDForIndex(index); // this just verifies the index is in bounds
		// This is indexed by position, not ID, so LIFESPAN_DESCRIPTOR[0] describes LIFESPAN_VU.
		return LIFESPAN_DESCRIPTOR[index];
	}
	public static int getNumberLifespans() {
		return LIFESPAN_DESCRIPTOR.length;
	}
	public static String[] getLifespanNames() {
		// The array is cloned so callers cannot change the shared table.
		return LIFESPAN_DESCRIPTOR.clone();
	}

	/** The values for the field lifespans. lifespans in the range MIN_LIFESPAN - LIFESPAN_SINGLE are valid */
	public static final int LIFESPAN_VU = -1, LIFESPAN_BC = 0, LIFESPAN_WP = 1, LIFESPAN_URL = 2, LIFESPAN_SINGLE = 3;
	static final int MIN_LIFESPAN = LIFESPAN_VU;
	/**
	 * The order must follow ID + 1, from LIFESPAN_VU up to LIFESPAN_SINGLE.
	 */
	private static final String[] LIFESPAN_DESCRIPTOR = {
		TextFactory.getText("Virtual_User"), 
		TextFactory.getText("Testcase"), 
		TextFactory.getText("Web_Page"), 
		TextFactory.getText("URL"), 
		TextFactory.getText("Single_Use")
	};

	public DatasetImportConfiguration getImportConfig() {
		return _import_config;
	}
	public void setImportConfig(DatasetImportConfiguration import_config) {
		_import_config = import_config;
	}
	private DatasetImportConfiguration _import_config = null;
	
	/**
	 * Replaces the data in a DataSet with that from another dataset. 
	 */
	public void importData(DataSet other_set) {
		// The arrays are shared with other_set, not copied, so an in-place setValue on either set
		// shows in both. Lifespan, flags and generators are left as they were.
		_field_names = other_set._field_names;
		_values = other_set._values;
		_last_modified = System.currentTimeMillis();
	}

	/**
	 * Duplicates a dataset under a new name.
	 */
	public static DataSet copy(DataSet set, String new_name) {
		// Names and columns are copied, but the cell arrays are shared. Metadata is not carried
		// over, so the copy keeps its own fresh instance.
		DataSet new_set = new DataSet(new_name, set.getFieldNames().clone(), set.getCopyOfValues());
		new_set._lifespan = set._lifespan;
		new_set._import_config = set._import_config;
		new_set._reusable = set._reusable;
		new_set._sharable = set._sharable;
		if (set._generators != null) {
			new_set._generators = (SparseArrayList<DataGenerator>) set._generators.clone();
		}
		return new_set;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("DataSet " + _name + ": ");
		int number_fields = getNumberFields();
		for(int i = 0; i < number_fields; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(getField(i));
		}
		buffer.append("\n");
		buffer.append("-----------------------------------------------------------------");
		buffer.append("\n");
		for(int row = 0; row < getNumberRows(); row++) {
			for(int column = 0; column < number_fields; column++) {
				if (column > 0) {
					buffer.append(", ");
				}
				buffer.append(getValue(column, row));
			}
			buffer.append("\n");
		}
		return buffer.toString();
	}
	
	public ResourceMetadata getMetadata() {
		// Field initializers do not run when an object is deserialized, so data saved without
		// metadata arrives with null here.
		if (_metadata == null) {
			_metadata = new ResourceMetadata();
			_metadata.setCreationTimestamp(0); // it has no creation date
			_metadata.setNew(false); // it's probably not new if we need to create the metadata. It's better to suppress 'New' than
			// to mark new all changed datasets.
		}
		return _metadata;
	}
	private ResourceMetadata _metadata = new ResourceMetadata();
	
	/**
	 * Removes entirely empty rows from a dataset. This can be used to clean up datasets that were generated in
	 * some other way & possibly padded out with blank rows.
	 */
	public int pruneEmptyRows() {
		
		ArrayList<Integer> empty_rows = new ArrayList<Integer>();
		int num_fields = getNumberFields();
		int num_rows = getNumberRows();
		for(int row = 0; row < num_rows; row++) {
			boolean row_empty = true;
			fieldloop: for(int field = 0; field < num_fields; field++) {
				String value = getValue(field, row);
				// A row is blank when every value is empty or only whitespace, by trim(), so
				// spaces and control characters count as blank.
				if (value != null && value.length() > 0 && value.trim().length() > 0) {
					row_empty = false;
					break fieldloop;
				}
			}
			if (row_empty) empty_rows.add(row);
		}

		_last_modified = System.currentTimeMillis();
		// With no empty rows this removes nothing and returns 0.
		return removeRows(ArrayUtils.toArray(empty_rows));
	}
	
	/**
	 * Compares the values in two rows of a dataset to see if they are identical. The two row indexes may be equal to each
	 * other. If the row index for either parameters is invalid, an IndexOutOfBoundsException is thrown. An IndexOutOfBoundsException
	 * will also be thrown if called with a dataset containing no rows or where the number of rows is lowered during execution
	 * by another thread.
	 */
	public boolean rowsEqual(int r1, int r2) {
		int last_row = getNumberRows() - 1;
		if (last_row < 0) throw new IndexOutOfBoundsException("Dataset is empty");
		if (! Utils.checkBoundries(0, r1, last_row)) throw new IndexOutOfBoundsException("Invalid Row " + r1);
		// Equal indexes return true once r1 is known to be valid, so r2 is bounds-checked only
		// when it differs.
		if (r1 == r2) return true;
		if (! Utils.checkBoundries(0, r2, last_row)) throw new IndexOutOfBoundsException("Invalid Row " + r2);
		
		// Any field that differs ends the comparison early.
		for (int f = getNumberFields() - 1; f >= 0; f--) {
			if (! ByteArrayUtils.equals(getByteValue(f, r1), getByteValue(f, r2))) return false;
		}
		
		return true;
	}
	
	/**
	 * Removes the specified rows from this dataset.
	 * @return returns the number of rows that were removed
	 */
	public int removeRows(int[] indexes) {
		int current_length = getNumberRows();
		// Every index is checked before any column is rebuilt, so a rejected call changes nothing.
		for (int index : indexes) {
			if (index < 0 || index >= current_length) throw new IllegalArgumentException("cannot remove row " + index + " from a dataset with "+ current_length + " rows.");
		}
		int num_fields = getNumberFields();
		byte[][][] new_values = new byte[num_fields][][];
		for (int field = 0; field < num_fields; field++) {
			new_values[field] = ArrayUtils.removeIndices((byte[][]) _values[field], indexes);
		}
		_values = new_values;
		_last_modified = System.currentTimeMillis();
		return indexes.length;
	}

	/** Reorders the rows in this dataset in a random order. */
	public void shuffleRows() {
		Random rand = new Random();
		// This is a one-row buffer with one slot per field, used to hold a row while it is
		// swapped.
		Object[][] rowcopy = new Object[getNumberFields()][1];
		// This is a Fisher-Yates shuffle. Each row from the last down to 1 swaps with a random row
		// from 0 to row, inclusive. For example, with 4 rows, row 3 picks from 0 to 3. Row 0 needs
		// no step.
		for (int row = getNumberRows() - 1; row > 0 ; row--) {
			int swaprow = rand.nextInt(row + 1);
			if (swaprow != row) {
				// Every field moves together, so each row keeps its values aligned.
				copyRowToBuffer(_values, row, rowcopy, 0);
				copyRowToBuffer(_values, swaprow, _values, row);
				copyRowToBuffer(rowcopy, 0, _values, swaprow);
			}
		}
		_last_modified = System.currentTimeMillis();
	}
	
	private static void copyRowToBuffer(Object[][] source, int sourcerow, Object[][] target, int targetrow) {
		// Both buffers must have the same number of fields.
		if (source.length != target.length) throw new IllegalArgumentException("Incompatible buffers: " + source.length + " != " + target.length);
		for (int field = source.length - 1; field >= 0; field--) {
			target[field][targetrow] = source[field][sourcerow];
		}
	}

	/**
	 * Returns the data generator for a particular DataSet column.  If there is no
	 * data generator for the column, null is returned.
	 */
	public DataGenerator getDataGenerator(int column) {
		// Data saved without generators deserializes this as null, so it is created here.
		if (_generators == null) _generators = new SparseArrayList<DataGenerator>();
		DataGenerator generator = null;
		try {
			generator = _generators.get(column);
		}catch (IndexOutOfBoundsException ex){}
		return generator;
	}
	
	/**
	 * Sets the data generator for a particular DataSet column
	 */
	public void setDataGenerator(int column, DataGenerator generator) {
		if (_generators == null) _generators = new SparseArrayList<DataGenerator>();
		_generators.set(column, generator);
	}
	private SparseArrayList<DataGenerator> _generators = new SparseArrayList<DataGenerator>();

	/**
	 * This returns the lowest "Dataset N" name not found in repo, trying N = 1, 2, and so on.
	 */
	public static String getNextDataSetName(Repository repo) {
		String root_name = TextFactory.getText("Dataset");
		int count = 1;
		while (true) {
			String name = root_name + " " + count;
			DataSet ds = repo.getDataset(name);
			if (ds == null) return name;
			count++;
		}
	}

	/**
	 * This is declared as Object[][] so older String[][] data can be read. After cleanupValues it
	 * always holds a byte[][][].
	 */
	private Object[][] _values;
	private long _last_modified = System.currentTimeMillis();
	private static final long serialVersionUID = -6657776663708126413L;
}
