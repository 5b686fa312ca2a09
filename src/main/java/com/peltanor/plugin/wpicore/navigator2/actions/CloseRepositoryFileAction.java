/*
 * Context-menu action that closes the repositories behind the selected tree elements after one
 * confirmation dialog. The answer applies to all those repositories at once: save and close, close
 * without saving, or leave them all open.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to close the repository file.
 */
public class CloseRepositoryFileAction extends Action {

    /* ********************************************************************************* */

    private Shell _shell;
    private TreeSelection _selection;

    /* ********************************************************************************* */

    public CloseRepositoryFileAction(Shell shell, TreeSelection selection) {
        super(TextFactory.getText("Close_Repository..."));
        _shell = shell;
        _selection = selection;
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_close.gif"));
        this.setDisabledImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_close-disabled.gif"));

    }

    /* ********************************************************************************* */

    @Override
    public void run() {
        // Collects distinct repositories; an empty set still shows the dialog, where
        // summarizeCollection gives the zero-repository text because all of its counts equal zero,
        // and then nothing is closed.
        Set<WptRepository> selected_repositories = NavigatorUtils.getSelectedRepositories(_selection);
        // Button order fixes the result codes checked below: Save is 0, Dont_Save is 1, Cancel is
        // 2; the final argument makes Save the default button.
        String [] buttonTitles = { TextFactory.getText("Save"), TextFactory.getText("Dont_Save"), TextFactory.getText("Cancel")};
        MessageDialog dialog = new MessageDialog(_shell, TextFactory.getText("CloseRepositoryFileAction.confirm.title"), null,
                TextFactory.getText("CloseRepositoryFileAction.confirm.prompt", new Object[]{ NavigatorUtils.summarizeCollection(selected_repositories)}),
                MessageDialog.QUESTION, buttonTitles,  0);
        int button_pressed = dialog.open();

        // Cancel (2) or any negative code ends here without closing anything.
        if (button_pressed < 0 || button_pressed > 1)
            return;
            
        for (WptRepository selected_repository : selected_repositories) {
            // Save maps to closeWptRepository and Dont_Save to closeWithoutSave.
            if (button_pressed == 0)
                RepositoryManager.getInstance().closeWptRepository(selected_repository);
            else
                RepositoryManager.getInstance().closeWithoutSave(selected_repository);
        }
    }

    /* ********************************************************************************* */

}
