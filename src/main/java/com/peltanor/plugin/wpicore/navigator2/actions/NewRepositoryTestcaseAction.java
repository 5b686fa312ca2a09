/*
 * Asks for a file location with a save dialog and opens a new repository there through
 * RepositoryManager, doing nothing if the dialog is cancelled.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
* Pops up a file save dialog and opens a new repository at the chosen location.
*
*/
public class NewRepositoryTestcaseAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
    
    public NewRepositoryTestcaseAction(
        Shell shell,
        TreeSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("New_Repository..."));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_create.gif"));      
    }
    
    public void run()
    {
        FileDialog fd = new FileDialog(_shell, SWT.SAVE);
        // Filter extensions and filter names are matched by position, so the one name labels the
        // *.wpt filter.
        fd.setFilterExtensions(new String[] { "*.wpt" });
        fd.setFilterNames(new String[] { TextFactory.getText(
            "Web_Performance_Repository") });
        // When the chosen file already exists, SWT asks the user to confirm overwriting it before
        // the dialog returns.
        fd.setOverwrite(true);
        String selectedFile = fd.open();        
        
        if (selectedFile != null) {
            RepositoryManager.getInstance().openNewRepository(new File(selectedFile));
        }
    }
}
