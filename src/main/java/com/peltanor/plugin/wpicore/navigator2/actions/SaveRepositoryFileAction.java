/*
 * Saves repositories from the navigator selection in one of two modes fixed at construction. Plain
 * save writes every selected repository through RepositoryManager.saveWptRepository. Save as
 * requires exactly one selected repository, asks for a target file, and schedules a
 * WptRepositorySaveOperation with the save manager. That operation's completion callback reports
 * the repository's state change to RepositoryManager.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveCompletionOperation;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
* Saves the selected repositories, or with "save as" pops up the standard file save dialog to save
* a repository to a different location.
*
*/
public class SaveRepositoryFileAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
    private boolean _save_as;
    
    public SaveRepositoryFileAction(
        Shell shell,
        TreeSelection selection,
        boolean saveAs)
    {
        super(TextFactory.getText(saveAs ? "Save_Repository_As..." : "Save_Repository"));
        _shell = shell;
        _selection = selection;
        _save_as = saveAs;
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("save.gif"));      
        // Only save as is restricted to a single repository; plain save stays enabled for any
        // selection, even one with no repositories, in which case run saves nothing.
        if (_save_as) {
            setEnabled(NavigatorUtils.getSelectedRepositories(selection).size() == 1);
        }
    }

    public void run()
    {
        Set repositories = NavigatorUtils.getSelectedRepositories(_selection);
        // If save as finds other than one repository, run falls through to the plain save loop and
        // saves each selected repository in place.
        if (_save_as && repositories.size() == 1) {
            final Repository repository = (Repository) repositories.iterator().next();
            FileDialog fd = new FileDialog(_shell, SWT.SAVE);
            fd.setFilterExtensions(new String[] { "*.wpt" });
            fd.setFilterNames(new String[] { TextFactory.getText("Web_Performance_Repository") });
            fd.setOverwrite(true);
            String selectedFile = fd.open();
            // A cancelled dialog returns null and nothing is saved.
            if (selectedFile != null) {
                RepositoryManager.getInstance().getSaveManager().scheduleSave(new WptRepositorySaveOperation(
                    (WptRepository) repositories.iterator().next(),
                    new File(selectedFile),
                    new RepositorySaveCompletionOperation() {
                        // The callback ignores its argument and notifies for the repository
                        // captured above, which is the same object handed to the save operation.
                        public void repositorySaved(WptRepository repository2) {
                            RepositoryManager.getInstance().notifyRepositoryStateChanged(repository);
                        }}
                    , null));
            }
            
        } else {
            for (WptRepository repository : (Set<WptRepository>) repositories) {
                RepositoryManager.getInstance().saveWptRepository(repository);
            }
        }
    }
}
