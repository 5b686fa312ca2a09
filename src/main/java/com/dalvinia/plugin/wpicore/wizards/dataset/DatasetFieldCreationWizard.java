/*
 * Two-page wizard that writes the values supplied by a DatasetFieldCreator into one field of a
 * data set. The selection page picks the repository, data set and field, the approval page lists
 * the resulting changes, and performFinish applies them. A page change listener, registered when
 * the container is set, refreshes the approval page with the creator's value count each time that
 * page is shown. Finishing either builds a fresh single-field value table, for a new data set or
 * one whose only field is the chosen one, or updates an existing data set in place by trimming
 * surplus rows and adding the field if needed.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.aldelix.param.DataSet;
import com.dalvinia.repository.Repository;

import java.util.Iterator;

import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class DatasetFieldCreationWizard extends Wizard {
	
	DatasetFieldSelectionPage _select_page;
	DatasetFieldCreationApprovalPage _approve_page;
	
	final DatasetFieldCreator _creator;
	
	public DatasetFieldCreationWizard(DatasetFieldCreator datasetCreator) {
		_creator = datasetCreator;
	}

	// Implement Wizard
    public void addPages() {
    	_select_page = new DatasetFieldSelectionPage();
        addPage(_select_page);
        
    	_approve_page = new DatasetFieldCreationApprovalPage();
    	addPage(_approve_page);
    }
    
    
    public boolean performFinish() {
    	DataSet dataset = _select_page.getSelectedDataSet();
    	if (dataset==null || shouldReplaceDatasetValues(dataset)) {
    		createDatasetValues(dataset);
    	} else {
    		updateDataset(dataset);
    	}
    	return true;
    }
    
    /**
     * True only when the data set has exactly one field and its name equals the chosen field name;
     * the comparison is case-sensitive.
     */
    boolean shouldReplaceDatasetValues(DataSet dataset) {
    	final String[] fieldNames = dataset.getFieldNames();
    	return fieldNames.length==1 && _select_page.getSelectedFieldName().equals(fieldNames[0]);
    }
    
	@Override
	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		// Only containers that report page changes get the listener; with any other container this
		// class never fills the approval page.
		if (wizardContainer instanceof IPageChangeProvider) {
			final IPageChangeProvider pageChangeProv = (IPageChangeProvider) wizardContainer;
			pageChangeProv.addPageChangedListener(new IPageChangedListener() {
				public void pageChanged(PageChangedEvent event) {
					if (event.getSelectedPage() == _approve_page) {
						final int size = _creator.size();
						_approve_page.updateConfirmationActions(size);
					}
				}
			});
		}
	}

    private void createDatasetValues(DataSet dataset) {
        // Copies the creator's values into rows in iteration order. The array is sized by size(),
        // so the iterator must yield exactly that many values.
        byte[][] datasetValues = new byte[_creator.size()][];
        int datasetRow = 0;
        for (Iterator<byte[]> valueIter = _creator.iterator(); valueIter.hasNext(); datasetRow++) {
        	byte[] value = valueIter.next();
        	datasetValues[datasetRow] = value;
        }
        
        // The outer array has a single entry, matching the single field name used when a new data
        // set is built.
        byte[][][] alldatasetValues = new byte[][][] { datasetValues };
        if (dataset==null) {
            Repository repo = _select_page.getSelectedRepository();
            dataset = new DataSet( _select_page.getSelectedDataSetName(),
                                   new String[] { _select_page.getSelectedFieldName() }, 
                                   alldatasetValues );
            repo.addDataset(dataset);
        } else {
            dataset.setValues(alldatasetValues);
        }
    }

    private void updateDataset(DataSet dataset) {
        int numDatasetRows  = dataset.getNumberRows();
        final int numValues = _creator.size();
        // For example, 8 rows and 5 values removes rows 5, 6 and 7. With fewer rows than values no
        // rows are added, and the surplus values are never read by the loop below.
        if (numDatasetRows > numValues) {
        	int[] rowsToRemove = new int[numDatasetRows-numValues];
            for (int row=numValues; row<numDatasetRows; row++) {
                rowsToRemove[row-numValues] = row;
            }
            dataset.removeRows(rowsToRemove);
            numDatasetRows = numValues;
        }

        String datasetFieldName = _select_page.getSelectedFieldName();
        int fieldIndex = dataset.getFieldIndex(datasetFieldName);
        if (fieldIndex < 0) {
            dataset.addField(datasetFieldName);
            fieldIndex = dataset.getFieldIndex(datasetFieldName);
        }
        Iterator<byte[]> valueIter = _creator.iterator();
        // Writes one value per row, in creator order, into the chosen column.
        for (int row=0; row<numDatasetRows; row++) {
            byte[] value = valueIter.next();
            dataset.setValue(row, fieldIndex, value);
        }
    }

    public static int launch(Shell parentShell, DatasetFieldCreator datasetCreator) {
    	// Returns the result code of the dialog's open call.
    	return new WizardDialog(parentShell, new DatasetFieldCreationWizard(datasetCreator)).open();
    }

}
