/*
 * Final wizard page that lists, as an ordered list of form text markup, the changes the wizard
 * will make before the user confirms. The wizard calls updateConfirmationActions with the
 * creator's value count each time this page is shown. The method reads the data set and field
 * chosen on the selection page and picks localized messages for creation, replacement, truncation
 * and field add or update. createControl must run first, because it builds the form text that
 * receives the markup.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

class DatasetFieldCreationApprovalPage extends WizardPage {

	private FormToolkit _toolkit;
	private FormText _text;

	DatasetFieldCreationApprovalPage() {
		super(PAGE_NAME, TextFactory.getText("DatasetFieldCreationApprovalPage."+PAGE_NAME), null);
	}

	// Implement WizardPage
	public void createControl(Composite parent) {
		setMessage(TextFactory.getText("DatasetFieldCreationApprovalPage.message"));
		setDescription(TextFactory.getText("DatasetFieldCreationApprovalPage.description"));
		_toolkit = new FormToolkit(parent.getDisplay());
		_toolkit.setBackground(parent.getBackground());
		Form form = _toolkit.createForm(parent);

		Composite body = form.getBody();
		body.setLayout(new FillLayout(SWT.VERTICAL));
		_text = _toolkit.createFormText(body, false);

		setControl(form);
	}

	void updateConfirmationActions(int numValues) {
		StringBuilder msg = new StringBuilder(2 * 1024);
		msg.append("<ol>");
		addConfirmationActions(msg, numValues);	
		msg.append("</ol>");

		_text.setText(msg.toString(), true, false);
	}

	private void addConfirmationActions(StringBuilder msg, int numValues) {
		DatasetFieldSelectionPage selectPage = getSelectionPage();
		DataSet dataset = selectPage.getSelectedDataSet();
		String fieldName = selectPage.getSelectedFieldName();

		// A null data set means none was found for the typed name, so the only step listed is
		// creating it with the field and all values.
		if (dataset == null) {
			String datasetName = selectPage.getSelectedDataSetName();
			addConfirmationAction(msg, "create_dataset", datasetName, fieldName, numValues);
			return;
		}

		final DatasetFieldCreationWizard wizard = getFieldCreationWizard();
		// Replacement applies when the data set's only field is the chosen one; the whole value
		// set is swapped and no other steps are listed.
		if (wizard.shouldReplaceDatasetValues(dataset)) {
			addConfirmationAction(msg, "replace_dataset", dataset.getName(), fieldName, numValues);
			return;
		}

		// For example, 10 rows and 7 values gives truncate_dataset with 10, 7 and 3 dropped rows.
		// 5 rows and 7 values gives truncate_insertion, since only 5 values fit. Equal counts add
		// no step here.
		int datasetRows = dataset.getNumberRows();
		if (datasetRows > numValues) {
			addConfirmationAction(msg, "truncate_dataset", dataset.getName(), datasetRows, numValues, datasetRows-numValues);
		} else if (datasetRows < numValues) {
			addConfirmationAction(msg, "truncate_insertion", dataset.getName(), datasetRows, numValues);
		}

		int fieldIndex = dataset.getFieldIndex(fieldName);
		if (fieldIndex < 0) {
			addConfirmationAction(msg, "add_dataset_field", dataset.getName(), fieldName);
		} else {
			addConfirmationAction(msg, "update_dataset_field", dataset.getName(), fieldName);
		}
	}

	private static void addConfirmationAction(StringBuilder msg, String msgSuffix, Object...params) {
		msg.append("<li>");
		// The varargs array is cloned so the caller's copy stays untouched. Only String arguments
		// are escaped, and numbers pass through, so names containing &, < or > cannot break the
		// markup.
		Object[] escaped = params.clone();
		for (int i = 0; i < escaped.length; i++) {
			if (escaped[i] instanceof String) {
				escaped[i] = escapeMarkup((String) escaped[i]);
			}
		}
		msg.append(TextFactory.getText("DatasetFieldCreationApprovalPage."+msgSuffix, escaped));
		msg.append("</li>");
	}

	private static String escapeMarkup(String s) {
		// & is replaced first so the entities added for < and > are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void dispose() {
		_toolkit.dispose();
		super.dispose();
	}
	
	private DatasetFieldCreationWizard getFieldCreationWizard() {
		return (DatasetFieldCreationWizard) getWizard();
	}
		
	private DatasetFieldSelectionPage getSelectionPage() {
		DatasetFieldCreationWizard wizard = getFieldCreationWizard();
		return wizard._select_page;
	}
		
	private static final String PAGE_NAME = "DatasetApproval";

} // end class DatasetFieldCreationApprovalPage
