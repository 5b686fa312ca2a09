/*
 * Dialog for opening a report. Three radio buttons choose the report type, and the list below them
 * is refilled with the names of the repository's testcases, load profiles or load test results for
 * that type. The chosen list index is kept in _selection_index. On OK or a double-click, that
 * index fetches the item at the same position in the matching repository list, and EditorManager
 * opens its report editor. OK stays disabled until a list entry is selected.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.Spacer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

public class OpenReportDialog extends WpiTitleAreaDialog implements SelectionListener, MouseListener {
	/**
	 * Report kind, one of the ReportElement TYPE_ constants. It is also the index of the radio
	 * button selected at start, so it must be 0, 1 or 2.
	 */
	private int _type;
	/**
	 * Position in the name list. It equals the position in the repository list because
	 * updateSelectionList adds names in list order. It stays 0 until a list selection sets it.
	 */
	private int _selection_index;
	private Button[] _button;
	private List _selection;
	private Repository _repository;

	public OpenReportDialog(Shell shell, String message, int type, Repository repository) {
		super(shell, "c.w.p.w.n.OpenReportDialog");
		setDefaultFormTitle(message);
		_type = type;
		_repository = repository;
	}

	@Override
	protected String getDefaultWindowTitle() {
		return null;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// Button order must match the TYPE_ constants: index 0 is testcase, 1 is baseline, 2 is
		// load test.
		_button = new Button[3];
		_button[0] = new Button(composite, SWT.RADIO);
		_button[0].setText(TextFactory.getText("Testcase"));
		_button[0].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,true, false, 2, 1));

		_button[1] = new Button(composite, SWT.RADIO);
		_button[1].setText(TextFactory.getText("Load_Configuration"));
		_button[1].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));

		_button[2] = new Button(composite, SWT.RADIO | SWT.V_SCROLL);
		_button[2].setText(TextFactory.getText("Load_Test"));
		_button[2].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));

		_button[_type].setSelection(true);
		for (Button element: _button)
			element.addSelectionListener(this);

		new Spacer(composite, 20, 20);

		_selection = new List(composite, SWT.BORDER);
		GridData gd = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		gd.widthHint = 300;
		_selection.setLayoutData(gd);
		_selection.addSelectionListener(this);
		_selection.addMouseListener(this);

		// Fills the list for the initial type before the dialog is shown.
		updateSelectionList();
		return composite;
	}

	@Override
	protected void setInitialButtonState() {
		setOkEnabled(false);
	}

	private void updateSelectionList() {
		// Clearing the list also drops any list selection, which is why OK is disabled again at
		// the end.
		_selection.removeAll();
		switch (_type) {
			case ReportElement.TYPE_TESTCASE:
				for (HTTPTestCase httptc : _repository.getTestcaseList())
					_selection.add(httptc.getName());
				break;
			case ReportElement.TYPE_BASELINE:
				for (LoadProfile profile : _repository.getProfileList())
					_selection.add(profile.getName());
				break;
			case ReportElement.TYPE_LOADTEST:
				for (LoadtestResult result : _repository.getTestResultList()) {
					_selection.add(result.getName());
				}
				break;
		}
		setOkEnabled(false);
	}

	@Override
	protected void okPressed() {
		// The base dialog handles OK first; the report editor is then opened with the index
		// captured from the list.
		super.okPressed();
		// Open the selected report
		try {
			switch (_type) {
				case ReportElement.TYPE_TESTCASE:
						// Open testcase report
					HTTPTestCase httptc = _repository.getTestcaseList().get(_selection_index);
					EditorManager.getInstance().openTestcaseReportEditor(_repository, httptc, null);
					break;
				case ReportElement.TYPE_BASELINE:
						// Open baseline report
					LoadProfile profile = _repository.getProfileList().get(_selection_index);
					EditorManager.getInstance().openBaselineReportEditor(_repository, profile);
					break;
				case ReportElement.TYPE_LOADTEST:
						// Open load test report
					LoadtestResult result = _repository.getTestResultList().get(_selection_index);
					EditorManager.getInstance().openLoadTestReportEditor(_repository, result);
					break;
			}
		}
		catch (PartInitException e1) {
			// An editor that fails to open is only logged, and nothing is reported in the dialog.
			Debug.log.out("OpenReportDialog.okPressed()", e1);
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Object source = event.getSource();
		// List clicks only record the index and toggle OK; they never change the report type.
		if (source == _selection) {
			_selection_index = _selection.getSelectionIndex();
			if (_selection.getSelectionCount() > 0)
				setOkEnabled(true);
			else
				setOkEnabled(false);
			return;
		}
		else if (source instanceof Button && !((Button) source).getSelection())
			return;
		else if (source == _button[0])
			_type = ReportElement.TYPE_TESTCASE;
		else if (source == _button[1])
			_type = ReportElement.TYPE_BASELINE;
		else if (source == _button[2])
			_type = ReportElement.TYPE_LOADTEST;
		// Reached only for the radio button that became selected. SWT also sends a selection event
		// to the radio button being deselected, and the getSelection check above returns early for
		// it, so the list is rebuilt once and for the new type.
		updateSelectionList();
	}

	@Override
	public void mouseUp(MouseEvent event) {
	}

	@Override
	public void mouseDown(MouseEvent event) {
	}

	@Override
	public void mouseDoubleClick(MouseEvent event) {
		// A double-click on an entry acts like selecting it and pressing OK. The count check
		// ignores double-clicks when nothing is selected.
		if (event.getSource() == _selection && _selection.getSelectionCount() > 0) {
			_selection_index = _selection.getSelectionIndex();
			okPressed();
		}
	}

}
