/*
 * Wizard page where the user picks a writable repository, then types or picks a data set name and
 * a field name. The combos are chained by listeners: choosing a repository refills the data set
 * list and suggests names, and picking a data set refills the field list from it. One validator
 * recomputes page completion on each repository selection and each text change in the two editable
 * combos. It requires a chosen repository plus non-empty data set and field names. The getters
 * return the current combo text, so the wizard sees whatever is typed, even when it names no
 * existing data set or field.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

class DatasetFieldSelectionPage extends WizardPage {
	
    Combo _repo_selector;
    Combo _dataset_selector;
    Combo _field_selector;

    DatasetFieldSelectionPage() {
        super(PAGE_NAME, TextFactory.getText("DatasetFieldSelectionPage."+PAGE_NAME), null);
    }

    /**
     * Fills the cell both ways but claims extra horizontal space only when asked.
     */
    private static GridData createLayoutData(boolean grabExcessSpace) {
    	return new GridData(SWT.FILL, SWT.FILL, grabExcessSpace, false);
    }
    
    private static void createLabel(Composite parent, String messageKey) {
        Label lbl = new Label(parent, SWT.LEFT);
        lbl.setLayoutData(createLayoutData(false));
        lbl.setText( TextFactory.getText("DatasetFieldSelectionPage."+messageKey) );
    }
    
    // Implement WizardPage
    public void createControl(Composite parent) {
    	setMessage(TextFactory.getText("DatasetFieldSelectionPage.message"));
    	setDescription(TextFactory.getText("DatasetFieldSelectionPage.description"));

    	Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

        // Creation order matters: the data set combo attaches a listener to _repo_selector and
        // writes to _field_selector, and the field combo attaches a listener to _dataset_selector.
        createLabel(container, "repository");
        _repo_selector = createRepositorySelector(container);
        
        createLabel(container, "dataset");
        _dataset_selector = createDatasetSelector(container);

        createLabel(container, "field");
        _field_selector = createFieldSelector(container);

        setControl(container);
        // Defaults are chosen before the validator is attached, so the events they fire do not run
        // validateOptions.
        selectDefaultOptions();

        final SelectionValidator validator = new SelectionValidator();
        _repo_selector.addSelectionListener(validator);
        _dataset_selector.addModifyListener(validator);
        _field_selector.addModifyListener(validator);
    }
    
    private void selectDefaultOptions() {
        // With no writable repository nothing is selected and the other combos stay empty.
        if (_repo_selector.getItemCount() <= 0)
            return;

        // Select the first repository and let the listeners fill in the other combos
        _repo_selector.select(0);
        // select() alone sends no event, so a Selection event is sent by hand to run the
        // repository listeners.
        _repo_selector.notifyListeners(SWT.Selection, null);
    }
    
    void validateOptions() {
        // getSelectionIndex stays -1 until a repository is picked; the other two parts accept any
        // non-empty text.
        boolean selectionComplete = _repo_selector.getSelectionIndex() >= 0 &&
                                    getSelectedDataSetName().length() > 0 &&
                                    getSelectedFieldName().length() > 0;
        setPageComplete(selectionComplete);
    }
    private class SelectionValidator extends SelectionAdapter implements ModifyListener {
        
        public void widgetSelected(SelectionEvent e) {
            validateOptions();
        }

        public void modifyText(ModifyEvent e) {
            validateOptions();
        }

    }
    
    
    private static Combo createRepositorySelector(Composite parent) {
        Combo repo_selector = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        repo_selector.setLayoutData(createLayoutData(true));
        
        // Only writable repositories are offered
        RepositoryManager repoMgr = RepositoryManager.getInstance();
		for (Iterator repoIter = repoMgr.getRepositoryList().iterator(); repoIter.hasNext();) {
			// Each entry is cast to WptRepository. The combo shows file paths, which
			// getSelectedRepository later passes back to the manager to look up the repository.
			WptRepository repo = (WptRepository) repoIter.next();
			if (repo.isWriteEnabled()) {
				repo_selector.add( repo.getFilePath() );
			}
		}
		
        return repo_selector;
    }
    Repository getSelectedRepository() {
        return RepositoryManager.getInstance().getRepository( _repo_selector.getText() );
    }
    DataSet getSelectedDataSet() {
        // Needs a repository to be selected. A name with no matching data set yields null, which
        // the wizard treats as creating a new data set.
        return getSelectedRepository().getDataset( getSelectedDataSetName() );
    }
    String getSelectedDataSetName() { 
    	return _dataset_selector.getText();
    }
    String getSelectedFieldName() { 
    	return _field_selector.getText(); 
    }
    
    
    private Combo createDatasetSelector(Composite parent) {
        final Combo datasetCombo = new Combo(parent, SWT.DROP_DOWN);
        datasetCombo.setLayoutData(createLayoutData(true));
        
        _repo_selector.addSelectionListener( new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                	// The old names are dropped and reloaded from the newly chosen repository.
                	// When the text is then empty, the next free data set name and the default
                	// field name are proposed.
                	final int selectIndex = datasetCombo.getSelectionIndex();
                	if (selectIndex >= 0) {
                		datasetCombo.clearSelection();
                	}
                	datasetCombo.removeAll();
                	
                    Repository repo = getSelectedRepository();
                    if (datasetCombo.getText().length()==0) {
                        datasetCombo.setText( DataSet.getNextDataSetName(repo) );
                        _field_selector.setText( TextFactory.getText("DatasetFieldSelectionPage.suggested_field_name") );
                    }
                    
                    for (DataSet dataset : (List<DataSet>) (List) repo.getDatasetList()) {
                        datasetCombo.add( dataset.getName() );
                    }
                }
            });
        return datasetCombo;
    }

    private Combo createFieldSelector(Composite parent) {
        final Combo fieldCombo = new Combo(parent, SWT.DROP_DOWN);
        fieldCombo.setLayoutData(createLayoutData(true));
        
        // Runs only when a list entry is picked, not on typing, so a typed new data set name
        // leaves the field list empty.
        _dataset_selector.addSelectionListener( new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                	final int selectIndex = fieldCombo.getSelectionIndex();
                	if (selectIndex >= 0) {
                		fieldCombo.clearSelection();
                	}
                	fieldCombo.removeAll();

                    DataSet ds = getSelectedDataSet();
                    if (ds==null) {
                        return; // A non-existent data set is being specified
                    }
                    fieldCombo.setItems( ds.getFieldNames() );
                    // If no text remains, the data set proposes its next field name.
                    if (fieldCombo.getText().length()==0) {
                        fieldCombo.setText( ds.getNextFieldName() );
                    }
                }
            });
        // Initial suggestion, shown before any data set is picked.
        fieldCombo.setText( TextFactory.getText("DatasetFieldSelectionPage.suggested_field_name") );
        return fieldCombo;
    }
    
    
    private static final String PAGE_NAME = "SelectionPage";
    
} // end class DatasetFieldSelectionPage
