/*
 * Acts as the TableManagerListener for the engine table. It defines the nine columns and their
 * widths, and it passes row elements, cell text, tooltips and the activity index to the current
 * EngineDataProvider. The edit, key and event hooks do nothing and isEditable always returns
 * false, so the table cannot be edited. The colour column has no text; its background is the
 * default chart colour for the row's activity index. The ping cell's text turns orange when the
 * engine's ping is over half a second.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.chart.Charting;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class EngineTableProvider implements TableManagerListener {
	/**
	 * These indices must match the order of COLUMN_PROPERTIES and of the array built in
	 * createColumnData.
	 */
	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_STATUS = 1;
	public static final int COLUMN_COLOR = 2;
	public static final int COLUMN_USER = 3;
	public static final int COLUMN_EST = 4;
	public static final int COLUMN_CPU = 5;
	public static final int COLUMN_MEMORY = 6;
	public static final int COLUMN_VERSION = 7;
	public static final int COLUMN_PING = 8;
	/**
	 * Every column except name, status and colour can be hidden.
	 */
	static final int HIDEABLE_COLUMNS[] = { COLUMN_USER, COLUMN_EST, COLUMN_CPU,
			COLUMN_MEMORY, COLUMN_VERSION, COLUMN_PING };

	private static final String STATUS_PROPERTY = "Status";
	static final String COLUMN_PROPERTIES[] = { "Name", STATUS_PROPERTY,
			"Color", "Users", "Capacity", "CPU_%", "Mem_%", "Version", "Ping" };
	/**
	 * STATUS_UPDATE_PROPERTIES holds only Status. UPDATING_PROPERTIES holds Status, Users,
	 * Capacity, CPU_%, Mem_% and Ping, which are the columns other than Name, Color and Version.
	 */
	static final String STATUS_UPDATE_PROPERTIES[] = { COLUMN_PROPERTIES[1] };
	static final String UPDATING_PROPERTIES[] = { COLUMN_PROPERTIES[1],
			COLUMN_PROPERTIES[3], COLUMN_PROPERTIES[4], COLUMN_PROPERTIES[5],
			COLUMN_PROPERTIES[6], COLUMN_PROPERTIES[8] };

	static ColumnData[] createColumnData(Composite base) {
		GC gc = new GC(base);
		gc.setFont(base.getFont());
		// The width unit is 1.2 times the average character width, truncated. For example, an
		// average of 7 px gives 8, so the name column is 160 px wide.
		int average_width = (int) (gc.getFontMetrics().getAverageCharWidth() * 1.2);
		// The GC is needed only to measure the font and is disposed straight away, because it
		// holds a native resource.
		gc.dispose();
		return new ColumnData[] {
				createColumnEntry(COLUMN_NAME, 20 * average_width,
						SWT.LEFT),
				createColumnEntry(COLUMN_STATUS, 15 * average_width,
						SWT.CENTER),
				createColumnEntry(COLUMN_COLOR, 9 * average_width, SWT.CENTER),

				createColumnEntry(COLUMN_USER, 9 * average_width,
						SWT.RIGHT),
				createColumnEntry(COLUMN_EST, 9 * average_width,
						SWT.RIGHT),
				createColumnEntry(COLUMN_CPU, 8 * average_width,
						SWT.RIGHT),
				createColumnEntry(COLUMN_MEMORY, 8 * average_width,
						SWT.RIGHT), createColumnEntry(COLUMN_VERSION, 13 * average_width, SWT.CENTER),
				createColumnEntry(COLUMN_PING, 15 * average_width, SWT.RIGHT) };
	}

	private static ColumnData createColumnEntry(int column, int width, int style) {
		// The header text is looked up through TextFactory using the column's property name, and
		// the same width is passed in both width arguments.
		return new ColumnData(TextFactory.getText(COLUMN_PROPERTIES[column]),
				false, width, true, false, false, style, false, width);
	}

	EngineTableProvider(EngineTable table) {
		_table = table;
	}

	/**
	 * The old provider is destroyed before the new one attaches, so only one is ever bound to the
	 * table. Passing null leaves none attached.
	 */
	public void setDataProvider(EngineDataProvider data_provider) {
		if (_data_provider != null)
			_data_provider.destroy(_table);
		_data_provider = data_provider;
		if (_data_provider != null)
			_data_provider.attachTo(_table);
	}
	
	@Override
	public String getTooltip(Object raw_object, int column) {
		// The listener can receive either a TableItem or the row object itself, so a TableItem is
		// unwrapped to its data first.
		final Object row_object = raw_object instanceof TableItem ? ((TableItem) raw_object)
				.getData()
				: raw_object;
		if (column == COLUMN_NAME) {
			return _data_provider.getNameTooltip(row_object);
		}
		return null;
	}

	@Override
	public Image getImage(Object row_object, int column) {
		return null;
	}

	@Deprecated
	static final NumberFormat USER_FORMATTER = NumberFormat
			.getIntegerInstance();
	@Deprecated
	static final NumberFormat PCT_FORMATTER = NumberFormat.getPercentInstance();
	static final String NA = TextFactory.getText("N/A");

	@Override
	public String getText(Object row_object, int column) {
		// The colour column shows no text, only the background set in getBackground.
		if (column == COLUMN_COLOR) {
			return "";
		}
		return _data_provider.getText(row_object, column);
	}

	@Override
	public Object[] getElements() {
		return _data_provider.getElements();
	}

	@Override
	public void handleEvent(Event event) {
		// do nothing
	}

	@Override
	public void textModified(Object raw_row_object, int column,
			int field_offset, String text) {
		// do nothing
	}

	@Override
	public Object getEmptyRowItem() {
		return null;
	}

	@Override
	public void columnSelected(int column) {
		// do nothing
	}

	@Override
	public void keyPressed(KeyEvent e, int column, int field_offset, String text) {
		// do nothing
	}

	@Override
	public void keyReleased(KeyEvent e, int column, int field_offset,
			String text) {
		// do nothing
	}

	@Override
	public boolean isEditable(Object raw_row_object, int column) {
		return false;
	}

	@Override
	public void columnModified(String text, Object row_object, int column) {
		// do nothing
	}

	@Override
	public Listener getColumnListener(int column) {
		return null;
	}

	@Override
	public void initializeItem(Object row_object) {
		// do nothing
	}

	@Override
	public RGB getBackground(Object row_object, int column) {
		if (column != COLUMN_COLOR)
			return null;
		// A negative index means the row has no activity colour, so the default background is
		// kept. For example, index 0 gives the first default chart colour.
		int index = _data_provider.lookupActivityIndex(row_object);
		if (index < 0)
			return null;
		return Charting.convertDefaultChartColor(index);
	}

	private static final RGB ACCESS_EXCEPTION_ORANGE = new RGB(255, 127, 0);

	@Override
	public RGB getForeground(Object raw_row_object, int column) {
		// Only EngineConfiguration rows that have a monitor can get a custom foreground.
		if (! (raw_row_object instanceof EngineConfiguration))
			return null;
		EngineConfiguration config = (EngineConfiguration) raw_row_object;
		EngineMonitor monitor = config.getMonitor();
		if (monitor == null) return null;
		// 500000000 ns is 0.5 s. For example, a 0.7 s ping turns the ping cell orange, while other
		// columns keep the default colour.
		if (column == COLUMN_PING && monitor.getPingNanos() > 500000000L)
			return ACCESS_EXCEPTION_ORANGE;
		return null;
	}

	@Override
	public ComboData getComboItems(int column, int field_offset) {
		return null;
	}

	@Override
	public void editStarted() {

	}

	@Override
	public void editCompleted() {
	}

	@Override
	public boolean validToSave() {
		return true;
	}

	EngineDataProvider getDataProvider() {
		return _data_provider;
	}

	/**
	 * Stays null until setDataProvider is called. The text, element, tooltip and background
	 * methods dereference it without a check.
	 */
	private EngineDataProvider _data_provider = null;
	private final EngineTable _table;
}
