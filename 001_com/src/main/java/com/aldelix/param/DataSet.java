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
 * Values are stored column-major as _values[field][row], one byte array per cell, and every column
 * is expected to hold the same number of rows. Mutators update _last_modified so that changes can
 * be detected.
 */
public class DataSet implements Serializable, iNamed
{
  private String _name;

  public DataSet( String name, String [] field_names, String [][] values )
  {
    _name = name;
    setContent( field_names, values );
  }

  /**
   * _field_names must be assigned before setValues, which checks the number of columns against it.
   * Neither array is copied.
   */
  public DataSet( String name, String [] field_names, byte [][][] values )
  {
    _name = name;
    _field_names = field_names;
    setValues( values );
  }

  public static DataSet createWithBlankValues( String name, String [] field_names, int num_rows )
  {
    // Every cell shares the single EMPTY_DATA instance; for example, 2 fields and 3 rows give 6
    // cells that all point at one array.
    byte [][][] values = new byte[field_names.length][num_rows][];
    for( byte [][] column : values )
    {
      Arrays.fill( column, ByteArrayUtils.EMPTY_DATA );
    }
    return new DataSet( name, field_names, values );
  }

  public boolean matches( ParamID paramid )
  {
    // True only when both the dataset name and one of its field names match exactly.
    if( paramid.getDataset().equals( _name ) )
    {
      for( String field_name : _field_names )
      {
        if( paramid.getField().equals( field_name ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  /**
   * Set/change the name of this object.
   *
   * @param name
   *          is the new name for this object.
   * @throws IllegalArgumentException
   *           if the name starts with a '#' character.
   */
  @Override
  public void setName( String name )
  {
    if( name.startsWith( "#" ) )
    {
      throw new IllegalArgumentException( "DataSet names cannot begin with '#'" );
    }
    _name = name;
    _last_modified = System.currentTimeMillis();
  }

  public String [] getFieldNames()
  {
    return _field_names;
  }

  public int getNumberFields()
  {
    return _field_names.length;
  }

  public int getNumberRows()
  {
    // The row count is taken from the first column, so it is right only while all columns have
    // equal length. With no fields it is 0.
    if( _values.length > 0 )
    {
      return _values[0].length;
    }
    else
    {
      return 0;
    }
  }

  public void setFieldName( int index, String name )
  {
    _field_names[index] = name;
    _last_modified = System.currentTimeMillis();
  }

  public String getField( int index )
  {
    return _field_names[index];
  }

  public String getValue( int field_index, int row )
  {
    // Bytes are decoded with the platform default charset, the same one getBytes() uses when
    // values are stored from strings.
    return new String( (byte []) _values[field_index][row] );
  }

  public String getValue( String field_name, int row )
  {
    int field_index = getFieldIndex( field_name );
    if( field_index == -1 )
    {
      throw new IllegalArgumentException( "There is no field named " + field_name );
    }
    return new String( (byte []) _values[field_index][row] );
  }

  public byte [] getByteValue( int field_index, int row )
  {
    return (byte []) _values[field_index][row];
  }

  public String [] getValues( String field_name )
  {
    int field_index = getFieldIndex( field_name );
    if( field_index == -1 )
    {
      throw new IllegalArgumentException( "There is no field named " + field_name );
    }

    String [] values = new String [ _values[field_index].length ];
    for( int i = 0; i < _values[field_index].length; i++ )
    {
      values[i] = new String( (byte []) _values[field_index][i] );
    }
    return values;
  }

  public void setValues( String field_name, String [] values )
  {
    int field_index = getFieldIndex( field_name );
    if( field_index == -1 )
    {
      throw new IllegalArgumentException( "There is no field named " + field_name );
    }

    setValues( field_index, Arrays.asList( values ) );
  }

  /**
   * Set the values of a field with the provided list. The field is replaced by the list's values; afterwards all fields shorter than the
   * longest one are padded with empty values, and rows that are empty in every field are removed.
   *
   * @param field_index
   *          the index of the field (column) to set
   * @param values
   *          the values to be set
   */
  public void setValues( int field_index, List<String> values )
  {
    byte [][] byte_values = new byte[values.size()][];
    for( ListIterator<String> li = values.listIterator(); li.hasNext(); )
    {
      int idx = li.nextIndex();
      // nextIndex() is read before next(), so each value lands at its own list position.
      byte_values[idx] = li.next().getBytes();
    }

    // Order matters here. Padding first makes every column as long as the longest, so
    // pruneEmptyRows, which walks rows by the first column's length and reads every field, neither
    // misses rows nor runs past a shorter column. For example, if field 0 has 2 rows and field 1
    // is set to 4 values, field 0 grows to 4 with empty values, and any of rows 2 and 3 that are
    // blank in field 1 are then removed.
    _values[field_index] = byte_values;
    fillPartialRows();
    pruneEmptyRows();
    _last_modified = System.currentTimeMillis();
  }

  public void setValues( byte [][][] values )
  {
    // Only the column count is checked; column lengths are not compared, and the array is stored
    // as given.
    if( _field_names.length != values.length )
    {
      throw new IllegalArgumentException( "The field_names and values parameters must have the same length (1st dimension)." );
    }
    _values = values;
    _last_modified = System.currentTimeMillis();
  }

  /**
   * Get a direct reference to the 3 dimensional byte array that holds the "values".
   * <p>
   * The 1st dimension is the list of fields. The 2nd dimension is each value for a field. The 3rd dimension is a byte[] representing a single
   * value.
   * <p>
   * The user of this object is strongly cautioned that any modifications made to the values of the byte arrays in the 3rd dimension will
   * change the dataset values. This method is useful for efficiency only; if it is not absolutely necessary to keep pristine copies of the
   * values, use #getValues(), instead.
   *
   * @return the values array itself. All changes to this will also affect the dataset.
   */
  public byte [][][] peekValues()
  {
    // The cast relies on _values holding a byte[][][] at runtime; setContent and readObject
    // convert other layouts through cleanupValues.
    return (byte [][][]) _values;
  }

  /**
   * Get a copy of the values of this dataset.
   * <p>
   * Each field's array of values is cloned, so values can be replaced in the copy without affecting the dataset. The byte arrays of the
   * individual values are shared with the dataset.
   *
   * @return a copy of the dataset values.
   */
  public byte [][][] getCopyOfValues()
  {
    byte [][][] values = peekValues();
    byte [][][] copy = new byte[values.length][][];
    for( int col = values.length - 1; col >= 0; col-- )
    {
      // Only the per-field arrays are cloned. For 3 fields that means 3 new row arrays, while
      // every cell's byte array stays shared.
      copy[col] = values[col].clone();
    }
    return copy;
  }

  /**
   * Replace all field names and values at the same time.
   *
   * @param field_names
   *          the names of the fields
   * @param values
   *          the values, one array per field
   */
  public void setContent( String [] field_names, String [][] values )
  {
    // Checked before anything is assigned, so a mismatch leaves the dataset unchanged.
    if( field_names.length != values.length )
    {
      throw new IllegalArgumentException( "The field_names and values parameters must have the same length (1st dimension)." );
    }

    _field_names = field_names;
    _values = values;
    // Converts the String[][] just stored into byte arrays, so that later byte[] casts on cells
    // succeed.
    cleanupValues();
    _last_modified = System.currentTimeMillis();
  }

  /**
   * Returns the time the dataset was last modified, as the number of milleseconds since midnight UTC January 1, 1970. If the dataset has never
   * been modified, then the time the object was first created is instead returned.
   *
   * @return long timestamp of the last modification to the dataset.
   */
  public long getLastModified()
  {
    return _last_modified;
  }

  private void fillPartialRows()
  {
    // Example: columns of 3 and 5 rows give max_rows 5. The first column then gets empty values at
    // rows 3 and 4 in a new array, and the caller's original array is left as it was.
    int max_rows = findMaxRows();
    for( int i = 0; i < _values.length; i++ )
    {
      byte [][] field = (byte [][]) _values[i];
      if( field.length < max_rows )
      {
        byte [][] new_field = new byte[max_rows][];
        System.arraycopy( field, 0, new_field, 0, field.length );
        for( int z = field.length; z < new_field.length; z++ )
        {
          new_field[z] = ByteArrayUtils.EMPTY_DATA;
        }
        _values[i] = new_field;
      }
    }
    _last_modified = System.currentTimeMillis();
  }

  private int findMaxRows()
  {
    // Stays 0 when there are no fields.
    int max_rows = 0;
    for( Object [] field : _values )
    {
      if( field.length > max_rows )
      {
        max_rows = field.length;
      }
    }
    return max_rows;
  }

  public void setValue( int row, int field, String value )
  {
    // Parameters are row first, then field, while storage is indexed [field][row].
    setValue( row, field, value.getBytes() );
    _last_modified = System.currentTimeMillis();
  }

  public void setValue( int row, int field, byte [] value )
  {
    // The array is stored by reference, so later changes to it change the dataset.
    _values[field][row] = value;
    _last_modified = System.currentTimeMillis();
  }

  // If there is no field with this name, just return -1.
  public int getFieldIndex( String field_name )
  {
    // Exact, case-sensitive match. With duplicate names the lowest index wins, and a null name
    // gives -1.
    for( int i = 0; i < _field_names.length; i++ )
    {
      if( _field_names[i].equals( field_name ) )
      {
        return i;
      }
    }
    return -1; // no such field
  }

  public ParamID getParamID( String field_name )
  {
    if( getFieldIndex( field_name ) == -1 )
    {
      throw new IllegalArgumentException( "There is no field '" + field_name + " in dataset " + _name );
    }
    return new ParamID( _name, field_name );
  }

  /**
   * Add the fields (columns) in the dataset to the map, keyed by their field names.
   * <p>
   * The 'from' and 'length' parameters specify the row range to add, i.e. 'from' is the first row that is added, and 'length' is the number of
   * rows added from there. Unless the range covers the whole field, the rows are copied into a new array.
   *
   * @param contents
   *          the map which is to hold the fields in the dataset. The keys are the field names, the values are the data values (i.e. an array of
   *          byte arrays)
   * @param from
   *          the first row of data to add, zero relative
   * @param length
   *          the number of rows to add to the array.
   */
  void mapFields( Map<? super String, byte [][]> contents, int from, int length )
  {
    byte [][] column;
    // Fields are visited from last to first, so when two fields share a name the lower-indexed one
    // is put last and wins in the map. from + length must stay within the column, or
    // System.arraycopy throws IndexOutOfBoundsException.
    for( int field = getNumberFields() - 1; field >= 0; field-- )
    {
      column = (byte [][]) _values[field];
      // With from 0 and length equal to the row count, the column array itself goes into the map,
      // so writes into it change the dataset. Otherwise, for example with from 2 and length 3,
      // rows 2 to 4 are copied.
      if( from != 0 || length != column.length )
      {
        byte [][] smaller = new byte[length][];
        System.arraycopy( column, from, smaller, 0, smaller.length );
        column = smaller;
      }
      contents.put( getField( field ), column );
    }
  }

  /**
   * add a column to the data
   * <p>
   * Every row of the new column is initialized to an empty value.
   *
   * @param name
   *          the name of the new field
   * @throws IllegalArgumentException
   *           if a field by this name already exists in the dataset
   */
  public void addField( String name )
  {
    // The duplicate check runs first. A null name finds no match there and then reaches the
    // explicit NullPointerException.
    if( getFieldIndex( name ) >= 0 )
    {
      throw new IllegalArgumentException( "DataSet.addField() - field already exists: " + name );
    }
    if( name == null )
    {
      throw new NullPointerException( "name" ); // $codepro.audit.disable
    }

    String [] names = ArrayUtils.addToStringArray( _field_names, name );
    byte [][] column = new byte[getNumberRows()][];
    Arrays.fill( column, ByteArrayUtils.EMPTY_DATA );
    // Both new arrays are built before either field is assigned, so names and values change
    // together. The new column has as many rows as the first existing column, or 0 when there are
    // no fields.
    byte [][][] values = ArrayUtils.addTo( peekValues(), column );
    _field_names = names;
    _values = values;
    _last_modified = System.currentTimeMillis();
  }

  /**
   * Remove a column from the data.
   *
   * @param name
   *          the column name
   * @throws IllegalArgumentException
   *           if the column doesn't exist
   */
  public void removeField( String name )
  {
    // An unknown name yields index -1, which removeField(int) rejects with
    // IllegalArgumentException.
    removeField( getFieldIndex( name ) );
    _last_modified = System.currentTimeMillis();
  }

  /**
   * remove a column from the data.
   *
   * @param index
   *          the column number (0 relative)
   * @throws IllegalArgumentException
   *           if there is no column by that number
   */
  public void removeField( int index )
  {
    if( index < 0 || index >= getNumberFields() )
    {
      throw new IllegalArgumentException( "DataSet.removeField() - can't remove field #" + index + " - it doesn't exist" );
    }

    String [] names = ArrayUtils.removeIndex( _field_names, index );
    Object [][] values = ArrayUtils.removeIndex( _values, index );
    _field_names = names;
    _values = values;
    _last_modified = System.currentTimeMillis();
  }

  /**
   * add a row, i.e. a value for every field.
   * <p>
   * The new row is appended at the end and initialized to <code>default_value</code> for every field.
   *
   * @param default_value
   *          the value for every field of the new row
   * @return the row number of the added row, or -1 if the dataset has no fields
   */
  public int addRow( String default_value )
  {
    int row_num = -1;
    for( int field = 0; field < _values.length; field++ )
    {
      int num_rows = _values[field].length;
      // Each column gets a new array one longer. Every field receives its own getBytes() array of
      // default_value, and a null default_value fails only when at least one field exists.
      byte [][] new_values = new byte[ num_rows + 1 ][];
      System.arraycopy( _values[field], 0, new_values, 0, num_rows );
      new_values[num_rows] = default_value.getBytes();
      _values[field] = new_values;
      row_num = num_rows; // same value for each iteration
    }
    _last_modified = System.currentTimeMillis();
    return row_num;
  }

  /**
   * add a block of consecutive rows, i.e. a value for every field at a given row index.
   * <p>
   * The new row block is initialized to blanks for every field.
   *
   * @param start_index
   *          the first index of the block (zero relative)
   * @param nrows
   *          the number of rows to add
   * @throws IllegalArgumentException
   *           if <code>start_index</code> is negative or <code>nrows</code> is less than 1
   */
  public void addRows( int start_index, int nrows )
  {
    if( start_index < 0 )
    {
      throw new IllegalArgumentException( "starting row: " + start_index );
    }
    if( nrows < 1 )
    {
      throw new IllegalArgumentException( "nrows: " + nrows );
    }

    // The outer array is cloned, and _values is replaced only after every column has been rebuilt.
    byte [][][] new_values = peekValues().clone();
    byte [][] insert_per_field = new byte[nrows][];
    // The same block of EMPTY_DATA references is handed to ArrayUtils.insert for every field.
    Arrays.fill( insert_per_field, ByteArrayUtils.EMPTY_DATA );
    for( int field = 0; field < _values.length; field++ )
    {
      byte [][] oldrows = new_values[field];
      byte [][] newrows = ArrayUtils.insert( oldrows, insert_per_field, start_index );
      new_values[field] = newrows;
    }
    _values = new_values;
    _last_modified = System.currentTimeMillis();
  }

  /**
   * Determines if the data is meant to be reusable.
   *
   * @return true if the data is meant to be reusable.
   */
  public boolean isReusable()
  {
    return _reusable;
  }

  /**
   * Allows the user to indicate that this data is meant to be reusable.
   *
   * @param reusable
   *          whether the data is reusable
   */
  public void setReusable( boolean reusable )
  {
    // Turning reuse off does not clear _sharable.
    _reusable = reusable;
    _last_modified = System.currentTimeMillis();
  }

  /**
   * Determines if reusable data is "sharable" between virtual users.
   *
   * @return true if reusable data is sharable between virtual users.
   */
  public boolean isSharable()
  {
    return _sharable;
  }

  /**
   * Allows the user to indicate that reusable data is to be sharable between virtual users.
   *
   * @param sharable
   *          whether the data is sharable
   * @throws IllegalArgumentException
   *           if attempting to set this dataset as "sharable" without first setting it to be reusable.
   */
  public void setSharable( boolean sharable )
  {
    // setReusable(true) must come before setSharable(true). Setting sharable to false is always
    // accepted.
    if( sharable && !_reusable )
    {
      throw new IllegalArgumentException( "For a DataSet to be 'sharable', it must be reusable." );
    }
    _sharable = sharable;
    _last_modified = System.currentTimeMillis();
  }

  public int getLifespan()
  {
    return _lifespan;
  }

  /**
   * Sets the lifespan of this dataset.
   * <p>
   * The valid values are:
   * <ul>
   * <li><b>LIFESPAN_VU</b> (-1) - virtual user</li>
   * <li><b>LIFESPAN_BC</b> (0 - default) - testcase</li>
   * <li><b>LIFESPAN_WP</b> (1) - web page</li>
   * <li><b>LIFESPAN_URL</b> (2) - URL</li>
   * <li><b>LIFESPAN_SINGLE</b> (3) - single use</li>
   * </ul>
   *
   * @param lifespan
   *          the lifespan type for the dataset
   * @throws IllegalArgumentException
   *           if the lifespan argument is out of the valid range
   */
  public void setLifespan( int lifespan )
  {
    // The valid range is -1 (LIFESPAN_VU) through 3 (LIFESPAN_SINGLE).
    if( lifespan < MIN_LIFESPAN || lifespan > LIFESPAN_SINGLE )
    {
      throw new IllegalArgumentException( lifespan + " is not a valid lifespan." );
    }
    _lifespan = lifespan;
    _last_modified = System.currentTimeMillis();
  }

  public String getNextFieldName()
  {
    // Returns the lowest unused "fieldN", counting from 1; with field1 and field3 present it
    // returns field2. The loop ends because the dataset has finitely many fields.
    for( int count = 1;; count++ ) // never stops by itself
    {
      String name = "field" + count;
      if( getFieldIndex( name ) == -1 )
      {
        return name;
      }
    }
  }

  /**
   * Validate that this dataset can serve as a replacement for another dataset in an existing container. For this dataset to be compatible it
   * must contain all of the columns in the parameter dataset. This works in one direction only.
   *
   * @param existing_set
   *          the dataset that we are considering replacing.
   * @return whether or not this dataset can replace <code>existing_set</code>.
   */
  public boolean isCompatableForReplacement( DataSet existing_set )
  {
    // This is a subset test on names. Field order and extra fields in this dataset are ignored,
    // and an existing set with no fields is always compatible.
    for( int i = 0, num_fields = existing_set.getNumberFields(); i < num_fields; i++ )
    {
      String field_name = existing_set.getField( i );
      if( getFieldIndex( field_name ) == -1 )
      {
        return false;
      }
    }
    return true;
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    cleanupValues(); // convert values stored in older forms (e.g. Strings) to byte arrays
  }

  private void cleanupValues()
  {
    // instanceof checks the runtime array type, so an Object[][] that already holds byte[] cells
    // is still rebuilt as byte[][][].
    if( _values instanceof byte[][][] )
    {
      return;
    }

    byte [][][] new_values = new byte[_values.length][][];
    for( int field = 0; field < _values.length; field++ )
    {
      new_values[field] = convertColumn( _values[field] );
    }
    _values = new_values;
    _last_modified = System.currentTimeMillis();
  }

  private static byte [][] convertColumn( Object [] column )
  {
    // A column that is already byte[][] is reused without copying.
    if( column instanceof byte[][] )
    {
      return (byte[][]) column;
    }

    byte [][] newcolumn = new byte[column.length][];
    for( int row = 0; row < column.length; row++ )
    {
      Object convert = column[row];
      if( convert instanceof String )
      {
        // Strings are encoded with the platform default charset. A cell that is neither a String
        // nor a byte[] makes the cast below throw ClassCastException; null passes through.
        newcolumn[row] = ((String) convert).getBytes();
      }
      else
      {
        newcolumn[row] = (byte []) convert;
      }
    }
    return newcolumn;
  }

  /**
   * Get the LIFESPAN ID given a specific <i>index</i>.
   *
   * @param index
   *          which lifespan to get the ID for.
   * @return the lifespan ID for the specified lifespan.
   * @throws IllegalArgumentException
   *           if the lifespan <i>index</i> is out of bounds.
   */
  public static int getLifespanIDForIndex( int index )
  {
    // The index is ID + 1, so valid indexes 0 to 4 map to IDs -1 (LIFESPAN_VU) to 3
    // (LIFESPAN_SINGLE).
    int id = index - 1;
    if( id < MIN_LIFESPAN || id > LIFESPAN_SINGLE )
    {
      throw new IllegalArgumentException( "Dataset lifespan index '" + index + "' does not exist." );
    }
    return id;
  }

  /**
   * Get the LIFESPAN index given a specific <i>ID</i>.
   *
   * @param id
   *          which lifespan to get the index for.
   * @return the lifespan index for the specified lifespan.
   * @throws IllegalArgumentException
   *           if the lifespan <i>id</i> is out of bounds.
   */
  public static int getLifespanIndexForID( int id )
  {
    if( id < MIN_LIFESPAN || id > LIFESPAN_SINGLE )
    {
      throw new IllegalArgumentException( "Dataset lifespan ID '" + id + "' does not exist." );
    }
    // Example: LIFESPAN_URL (2) gives index 3.
    return id + 1;
  }

  /**
   * Get the descriptor for a lifespan based on its "index".
   *
   * @param index
   *          indicates which lifespan descriptor you want from those available.
   * @return the lifespan descriptor for the indicated lifespan.
   * @throws IllegalArgumentException
   *           if the lifespan index is out-of-bounds
   */
  public static String getLifespanDescriptorForIndex( int index )
  {
    // Validating first makes an out-of-range index raise IllegalArgumentException rather than
    // ArrayIndexOutOfBoundsException.
    getLifespanIDForIndex( index ); // validate the index
    return LIFESPAN_DESCRIPTOR[index];
  }

  /**
   * Get the number of lifespans available to be associated with a dataset.
   *
   * @return the number of lifespans available to be associated with a dataset.
   */
  public static int getNumberLifespans()
  {
    return LIFESPAN_DESCRIPTOR.length; // number of lifespans available: VU, Testcase, Page, URL, Single-use
  }

  /**
   * Get the names of the lifespans, as an array.
   *
   * @return the names of the available lifespans.
   */
  public static String [] getLifespanNames()
  {
    // A clone, so callers cannot alter the shared descriptor array.
    return LIFESPAN_DESCRIPTOR.clone();
  }

  public DatasetImportConfiguration getImportConfig()
  {
    return _import_config;
  }

  public void setImportConfig( DatasetImportConfiguration import_config )
  {
    _import_config = import_config;
  }

  /*
   * Replaces the field names and values of this dataset with those of another dataset.
   */
  public void importData( DataSet other_set )
  {
    // The arrays are shared with other_set, not copied, so in-place cell writes through setValue
    // on either dataset show in both. Lifespan, flags and generators are left unchanged.
    _field_names = other_set._field_names;
    _values = other_set._values;
    _last_modified = System.currentTimeMillis();
  }

  /**
   * Creates a copy of a DataSet with a new name. Below is DataSet data that is NOT copied:
   * <ul>
   * <li>Last modified date</li>
   * <li>Metadata</li>
   * </ul>
   *
   * @param set
   *          what dataset to copy.
   * @param new_name
   *          the new name of the dataset.
   * @return a copy of the DataSet that has all of the values copied except that the last modified date and the metadata are reset to default.
   */
  public static DataSet copy( DataSet set, String new_name )
  {
    // Field names and per-field row arrays are copied, but cell byte arrays and the import
    // configuration are shared. The new set gets fresh metadata and a current timestamp.
    DataSet new_set = new DataSet( new_name, set.getFieldNames().clone(), set.getCopyOfValues() );
    new_set._lifespan = set._lifespan;
    new_set._import_config = set._import_config;
    new_set._reusable = set._reusable;
    new_set._sharable = set._sharable;
    // _generators can be null here, so it is cloned only when present.
    if( set._generators != null )
    {
      new_set._generators = (SparseArrayList<DataGenerator>) set._generators.clone();
    }
    return new_set;
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder( "DataSet " + _name + ": " );

    // output column names
    int number_fields = getNumberFields();
    for( int i = 0; i < number_fields; i++ )
    {
      if( i > 0 )
      {
        buffer.append( ", " );
      }
      buffer.append( getField( i ) );
    }
    buffer.append( "\n" );
    buffer.append( "-----------------------------------------------------------------" );
    buffer.append( "\n" );
    // output parameter values
    for( int row = 0; row < getNumberRows(); row++ )
    {
      for( int column = 0; column < number_fields; column++ )
      {
        if( column > 0 )
        {
          buffer.append( ", " );
        }
        buffer.append( getValue( column, row ) );
      }
      buffer.append( "\n" );
    }
    return buffer.toString();
  }

  public ResourceMetadata getMetadata()
  {
    // A null metadata is replaced with one that has creation timestamp 0 and is not marked new.
    if( _metadata == null )
    {
      _metadata = new ResourceMetadata();
      _metadata.setCreationTimestamp( 0 );
      _metadata.setNew( false ); // a missing metadata object means this is a pre-existing dataset, so it can't be new
    }
    return _metadata;
  }

  public int pruneEmptyRows()
  {
    ArrayList<Integer> empty_rows = new ArrayList<Integer>();
    int num_fields = getNumberFields();
    // A row counts as empty when every field is zero-length or holds only characters that
    // String.trim() removes. For example, "" and "  " make a row empty, while " a" keeps it. The
    // row count comes from the first column, so all columns must be of equal length.
    for( int num_rows = getNumberRows(), row = 0; row < num_rows; row++ )
    {
      boolean row_empty = true;
      for( int field = 0; field < num_fields; field++ )
      {
        String value = getValue( field, row );
        if( value != null && value.length() > 0 && value.trim().length() > 0 )
        {
          row_empty = false;
          break;
        }
      }
      if( row_empty )
      {
        empty_rows.add( row );
      }
    }
    // The timestamp is updated even when no row is removed. The return value is the number of
    // empty rows found.
    _last_modified = System.currentTimeMillis();
    return removeRows( ArrayUtils.toArray( empty_rows ) );
  }

  public boolean rowsEqual( int r1, int r2 )
  {
    int last_row = getNumberRows() - 1;
    if( last_row < 0 )
    {
      throw new IndexOutOfBoundsException( "Dataset is empty" );
    }
    // r1 is validated before the r1 == r2 shortcut, so equal but out-of-range indexes still throw.
    if( !Utils.checkBoundries( 0, r1, last_row ) )
    {
      throw new IndexOutOfBoundsException( "Invalid Row " + r1 );
    }
    if( r1 == r2 )
    {
      return true;
    }
    if( !Utils.checkBoundries( 0, r2, last_row ) )
    {
      throw new IndexOutOfBoundsException( "Invalid Row " + r2 );
    }
    // now we know the parameters are within bounds and the rows are not the same, but aren't obviously equal
    for( int f = getNumberFields() - 1; f >= 0; f-- )
    {
      // Compares cell contents byte by byte, not array identity.
      if( !ByteArrayUtils.equals( getByteValue( f, r1 ), getByteValue( f, r2 ) ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * remove rows from the data.
   *
   * @param indexes
   *          The indexes of the rows to be removed.
   * @return the number of indexes passed in.
   * @throws IllegalArgumentException
   *           if an index is greater than the number of rows
   */
  public int removeRows( int [] indexes )
  {
    int current_length = getNumberRows();
    for( int index : indexes )
    {
      if( index < 0 || index >= current_length )
      {
        throw new IllegalArgumentException( "cannot remove row " + index + " from a dataset with " + current_length + " rows." );
      }
    }

    int num_fields = getNumberFields();
    byte [][][] new_values = new byte[num_fields][][];
    for( int field = 0; field < num_fields; field++ )
    {
      // Every column is rebuilt against the same index list, which keeps the columns the same
      // length.
      new_values[field] = ArrayUtils.removeIndices( (byte [][]) _values[field], indexes );
    }
    _values = new_values;
    _last_modified = System.currentTimeMillis();
    return indexes.length;
  }

  /**
   * "Shuffle" the rows, i.e. randomly reorder the rows.
   * <p>
   * All data is shuffled. Each "row" consists of a value for each field. The actual values themselves are not touched. This method uses
   * effectively the same algorithm as <code>Collections.shuffle(List)</code>, modified so that all column values move as a unit.
   */
  public void shuffleRows()
  {
    Random rand = new Random();
    // A one-row buffer with the same field count, so copyRowToBuffer's length check passes when
    // swapping through it.
    Object [][] rowcopy = new Object[ getNumberFields() ][1];
    // Fisher–Yates: for each row from the last down to 1, a partner is picked in 0..row inclusive,
    // so a row may stay in place. Each call uses a new unseeded Random, so the order is not
    // repeatable.
    for( int row = getNumberRows() - 1; row > 0; row-- )
    {
      int swaprow = rand.nextInt( row + 1 );
      if( swaprow != row )
      {
        // Swapping through the buffer moves the references of all fields together, so rows stay
        // intact.
        copyRowToBuffer( _values, row, rowcopy, 0 ); // backup the ith values
        copyRowToBuffer( _values, swaprow, _values, row ); // move swaprow values into ith row
        copyRowToBuffer( rowcopy, 0, _values, swaprow ); // move ith values into swaprow
      }
    }
    _last_modified = System.currentTimeMillis();
  }

  private static void copyRowToBuffer( Object [][] source, int sourcerow, Object [][] target, int targetrow )
  {
    // Both buffers must have the same number of fields.
    if( source.length != target.length )
    {
      throw new IllegalArgumentException( "Incompatible buffers: " + source.length + " != " + target.length );
    }
    for( int field = source.length - 1; field >= 0; field-- )
    {
      target[field][targetrow] = source[field][sourcerow];
    }
  }

  public DataGenerator getDataGenerator( int column )
  {
    // A null list is created lazily, so reading works even when no generator was ever stored.
    if( _generators == null )
    {
      _generators = new SparseArrayList<DataGenerator>();
    }

    DataGenerator generator = null;
    try
    {
      // An index past the end of the list yields null through the catch below.
      generator = _generators.get( column );
    }
    catch( IndexOutOfBoundsException ioob )
    {
      // we don't care if someone wants to retrieve an out-of-bounds generator because we just give them null, so we can ignore this.
    }
    return generator;
  }

  public void setDataGenerator( int column, DataGenerator generator )
  {
    if( _generators == null )
    {
      _generators = new SparseArrayList<DataGenerator>();
    }
    _generators.set( column, generator );
  }

  public static String getNextDataSetName( Repository repo )
  {
    for( int count = 1;; count++ ) // this loop can never terminate by itself
    {
      // Returns the first "<localized Dataset> N" name, counting from 1, that the repository does
      // not already hold.
      String name = TextFactory.getText( "Dataset" ) + " " + count;
      if( repo.getDataset( name ) == null )
      {
        return name;
      }
    }
  }

  private ResourceMetadata _metadata = new ResourceMetadata();

  private String [] _field_names;

  private Object [][] _values; // [field][row]; holds byte[] values once cleaned up

  /**
   * indicates whether or not reusable data is "sharable" between virtual users.
   */
  private boolean _sharable = false;
  private boolean _reusable = true;
  /**
   * 0 is LIFESPAN_BC.
   */
  private int _lifespan = 0;

  private SparseArrayList<DataGenerator> _generators = new SparseArrayList<DataGenerator>();

  public static final int LIFESPAN_VU = -1; // virtual user
  public static final int LIFESPAN_BC = 0; // testcase
  public static final int LIFESPAN_WP = 1; // web page
  public static final int LIFESPAN_URL = 2; // URL
  public static final int LIFESPAN_SINGLE = 3; // single use
  static final int MIN_LIFESPAN = LIFESPAN_VU; // minimum valid lifespan

  private DatasetImportConfiguration _import_config = null;

  /** The last time the dataset was modified. A timestamp (number of milleseconds since midnight UTC January 1, 1970). */
  private long _last_modified = System.currentTimeMillis();

  /**
   * The order must match the lifespan index (ID + 1): entry 0 is LIFESPAN_VU and entry 4 is
   * LIFESPAN_SINGLE.
   */
  private static final String [] LIFESPAN_DESCRIPTOR =
  {
    TextFactory.getText( "Virtual_User" ),
    TextFactory.getText( "Testcase" ),
    TextFactory.getText( "Web_Page" ),
    TextFactory.getText( "URL" ),
    TextFactory.getText( "Single_Use" )
  };

  /**
   * Must stay fixed so that stored datasets keep deserializing; readObject converts older value
   * layouts.
   */
  private static final long serialVersionUID = -6657776663708126413L;
}
