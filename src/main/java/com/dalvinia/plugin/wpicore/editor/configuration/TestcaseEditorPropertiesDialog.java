/*
 * A dialog that lets the user pick which of the editor's table columns are shown and whether
 * intercept transactions appear. A checkbox list offers six columns. Each check state comes from
 * the pending show and hide sets and otherwise falls back on the editor's current setting.
 * Toggling a box moves its column between the two sets, so cancelling leaves the editor untouched.
 * OK sends both sets and the checkbox to the editor.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TestcaseEditorPropertiesDialog extends WpiTitleAreaDialog {
	/**
	 * Read once when the class loads, and enables progress logging in this dialog.
	 */
	public static boolean 	_debug_progress 	= DebugProperties.getDebugState("TestcaseEditorPropertiesDialog.progress");  
    private WPEditor         _editor;
    private CheckboxTableViewer _viewer;
    /**
     * Pending changes keyed by column index. The listener removes a column from one set before
     * adding it to the other, so a column is in at most one set, and columns in neither keep the
     * editor's setting.
     */
    final Set<Integer> _show_columns = new TreeSet<Integer>();
    final Set<Integer> _hide_columns = new TreeSet<Integer>();
    private Button _show_intercepts;

    public static final String SETTINGS_GROUP = "tceditdialog.SETTINGS";

	public TestcaseEditorPropertiesDialog(Shell shell, WPEditor editor) {
        super(shell);
        _editor = editor;
	}

	/**
	 * Text keys are looked up under the "TestcaseEditorProperties." prefix.
	 */
	protected String getTextSubkey(String key) {
		return TextFactory.getText("TestcaseEditorProperties." + key);
	}

	protected Control createDialogAreaControl(Composite parent) {
        if (_debug_progress) Debug.log.out("TestcaseEditorPropertiesDialog.createDialogArea() -");
        // area stuff
        Composite area = new Composite(parent, SWT.NONE);
        GridLayout topLayout = new GridLayout(1, false);
        topLayout.marginHeight = 20;
        topLayout.marginWidth = 20;
        area.setLayout(topLayout);

        // Have a label
        Label label = new Label(area,SWT.NONE);
        // The label text has the editor's title inserted as its first argument.
        label.setText(TextFactory.getText("TestcaseEditorProperties.line1", new Object[]{_editor.getTitle()}));
        label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));

        _viewer = CheckboxTableViewer.newCheckList(area, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
        _viewer.setContentProvider(ArrayContentProvider.getInstance());
        _viewer.setLabelProvider(new LabelProvider());
        _viewer.setCheckStateProvider(new ICheckStateProvider() {
            public boolean isGrayed(final Object element) {
                return false;
            }
            // A pending change wins over the editor's state. For example, column 5 unchecked and
            // then checked again sits only in the show set, so it reads as checked.
            public boolean isChecked(final Object item) {
                final Integer column = ((PropertiesItem)item)._column;
                if (_show_columns.contains(column)) return true;
                if (_hide_columns.contains(column)) return false;
                return _editor.isShowingColumn(column);
            }
        });
        _viewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                final Integer column = ((PropertiesItem)event.getElement())._column;
                final Set<Integer> remove;
                final Set<Integer> add;
                if (event.getChecked()) {
                    remove = _hide_columns;
                    add    = _show_columns;
                } else {
                    remove = _show_columns;
                    add    = _hide_columns;
                }
                // Unchecking column 3 removes it from the show set and adds it to the hide set.
                // Rechecking it moves it back.
                remove.remove(column);
                add   .add   (column);
            }
        });
        // Each item pairs a table text key with an editor column index. Indexes 0, 2 and 4 are not
        // offered here, so this dialog never changes them.
        _viewer.setInput(new PropertiesItem[]{
            new PropertiesItem("size",     1),
            new PropertiesItem("duration", 3),
            new PropertiesItem("goal",     5),
            new PropertiesItem("delay",    6),
            new PropertiesItem("status",   7),
            new PropertiesItem("url",      8),
        });
        GridData gd = new GridData(SWT.BEGINNING,SWT.FILL,false,true);
        gd.widthHint = 300;
        gd.verticalIndent = 10;
        _viewer.getControl().setLayoutData(gd);

        _show_intercepts = new Button(area, SWT.CHECK);
        // Starts from the editor's current setting and is read only when OK is pressed.
        _show_intercepts.setSelection(_editor.getShowIntercepts());
        _show_intercepts.setText(TextFactory.getText("TestcaseEditorPropertiesDialog.show_nego_txns"));
        gd = new GridData(SWT.BEGINNING,SWT.CENTER,false,false);
        gd.verticalIndent=15;
        _show_intercepts.setLayoutData(gd);

        return area;
	}

    protected void okPressed() {
        if (_debug_progress) Debug.log.out("TestcaseEditorPropertiesDialog.okPressed() -");
        // Only changed columns are sent, in ascending order because the sets are TreeSets. For
        // example, show {1} and hide {8, 3} give [1] and [3, 8].
        _editor.setColumns(ArrayUtils.toArray(_show_columns), ArrayUtils.toArray(_hide_columns));
        _editor.setShowIntercepts(_show_intercepts.getSelection());
		super.okPressed();
    }

    /**
     * A list entry whose label text comes from its key; toString supplies the text that
     * LabelProvider shows.
     */
    static class PropertiesItem {
        public final String _text;
        public final int    _column;
        PropertiesItem(String key, int column) {
            _text   = TextFactory.getText("WPEditorTableManager.table." + key);
            _column = column;
        }
        public String toString() { return _text; }
    }
}
