package com.aldelix.param;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Collects bytes into cells and cells into rows, then builds a DataSet. Bytes go in through
 * addByte, cells end with nextCell and rows end with nextRow.
 */
public class DataSetBuilder
{
  public DataSetBuilder( boolean trim_spaces )
  {
    _trim_whitespace = trim_spaces;
    _whitespace_trimmed = !trim_spaces; // when trimming spaces, this means DO trim the initial whitespace, so we don't need to start the cell
    // out trimmed.
  }

  public int countRows()
  {
    // A started cell with bytes but no nextCell call does not add a row to this count.
    int rows = _rows.size();
    if( !_cells.isEmpty() )
    {
      rows++; // this last row has not been written onto the list that holds the rows.
    }
    return rows;
  }

  public void nextCell()
  {
    if( _trim_whitespace )
    {
      // Trailing whitespace is dropped here and leading whitespace in addByte. A buffer with no
      // array has nothing to trim. Example: "ab  " gives len 2, so 2 bytes are removed.
      byte [] buf = _cell.peekByteArray();
      if( buf != null )
      {
        int len = _cell.getDataLength();
        while( len > 0 && ByteUtils.isWhitespace( buf[len - 1] ) )
        {
          len--;
        }
        _cell.removeBytes( _cell.getDataLength() - len );
      }
    }
    // compact the finished cell down to its data to save memory; the next cell starts with the previous buffer size to avoid re-allocation.
    int cell_size = _cell.getBufferSize();
    _cell.compact();
    // cells with equal content share a single buffer
    ByteArrayBuffer duplicate = _cell_cache.putIfAbsent( _cell, _cell );
    if( duplicate != null )
    {
      _cell = duplicate;
    }
    _cells.add( _cell );
    _cell = new ByteArrayBuffer( cell_size ); // get a new cell which has the same # of buffered bytes as what the previous ended up being
    _whitespace_trimmed = !_trim_whitespace; // if trimming whitespace, this means DO trim initial whitespace characters
  }

  public void nextRow()
  {
    nextCell();
    // The last cell is closed first so it lands in this row. The next row's list starts at this
    // row's width.
    _rows.add( _cells );
    _cells = new ArrayList<>( _cells.size() );
  }

  public void addByte( byte b )
  {
    if( !_whitespace_trimmed )
    {
      if( ByteUtils.isWhitespace( b ) )
      {
        return;
      }
      else
      {
        _whitespace_trimmed = true;
      }
    }
    _cell.addByte( b );
  }

  // Finishes any pending row and builds a DataSet from the collected rows. If pull_column_names is set, the first row supplies the field names;
  // otherwise the fields are named field1, field2, ...
  public DataSet toDataSet( String set_name, boolean pull_column_names )
  {
    // Only a pending cell or row is flushed, so a trailing nextRow() does not create an empty row.
    if( _cell.getDataLength() > 0 || !_cells.isEmpty() )
    {
      nextRow(); // finish the last row
    }
    // After this, nextCell would fail on the null map, so one builder produces one DataSet.
    _cell_cache = null;

    String [] column_names;
    if( _rows.isEmpty() )
    {
      column_names = new String[0];
    }
    else if( pull_column_names )
    {
      List<ByteArrayBuffer> first_row = _rows.removeFirst(); // NOTE: now, the data will be 1 row less if we are pulling out column names.
      column_names = new String [ first_row.size() ];
      for( ListIterator<ByteArrayBuffer> i = first_row.listIterator(); i.hasNext(); )
      {
        column_names[i.nextIndex()] = i.next().toString();
      }
    }
    else
    {
      // Without header names, the column count is taken from the first data row.
      column_names = new String[ _rows.get( 0 ).size() ];
      for( int idx = column_names.length - 1; idx >= 0; idx-- )
      {
        column_names[idx] = "field" + ( idx + 1 );
      }
    }
    byte [][][] values = new byte[ column_names.length ][][];
    for( int col = values.length - 1; col >= 0; col-- )
    {
      byte [][] column = new byte [ _rows.size() ][];
      for( ListIterator<List<ByteArrayBuffer>> rows = _rows.listIterator(); rows.hasNext(); )
      {
        int row = rows.nextIndex();
        List<ByteArrayBuffer> current_row = rows.next();
        // Rows shorter than the column count get empty values, and cells beyond it are dropped.
        // With 3 columns, a 2-cell row gets an empty third value and a 4-cell row loses its
        // fourth.
        if( col < current_row.size() )
        {
          // The cell's own buffer array is used without copying, so cells shared through the cache
          // also share it.
          column[row] = current_row.get( col ).peekByteArray();
          if( column[row] == null )
          {
            column[row] = ByteArrayUtils.EMPTY_DATA; // an empty cell has no byte array
          }
        }
        else
        {
          column[row] = ByteArrayUtils.EMPTY_DATA; // we need to make sure that all fields have a value, even if it is empty.
        }
      }
      values[col] = column;
    }
    return new DataSet( set_name, column_names, values );
  }

  private final LinkedList<List<ByteArrayBuffer>> _rows = new LinkedList<>();
  private List<ByteArrayBuffer> _cells = new ArrayList<>();
  private ByteArrayBuffer _cell = new ByteArrayBuffer();
  private ConcurrentMap<ByteArrayBuffer, ByteArrayBuffer> _cell_cache = new ConcurrentHashMap<>();

  private final boolean _trim_whitespace;
  private boolean _whitespace_trimmed; // whether leading whitespace of the current cell has already been skipped

}
