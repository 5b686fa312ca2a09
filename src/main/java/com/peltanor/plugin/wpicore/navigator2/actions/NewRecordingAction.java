/*
 * Menu entry that starts a recording by handing itself to a new StartRecordingAction; the
 * constructor sets only its label and icon.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.recording.StartRecordingAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;

public class NewRecordingAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
    
    public NewRecordingAction(
        Shell shell,
        TreeSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("Recording"));
        // No setEnabled call follows, so as an Action it stays enabled whatever the selection is.
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("record.gif"));      
    }

    public void run()
    {
        new StartRecordingAction().run(this);
    }
}
