/*
 * Creates a data set in the single selected repository and opens it. Run collects the names of the
 * repository's existing data sets and passes them, with the localized base word, to
 * NavigatorUtils.synthesizeName. It builds a data set with that name and one field, adds it to the
 * repository, then opens it through a DataSetResource.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;

/**
* Allows the user to create a new Data Set.
*
*/
public class NewDataSetAction
    extends Action
{
    private TreeSelection _selection;
        
    public NewDataSetAction(TreeSelection selection)
    {
        _selection = selection;
        setText(TextFactory.getText("DataSet"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("dataset.gif"));
        setEnabled(NavigatorUtils.getSelectedRepositories(_selection).size() == 1);
    }
    
    public void run()
    {
        // The constructor enables the action only when exactly one repository is selected; with
        // none, next() would throw NoSuchElementException.
        Repository repository = (Repository) NavigatorUtils.getSelectedRepositories(_selection).iterator().next(); 
    
        Set<String> existingDataSetNames = new HashSet<String>();
        
        for (DataSet dataSet : repository.getDatasetList()) {
            existingDataSetNames.add(dataSet.getName());
        }
        String name = NavigatorUtils.synthesizeName(
            TextFactory.getText("DataSet"),
            existingDataSetNames);

        DataSet newDataSet = new DataSet(
            name,
            new String[] { TextFactory.getText("Field") },
            new String[][] { new String[0] });
            
        repository.addDataset(newDataSet);
        new DataSetResource(repository, newDataSet).open(null);
    }
}
