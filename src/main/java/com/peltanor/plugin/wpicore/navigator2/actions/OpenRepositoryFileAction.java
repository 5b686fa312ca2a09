/*
 * Opens repository files, either from a multi-select file dialog or from one path fixed at
 * construction, as the recently used menu entries do. getFileNames picks the source. Run passes
 * each resulting path to RepositoryManager.openWptRepository with the stored listener, skipping
 * paths already open. A fixed path also becomes the action's label, in place of the generic text
 * and icon.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
* Pops up the standard file open dialog to open repository files, or opens the given file directly.
*
*/
public class OpenRepositoryFileAction
    extends Action
{
    private Shell _shell;
    private OpenRepositoryListener _listener;
    /**
     * Null means the dialog is shown; otherwise this single path is opened without asking.
     */
    private String _filepath;
    
    public OpenRepositoryFileAction(
        Shell shell,
        OpenRepositoryListener listener)
    {
        this(shell, listener, null);
    }
    
    public OpenRepositoryFileAction(
        Shell shell,
        OpenRepositoryListener listener,
        String filepath)
    {
        _shell = shell;
        _listener = listener;
        _filepath = filepath;
        if (_filepath == null) {
            setText(TextFactory.getText("Open_Repository..."));
            setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_open.gif"));      
        } else {
            setText(_filepath);
        }
    }
    
    private String[] getFileNames()
    {
        if (_filepath != null) { return new String[] { _filepath }; }
        
        FileDialog fd = new FileDialog(_shell, SWT.OPEN | SWT.MULTI);
        fd.setFilterExtensions(new String[] { "*.wpt" });
        fd.setFilterNames(new String[] { TextFactory.getText("Web_Performance_Repository") });
        fd.open();
        String names[] = fd.getFileNames();
        for (int i = 0; i < names.length; i ++) {
            // The dialog returns names relative to its filter path, so each is joined to it; for
            // example folder /data and name a.wpt become /data/a.wpt where the separator is "/".
            names[i] = fd.getFilterPath() + System.getProperty("file.separator") +
                names[i];
        }
        return names;
    }
    
    public void run()
    {
        for (String selectedFile : getFileNames()) {
            if (!RepositoryManager.getInstance().isRepositoryOpen(selectedFile)) {
                RepositoryManager.getInstance().openWptRepository(
                    selectedFile,
                    _listener);
            }
        }
    }
}
