/*
 * Lists a test case's replays in the page's table and lets the user rename, delete or promote
 * them. initialize builds the inherited list and buttons, adds a name field and an Apply button to
 * the page's details area, then fills the table from the test case. Events are routed through
 * itemSelected. A table selection is cached in _selectedReplays by replaySelectionChanged and then
 * read by the delete, promote and apply paths. Those paths reset the details through disableAll
 * and the buttons through setSelectionButtons. Each table row carries its HTTPTestCaseReplay as
 * data and shows that replay's test case name.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.trainer.command.PromoteReplayCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editor.WPEditorInput;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;

public class ReplayConfigurationEditor extends PreferenceWidget {
	/**
	 * Rows captured at the last table selection event, or null when none are selected; delete,
	 * promote and apply act on this array rather than re-reading the table.
	 */
	private TableItem[] _selectedReplays = null;
    private Text replay_name;
    private Button applyButton;

    private WPEditor _editor;
    private HTTPTestCase _testcase;

	/**
	 * Indexes into the inherited button list, matching the order addButtons adds them: delete
	 * first, promote second.
	 */
	private static int DELETE_BUTTON = 0;
	private static int PROMOTE_BUTTON = 1;

    /**
     * Both casts run here, so the editor must be a WPEditor whose input is a WPEditorInput; the
     * table is taken from the page, so the page must already have built it.
     */
    public ReplayConfigurationEditor(WPPreferencePage page, Composite composite, IEditorPart editor) {
        super(composite);

		_page = page;
		_editor = (WPEditor)editor;

		_testcase = ((WPEditorInput)editor.getEditorInput()).getTestCase();
		
        mySubclass = this;

        _table = _page.getTable();
    }

    public void addButtons() {
        ArrayList buttons = new ArrayList();
        buttons.add(new String[] { "ReplayConfigEditor.button.delete", "false" });
        buttons.add(new String[] { "ReplayConfigEditor.button.promote", "false", TextFactory.getText("ReplayConfigEditor.tooltip.promote")});
        addButtons(buttons);
    }

    public void initialize() {
        createList();
        addButtons();

        Group detailsArea = _page.getDetailsArea();

        Label label = new Label(detailsArea, SWT.NONE);
        label.setText(TextFactory.getText("Name"));
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

        replay_name = new Text(detailsArea, SWT.BORDER);
        GridData name_gld = new GridData(GridData.FILL_HORIZONTAL);
        name_gld.horizontalSpan = 6;
        replay_name.setLayoutData(name_gld);
        // The name field stays disabled until exactly one replay is selected, and applyPressed
        // relies on that state.
        replay_name.setEnabled(false);

        // Apply button
        Button button = new Button (detailsArea, SWT.PUSH);
        // The label takes one column and the name field six, so a span of seven gives Apply a row
        // of its own, aligned to the end.
        GridData gd_button = new GridData(GridData.END, GridData.CENTER, false, false, 7, 1);
        button.setLayoutData(gd_button);
        button.setText(TextFactory.getText("Apply"));
        button.addSelectionListener(this);
        applyButton = button;

        fillReplayList();
    }

    /**
     * Fills the list of replays with the available replays
     */
    private void fillReplayList() {
        // Redraw is switched off while the table is rebuilt. Row i shows replay i's test case
        // name, so three replays give three rows in the test case's own order.
        _table.setRedraw(false);

        _table.removeAll();

        for (int i = 0; i < _testcase.getNumberReplays(); i += 1) {
            TableItem item = new TableItem(_table, SWT.NONE);
            HTTPTestCaseReplay replay = _testcase.getReplay(i);

            item.setText(replay.getTestcase().getName());
            item.setData(replay);
        }

        _table.redraw();
        _table.setRedraw(true);
    }

    /**
     * Takes one of three paths: no rows clears the details and disables both buttons, one row
     * enables the buttons and shows its name, and several rows allow only delete.
     */
    private void replaySelectionChanged() {
        _selectedReplays = _table.getSelection();

        if (_selectedReplays.length == 0) {
            // Set to null rather than left empty, so applyPressed's null check skips the rename.
            _selectedReplays = null;
            disableAll();
            setSelectionButtons(false, null);
        }
        else if (_selectedReplays.length == 1){
            setSelectionButtons(true, (HTTPTestCaseReplay)_selectedReplays[0].getData());
            HTTPTestCase httptc = ((HTTPTestCaseReplay)_selectedReplays[0].getData()).getTestcase();
            fillDetails(httptc);		
        }
        else {
           // Promote is disabled here because it acts only on the first selected replay.
           myButtons.get(DELETE_BUTTON).setEnabled(true);
           myButtons.get(PROMOTE_BUTTON).setEnabled(false);
           disableAll();
        }
    }

	/**
	 * Default selection (such as Enter) on Apply is handled the same as a click.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
		if (event.getSource() == applyButton) {
			applyPressed();
		}
	}

    private void fillDetails(HTTPTestCase httptc) {
        replay_name.setText(httptc.getName());
        replay_name.setEnabled(true);
    }

    private void disableAll() {
        replay_name.setText("");
        replay_name.setEnabled(false);
    }

    private void setSelectionButtons(boolean enabled, HTTPTestCaseReplay replay) {

		myButtons.get(DELETE_BUTTON).setEnabled(enabled);

 		// A replay without a replay map cannot be promoted, so the button stays disabled and gets
 		// a tooltip saying why. replay is only read when enabled is true, so callers pass null with
 		// false.
 		if (enabled && replay.getReplayMap() == null) {
			myButtons.get(PROMOTE_BUTTON).setToolTipText(TextFactory.getText("ReplayConfigEditor.tooltip.promote.old"));
			myButtons.get(PROMOTE_BUTTON).setEnabled(false);
		}
 		else {
			myButtons.get(PROMOTE_BUTTON).setToolTipText(TextFactory.getText("ReplayConfigEditor.tooltip.promote"));
			myButtons.get(PROMOTE_BUTTON).setEnabled(enabled);
 		}
    }

    public void mouseDoubleClick(MouseEvent e) {
        if ((e.stateMask & SWT.CTRL) != 0 && (e.stateMask & SWT.SHIFT) != 0) { }
    }

	 public void itemSelected(SelectionEvent event) {
        if (event.getSource() == _table) {
            replaySelectionChanged();
        }
        else if (event.getSource() == myButtons.get(DELETE_BUTTON)) {
            // Each selected replay is removed from the test case and reported to the editor. The
            // list is then rebuilt so no row refers to a removed replay, and the buttons are reset
            // because the old selection is gone.
            for (int i = 0; i < _selectedReplays.length; i += 1) {
                _testcase.getReplays().remove(_selectedReplays[i].getData());
                _editor.replayDeleted(((HTTPTestCaseReplay)_selectedReplays[i].getData()).getTestcase());
                _editor.updateReplays();
            }
            fillReplayList();
            disableAll();
            setSelectionButtons(false, null);
        }
		else if (event.getSource() == myButtons.get(PROMOTE_BUTTON)) {
			// Cancelling leaves everything unchanged. Promote is only enabled with a single
			// selection, so index 0 is the replay the user chose.
			if (!MessageDialog.openConfirm(
            	this.getShell(),
				TextFactory.getText("ReplayConfigEditor.promote_config.title"),
				TextFactory.getText("ReplayConfigEditor.promote_config.message"))) return;

			new PromoteReplayCommand(_testcase, (HTTPTestCaseReplay)_selectedReplays[0].getData()).execute();
			_editor.testcasePromoted();
			((ReplayConfigurationPage)_page).close();
		}
        else if (event.getSource() == applyButton) {
            applyPressed();
        } else {
			// Sources that match no branch are only logged.
			Debug.log.out("ReplayConfigurationEditor.itemSelected(): No handler");
		}
    }

    /**
     * Returns the row texts in table order, for example two replays named "a" and "b" give ["a",
     * "b"].
     */
    public List getNameList() {
        List names = new ArrayList();
        for (int i = 0; i < _table.getItemCount(); i += 1) {
            names.add(_table.getItem(i).getText());
        }
        return names;
    }
	 
	public void applyPressed() {
        // A disabled field means zero or several rows are selected, so there is nothing to rename.
        if (!replay_name.isEnabled()) return;
        
        // An empty selection is stored as null, so a non-null array here with at most one entry
        // always holds exactly one row.
        if (_selectedReplays != null && _selectedReplays.length <= 1) {
            HTTPTestCase httptc = ((HTTPTestCaseReplay)_selectedReplays[0].getData()).getTestcase();
            String name = replay_name.getText().trim();
            // The name is trimmed first, so "  " counts as blank. It then warns only while
            // _showWarnings is set, and the page's OK turns warnings off.
            if (name.length() > 0) {
                httptc.setName(name);
                _editor.updateReplays();
                // The list is made anew: nothing stays selected, and OK applies no name to a row
                // that is gone.
                fillReplayList();
                disableAll();
                setSelectionButtons(false, null);
			} else if (_showWarnings) {
                // Not allowed to rename to blank.
                MessageDialog.openInformation(getShell(),
                    TextFactory.getText("Warning"), TextFactory.getText("ReplayConfigEditor.name.blank"));
            }
        }
    }
	 
    public void layoutDetailsArea() {
        // Do nothing
    }
    
	 public void mouseClicked(MouseEvent e) { }
	 public void widgetEvent(Event event) { }

    public void textModified(ModifyEvent event) {}
    public void setDefaultData() {}
    public void okPressed() {}
}
