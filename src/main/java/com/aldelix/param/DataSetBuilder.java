/*
 * Collects bytes fed one at a time into cells and rows, then turns them into a DataSet stored
 * column by column. Callers push bytes with addByte, close a cell with nextCell or a row with
 * nextRow, and finish with toDataSet, which flushes any pending row and discards the cell cache.
 * Equal cells share one buffer through that cache.
 */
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
 * Utility class for transforming a data stream into a DataSet.
 */
public class DataSetBuilder {

	/**
	 * When trimming is off the flag starts true, so addByte never skips leading whitespace.
	 */
	public DataSetBuilder(boolean trim_spaces) {
		_trim_whitespace = trim_spaces;
		_whitespace_trimmed = !trim_spaces;
	}

	public int countRows() {
		int rows = _rows.size();
		// A row still in progress counts once it holds at least one finished cell.
		if (!_cells.isEmpty()) rows++;
		return rows;
	}

	public void nextCell() {
		if (_trim_whitespace) {
			byte[] buf = _cell.peekByteArray();
			if (buf != null) {
				int len = _cell.getDataLength();
				// Walks back past trailing whitespace, e.g. "ab  " leaves len at 2, so two bytes
				// are removed.
				while (len > 0) {
					if (!ByteUtils.isWhitespace(buf[len - 1])) break;
					len--;
				}
				_cell.removeBytes(_cell.getDataLength() - len);
			}
		}
		// Capacity is read before compact so the next cell's buffer starts at the same size.
		int cell_size = _cell.getBufferSize();
		_cell.compact();
		// putIfAbsent returns an earlier buffer that is equal to this one, and that buffer is
		// reused in its place.
		ByteArrayBuffer duplicate = _cell_cache.putIfAbsent(_cell, _cell);
		if (duplicate != null) _cell = duplicate;
		_cells.add(_cell);
		_cell = new ByteArrayBuffer(cell_size);
		_whitespace_trimmed = !_trim_whitespace;
	}

	public void nextRow() {
		nextCell();
		_rows.add(_cells);
		_cells = new ArrayList<ByteArrayBuffer>(_cells.size());
	}

	public void addByte(byte b) {
		if (!_whitespace_trimmed) {
			if (ByteUtils.isWhitespace(b)) return;
			_whitespace_trimmed = true;
		}
		_cell.addByte(b);
	}

	public DataSet toDataSet(String set_name, boolean pull_column_names) {
		String[] column_names;
		// Flushes a last row that was not closed by nextRow.
		if (_cell.getDataLength() > 0 || !_cells.isEmpty()) nextRow();
		_cell_cache = null;

		if (!_rows.isEmpty()) {
			if (pull_column_names) {
				List<ByteArrayBuffer> first_row = _rows.removeFirst();
				column_names = new String[first_row.size()];
				ListIterator<ByteArrayBuffer> i = first_row.listIterator();
				while (i.hasNext()) {
					column_names[i.nextIndex()] = i.next().toString();
				}
			} else {
				// Without a header, the first row sets the column count; cells beyond it in later
				// rows are dropped.
				column_names = new String[_rows.get(0).size()];
				for (int idx = column_names.length - 1; idx >= 0; idx--) {
					column_names[idx] = "field" + (idx + 1);
				}
			}
		} else {
			column_names = new String[0];
		}
		byte[][][] values = new byte[column_names.length][][];
		for (int col = values.length - 1; col >= 0; col--) {
			byte[][] column = new byte[_rows.size()][];
			ListIterator<List<ByteArrayBuffer>> rows = _rows.listIterator();
			while (rows.hasNext()) {
				int row = rows.nextIndex();
				List<ByteArrayBuffer> current_row = rows.next();
				if (col < current_row.size()) {
					column[row] = current_row.get(col).peekByteArray();
					// A null byte array becomes empty data, as do missing cells below.
					if (column[row] == null) column[row] = ByteArrayUtils.EMPTY_DATA;
				} else {
					column[row] = ByteArrayUtils.EMPTY_DATA;
				}
			}
			values[col] = column;
		}
		return new DataSet(set_name, column_names, values);
	}

	private final LinkedList<List<ByteArrayBuffer>> _rows = new LinkedList<List<ByteArrayBuffer>>();
	private List<ByteArrayBuffer> _cells = new ArrayList<ByteArrayBuffer>();
	private ByteArrayBuffer _cell = new ByteArrayBuffer();
	private ConcurrentMap<ByteArrayBuffer, ByteArrayBuffer> _cell_cache = new ConcurrentHashMap<ByteArrayBuffer, ByteArrayBuffer>();

	private final boolean _trim_whitespace;
	private boolean _whitespace_trimmed;
}
