package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.table.TableManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Widget that shows a dataset as a table of values or some text.
 */
public class DatasetPreviewPanel extends Composite
{
    /**
     * Create a new DatasetPreviewPanel.
     * @param parent
     * @param style
     */
    public DatasetPreviewPanel(final Composite parent, final int style)
    {
        super(parent, style);
        fillContents();
    }

    /* Fill up the contents of the panel */
    private void fillContents()
    {
        // A stack shows either the preview table or a message.
        setLayout(new FillLayout());
        Group wrapper = new Group(this, SWT.SHADOW_ETCHED_IN);
        wrapper.setText(TextFactory.getText("Preview"));
        FillLayout layout = new FillLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        wrapper.setLayout(layout);
        // table or message
        _stack_layout = new StackLayout();
        _content_area = new Composite(wrapper, SWT.NONE);
        _content_area.setLayout(_stack_layout);
        // table
        _table_area = new Composite(_content_area, SWT.NONE);
        _table_area.setLayout(new FillLayout());
        // Read-only adapter. It serves placeholder rows until a dataset is set.
        _dataset_adapter = new DatasetTableListenerAdapter(false);
        _table = new TableManager(_dataset_adapter);
        _table.createTable(_table_area, _dataset_adapter.getColumnData(), SWT.FULL_SELECTION, false);
        _table.setInput(_dataset_adapter.getElements());
        // and message
        _message = new Label(_content_area, SWT.NONE);
        // Placeholder text, replaced by the first showMessage or showPreview.
        _message.setText("init"); // NOTRANS
        // start with message
        _stack_layout.topControl = _message;
        _content_area.layout();
        pack();
        _table.redrawSizedComponent();
    }

    /**
     * Show a preview of the dataset passed in.
     * @param dataset
     */
    public void showPreview(final DataSet dataset)
    {
        // hide current table
        _stack_layout.topControl = _message;
        _table_area.dispose();
        _content_area.layout();
        // fill table with new dataset
        _dataset_adapter.setDataset(dataset);
        // create a new table area
        _table_area = new Composite(_content_area, SWT.NONE);
        _table_area.setLayout(new FillLayout());
        _table.createTable(_table_area , _dataset_adapter.getColumnData(), SWT.SINGLE, false);
        _table.setInput(_dataset_adapter.getElements());
        // finally show the preview
        _table.redrawSizedComponent();
        // The table is only shown after it has been filled and sized.
        _stack_layout.topControl = _table_area;
        _content_area.layout();
    }

    /**
     * Show a message in place of the table.
     * @param message
     */
    public void showMessage(final String message)
    {
        _stack_layout.topControl = _message;
        _content_area.layout();
        _message.setText(message);
    }

    public String getTooltip(final Object element, final int columnIndex)
    {
        return null;
    }

    public Image getImage(final Object element, int columnIndex)
    {
        return null;
    }

    public String getText(final Object element, int columnIndex)
    {
        return null;
    }

    public Object[] getElements()
    {
        return new Object[] {};
    }

    private TableManager _table;
    private Label _message;
    private StackLayout _stack_layout;
    private Composite _content_area;
    private Composite _table_area;
    // adapts from DataSet to the TableManagerListener interface
    private DatasetTableListenerAdapter _dataset_adapter;

}
