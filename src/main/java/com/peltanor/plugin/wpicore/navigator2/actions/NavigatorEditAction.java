/*
 * Context-menu action labelled Edit that passes the selection captured at construction, unchanged,
 * to Navigator2.open when run.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;

/**
 * Used to open the currently selected editors
 */
public class NavigatorEditAction extends Action {

    /* ******************************************************************************************************************** */

    private TreeSelection _selection;

    /* ******************************************************************************************************************** */

    public NavigatorEditAction(TreeSelection selection) {
        super(TextFactory.getText("Edit"));
        // The action sets no enablement, so it stays enabled whatever the selection holds.
        _selection = selection;
    }

    /* ******************************************************************************************************************** */

    @Override
    public void run() {
        // Runs on the stored selection, so reusing this action after the tree selection changes
        // still opens the old one.
        Navigator2.open(_selection);
    }

    /* ******************************************************************************************************************** */

}
