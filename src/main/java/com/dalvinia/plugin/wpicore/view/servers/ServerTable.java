/*
 * Shows servers in a checkable, multi-select SWT table whose rows, text, tooltips, enabled state
 * and colour swatches all come from a swappable ServerTableProvider. The class is its own content,
 * label and colour provider for the viewer, so each of those callbacks forwards to the current
 * provider. setProvider swaps providers: it moves the check listener to the new one, reloads rows
 * with refreshList, and then sets statistic column visibility and cell editing from the new
 * provider. Most callbacks use the provider without a null check, so one must be set before the
 * viewer asks for rows or labels.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.chart.Charting;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.TooltipController;
import com.dalvinia.swt.TooltipProvider;
import com.dalvinia.swt.table.HideableTableColumn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

class ServerTable extends Composite implements IStructuredContentProvider, ITableLabelProvider, ITableColorProvider,
        TooltipProvider {
    final Table _table;

	/**
	 * Columns are created before setColumnProperties so the property array lines up with real
	 * columns, and the viewer gets this object as both content and label provider.
	 */
	public ServerTable(Composite parent, ServersView view) {
        super(parent, SWT.NONE);
        super.setLayout(new GridLayout());
        _table = new Table(this, SWT.MULTI | SWT.CHECK | SWT.FULL_SELECTION);
        _viewer = new CheckboxTableViewer(_table);
        _table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

        createColumns();
        _viewer.setColumnProperties(COLUMN_PROPERTIES);
		_viewer.setContentProvider(this);
        _viewer.setLabelProvider(this);
        _view = view;

		_table.setLinesVisible(true);
        _table.setHeaderVisible(true);

        // The TooltipController asks this object for tooltip text through the TooltipProvider
        // callbacks below.
        new TooltipController(_table, this, SWT.NULL);

	    // The combo lists the two localized monitor type names; the viewer only edits cells if the
	    // provider supplies this editor through getCellEditors.
	    _type_editor = new ComboBoxCellEditor(_table, new String[] { 
	    		TextFactory.getText("ServerMonitorType.wp_basic"),
	    		TextFactory.getText("ServerMonitorType.wp_advanced"),
	            }, 9);
	}

    /**
     * Widths scale with the current font: the average character width is measured on a temporary
     * GC, which is disposed at once, and raised by 20%. For an average width of 7 px this gives
     * round(8.4) = 8, so the server column is 200 px and each statistic column is 96 px.
     */
    private void createColumns() {
        GC gc = new GC(this);
        gc.setFont(getFont());
        int char_width = Math.round(gc.getFontMetrics().getAverageCharWidth() * 1.2f);
        gc.dispose();

        _name = new TableColumn(_table, SWT.LEFT);
        _name.setText(TextFactory.getText("Server"));
        _name.setWidth(char_width * 25);

        _color = new TableColumn(_table, SWT.CENTER);
        _color.setText(TextFactory.getText("Color"));
        _color.setWidth(char_width * 5);

        _type = new TableColumn(_table, SWT.LEFT);
        _type.setText(TextFactory.getText("Type"));
        _type.setWidth(char_width * 15);

        // The five statistic columns are wrapped in HideableTableColumn so setProvider can show or
        // hide them as a group.
        _cpu = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
        _cpu.getTableColumn().setText(TextFactory.getText("CPU"));
        _cpu.setWidth(char_width * 12);

        _memory = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
        _memory.getTableColumn().setText(TextFactory.getText("Memory"));
        _memory.setWidth(char_width * 12);

        _disk = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
        _disk.getTableColumn().setText(TextFactory.getText("Disk"));
        _disk.setWidth(char_width * 12);

        _network = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
        _network.getTableColumn().setText(TextFactory.getText("Network"));
        _network.setWidth(char_width * 12);

        _version = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
        _version.getTableColumn().setText(TextFactory.getText("Version"));
        _version.setWidth(char_width * 15);
    }

    ComboBoxCellEditor getTypeEditor() {
        return _type_editor;
    }

    /**
     * The viewer input is every element, while only elements the provider reports as enabled are
     * checked. The same array is later returned by getElements(Object), which is why the input
     * must be an Object[]. When the provider is not modifiable, every row is grayed so the check
     * listener reverts clicks.
     */
    public void refreshList() {
        Object [] elements = _table_data_provider.getElements();
		List<Object> element_list = new ArrayList<Object>(elements.length);
        for (Object e : elements) {
            if (_table_data_provider.isElementEnabled(e))
                element_list.add(e);
        }

        CheckboxTableViewer viewer = getViewer();
        viewer.setColumnProperties(COLUMN_PROPERTIES);
        viewer.setInput(elements);
        viewer.setCheckedElements(element_list.toArray());
        viewer.setAllGrayed(!_table_data_provider.isModifiable());
	}

    /**
     * This cast only succeeds when the current provider is a LiveTableProvider; any other provider
     * makes it throw ClassCastException.
     */
    ServerMonitorConfigurationManager getMonitorManager() {
        return ((LiveTableProvider) _table_data_provider)._manager;
    }

	CheckboxTableViewer getViewer() {
		return _viewer;
    }

    private void destroyProvider() {
        if (_table_data_provider != null)
            _table_data_provider.detachFrom(this);
    }

    /**
     * Order matters here. The old listener is removed while the field still points at the old
     * provider, and the new provider is attached and the rows refreshed before the old provider's
     * completeDetachment runs. Passing the current provider again does nothing. Passing null
     * detaches the old provider but leaves column visibility and cell editors unchanged.
     */
    void setProvider(ServerTableProvider new_provider) {
        if (new_provider == _table_data_provider)
            return;

        ServerTableProvider old_provider = _table_data_provider;
        destroyProvider();

        _table_data_provider = new_provider;
        if (new_provider != null) {
            new_provider.attachTo(this);
            refreshList();
        }

        if (old_provider != null)
            old_provider.completeDetachment();

        if (_table_data_provider != null) {
        	// All five statistic columns follow one provider flag, so they are shown or hidden
        	// together.
        	_cpu.setVisible(_table_data_provider.areStatisticsVisible());
        	_memory.setVisible(_table_data_provider.areStatisticsVisible());
        	_disk.setVisible(_table_data_provider.areStatisticsVisible());
        	_network.setVisible(_table_data_provider.areStatisticsVisible());
        	_version.setVisible(_table_data_provider.areStatisticsVisible());
            _viewer.setCellModifier(_table_data_provider.getCellModifier(this));
            _viewer.setCellEditors(_table_data_provider.getCellEditors(this));
        }
    }

    /**
     * Package-visible, so code elsewhere in the package can read the current provider, and null
     * until setProvider is first called.
     */
    ServerTableProvider _table_data_provider = null;
    private TableColumn _name;
    private TableColumn _color;
    private TableColumn _type;
    private HideableTableColumn _cpu;
    private HideableTableColumn _memory;
    private HideableTableColumn _disk;
    private HideableTableColumn _network;
    private HideableTableColumn _version;
    final CheckboxTableViewer _viewer;
    final ServersView _view;
    final ComboBoxCellEditor _type_editor;

    // keep the following definitions synchronized with the order in which columns are created.
    static final int NAME_COLUMN = 0;
    /**
     * The same indices are used to index COLUMN_PROPERTIES and to compare the column argument in
     * the label and colour callbacks.
     */
    static final int COLOR_COLUMN = 1;
    static final int TYPE_COLUMN = 2;
    static final int CPU_COLUMN = 3;
    static final int MEMORY_COLUMN = 4;
    static final int DISK_COLUMN = 5;
    static final int NETWORK_COLUMN = 6;
    static final int VERSION_COLUMN = 7;

	static final String [] COLUMN_PROPERTIES = {
		"server",
		"color",
		"type",
		"cpu",
		"mem",
		"disk",
		"network",
		"version"
	};

	/**
	 * Property names of the four live statistic columns, looked up through the index constants;
	 * the version column is not included.
	 */
	static final String [] REFRESH_COLUMNS = {
		COLUMN_PROPERTIES[CPU_COLUMN],
		COLUMN_PROPERTIES[MEMORY_COLUMN],
		COLUMN_PROPERTIES[DISK_COLUMN],
		COLUMN_PROPERTIES[NETWORK_COLUMN]
	};

	/**
	 * Applies the same checked and grayed rules as refreshList, but to a single element.
	 */
	public void initializeItem(Object element) {
        CheckboxTableViewer viewer = getViewer();

        viewer.setChecked(element, _table_data_provider.isElementEnabled(element));
        viewer.setGrayed(element, !_table_data_provider.isModifiable());
    }

    /**
     * The tooltip controller may pass the SWT TableItem rather than the model element, so it is
     * unwrapped to its data before the lookup; findTooltip does the same.
     */
    public String getTooltip(Object element, int column_index) {
        if (element instanceof TableItem)
            element = ((TableItem) element).getData();

        return _table_data_provider.getTooltip(element, column_index);
    }

    public String getText(Object element, int column_index) {
        return _table_data_provider.getText(element, column_index);
    }

    public Object[] getElements() {
        return _table_data_provider.getElements();
    }

    @Override
    public Color getBackground(Object element, int column) {
        return null;
    }

    @Override
    public Color getForeground(Object element, int column) {
        // Only the colour column gets a foreground colour; the text drawn there is the swatch
        // glyph supplied by getColumnText.
        if (column != COLOR_COLUMN)
            return null;

        // draw a color swatch in the color column
        int activity = _table_data_provider.lookupActivityId(element);
        // A negative activity id means the element has no chart colour, so no swatch is drawn.
        if (activity < 0)
            return null;

        return Charting.convertDefaultChartSWTColor(activity);
    }

    /**
     * The members from here to getColumnListener return fixed values or do nothing; isEditable
     * always returns false.
     */
    public boolean validToSave() {
        return true;
    }

    public void editCompleted() {
    }

    public void editStarted() {
    }

    public Image getImage(Object element, int column) {
        return null;
    }

    public ComboData getComboItems(int row, int column) {
        return null;
    }

    public void handleEvent(Event event) {
    }

    public void textModified(Object row, int newColumn, int oldColumn, String newText) {
    }

    public Object getEmptyRowItem() {
        return null;
    }

    public void columnSelected(int column) {
    }

    public void keyPressed(KeyEvent e, int newColumn, int oldColumn, String newText) {
    }

    public void keyReleased(KeyEvent e, int newColumn, int oldColumn, String newText) {
    }

    public boolean isEditable(Object row, int column) {
        return false;
    }

    public void columnModified(String columnName, Object row, int column) {
    }

    public Listener getColumnListener(int columnIndex) {
        return null;
    }

    @Override
    public void inputChanged(Viewer viewer, Object old_input, Object new_input) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Relies on refreshList having set an Object[] as the viewer input; any other input type
        // throws ClassCastException.
        return ((Object[]) inputElement);
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning true makes the viewer relabel an element whenever any of its properties is
        // reported as changed.
        return true;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public Image getColumnImage(Object element, int column) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int column) {
        // The colour column shows a filled diamond character only when getForeground finds a
        // colour for the element. Otherwise the cell is empty, and the colour itself is applied as
        // the cell's foreground.
        if (column == COLOR_COLUMN)
            return getForeground(element, column) != null ? "\u25C6"  : "";

        return _table_data_provider.getText(element, column);
    }

    @Override
    public String findTooltip(Object element, int column) {
        if (element instanceof TableItem)
            element = ((TableItem) element).getData();

        return _table_data_provider.getTooltip(element, column);
    }
}
