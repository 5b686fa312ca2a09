/*
 * Context-menu action that pastes testcases and datasets from the clipboard into the selected
 * repository. run reads the array that the copy action stored under ObjectTransfer and hands every
 * element to paste for each selected repository; paste dispatches by type, and each branch names
 * the new item so it does not clash with items of the same kind already in that repository.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to paste testcases and datasets from the clipboard into the selected
 * repository
 */
public class NavigatorPasteAction extends Action {
    
    /* ********************************************************************************* */

    private Shell _shell;
    private TreeSelection _selection;
    
    /* ********************************************************************************* */
    public NavigatorPasteAction(Shell shell, 
    				TreeSelection selection) {
        super();
        _shell = shell;
        _selection = selection;
        
        this.setText(TextFactory.getText("Paste"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("paste.gif"));
        // Enabled only when the selection resolves to exactly one repository, so the paste loop
        // below normally targets one repository.
        this.setEnabled(NavigatorUtils.getSelectedRepositories(_selection).size() == 1);
    }
    
    /* ********************************************************************************* */
    
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        Clipboard clipboard = new Clipboard(_shell.getDisplay());
        Object [] objects_from_clipboard;
        try {
            // The clipboard is disposed in finally even if reading fails; null means the clipboard
            // holds no ObjectTransfer content.
            objects_from_clipboard = (Object[])clipboard.getContents(ObjectTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
        // Nothing to paste
        if (objects_from_clipboard == null)
            return;
        for (WptRepository repository : NavigatorUtils.getSelectedRepositories(_selection)) {
            // Each repository gets its own copies, since the paste methods add clones or copies
            // rather than the clipboard objects themselves.
            Object [] objects = objects_from_clipboard;
            for (Object o : objects)
                paste(o,repository);
        }
    }
    
    private void paste(Object object, Repository repository) {
        // Two separate checks: an object that is neither a testcase nor a dataset is ignored.
        if (object instanceof HTTPTestCase)
            pasteHTTPTestCase((HTTPTestCase)object,repository);
        if (object instanceof DataSet)
            pasteDataSet((DataSet)object,repository);
    }
    
    private void pasteHTTPTestCase(HTTPTestCase testcase, Repository repository) { 
        try {
            HTTPTestCase clone = (HTTPTestCase)testcase.deepClone();
            Collection<String> related_names = new HashSet<String>();
            for (HTTPTestCase rtc : (List<HTTPTestCase>) (List) repository.getTestcaseList())
                related_names.add(rtc.getName());
            // Example: pasting "Login" where "Login" and "Login [1]" already exist yields "Login
            // [2]"; a name not yet used is kept as is.
            clone.setName(NavigatorUtils.synthesizeName(clone.getName(), related_names));
            repository.addTestcase(clone);
        } catch (CloneNotSupportedException e) {
            // A testcase that cannot be cloned is logged and skipped, and nothing is added.
            Debug.log.out("parseHTTPTestCase - ", e);;
            
        }
    }
    
    private void pasteDataSet(DataSet dataset, Repository repository) {
        Collection<String> related_names = new HashSet<String>();
        for (DataSet dst : (List<DataSet>) (List) repository.getDatasetList())
            related_names.add(dst.getName());
        // The name is checked only against other dataset names, so a pasted dataset may share a
        // name with a testcase.
        DataSet clone = DataSet.copy(dataset, NavigatorUtils.synthesizeName(dataset.getName(), related_names));
        repository.addDataset(clone);
    }
    
    /* ********************************************************************************* */
}
