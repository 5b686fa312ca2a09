/*
 * Lets the user rename navigator elements through a text prompt and writes the accepted name back
 * to each element's resource. The constructor enables the action only for a single selected
 * element. Run opens one input dialog per selected element, prefilled with its current name, and
 * the dialog's validator rejects names listed among the resource's related names.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;
import com.dalvinia.swt.WPImageCache;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
* This command allows the user to perform a rename on the selected navigator elements. Currently
* only works if a single component is selected.
*
*/
public class NavigatorRenameAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
        
    public NavigatorRenameAction(
        Shell shell,
        TreeSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("Rename"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("case_rename.gif"));
        setEnabled(_selection.toArray().length == 1);
    }
    
    public void run()
    {
        for (final NavigatorTreeElement nte : (List<NavigatorTreeElement>) _selection.toList()) {
            String oldName = nte.getResource().getName();
            InputDialog id = new InputDialog(
                _shell,
                TextFactory.getText("NavigatorRenameAction.title"),
                TextFactory.getText("NavigatorRenameAction.description"),
                oldName,
                new IInputValidator() {
                    public String isValid(String newName) {
                        // Checked first so that keeping the current name is always accepted,
                        // whatever getRelatedNames returns; JFace treats a null result as valid
                        // input.
                        if (newName.equals(nte.getResource().getName())) { return null; }
                        else if (nte.getResource().getRelatedNames().contains(newName)) {
                            return TextFactory.getText("NavigatorRenameAction.in_use");
                        } else { return null; }
                    }}
                );
            // Only the OK button renames; Cancel or closing the dialog leaves this element as it
            // was.
            if (id.open() == Window.OK) {
                nte.getResource().setName(id.getValue());
            }
        }
    }
}
