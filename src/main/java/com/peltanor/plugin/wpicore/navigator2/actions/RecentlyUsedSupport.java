/*
 * Keeps the recently used repository paths in a preferences file holding one serialized String
 * array, and builds a menu from them. getRecentlyUsed and setRecentlyUsed read and write that
 * file. addRecentlyUsed combines the two to move a path to the front and prune the list, and
 * buildRecentlyUsedMenu turns each stored path into an OpenRepositoryFileAction. All methods
 * synchronize on the class, so the read-modify-write in addRecentlyUsed cannot interleave with
 * another of these calls within the same JVM.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Shell;

/**
* Provides support for the Recently Used menu.
*
*
*/
public class RecentlyUsedSupport
{
    public static synchronized List<String> getRecentlyUsed()
    {
        String filepath = SystemProperties.getPreferencesFile("recently_used.jso");
        
        try  {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(filepath));
                ois = new ObjectInputStream(fis);
                String files[] = (String[]) ois.readObject();
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size,
                // and addRecentlyUsed inserts into and removes from the result.
                return new ArrayList<String>(Arrays.asList(files));
            } finally {
                // Closing the ObjectInputStream also closes the file stream; the file stream is
                // closed on its own only when the object stream was never created.
                if (ois != null) { ois.close(); } else if (fis != null) { fis.close(); }
            }
        } catch (FileNotFoundException e) {
            Debug.log.out("RecentlyUsedSupport - file not found, first time running Load Tester?");
        } catch (Exception e) {
            Debug.log.out("Couldn't read recently used file list - ", e);
        } 
        return new ArrayList<String>();
    }
    
    public static synchronized void setRecentlyUsed(List<String> filepaths)
    {
        String filepath = SystemProperties.getPreferencesFile("recently_used.jso");
        
        try  {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(new File(filepath)));
                String files[] = filepaths.toArray(new String[0]);
                oos.writeObject(files);
            } finally {
                if (oos != null) { oos.flush(); oos.close(); }
            }
        } catch (Exception e) {
            Debug.log.out("Couldn't write recently used file list - ", e);
        } 
    }
    
    public static synchronized void addRecentlyUsed(
        String filepath)
    {
        List<String> filepaths = getRecentlyUsed();
        if (filepaths.contains(filepath)) {
            filepaths.remove(filepath);
        }
        filepaths.add(0, filepath);
        int i = 0;
        Iterator iter = filepaths.iterator();
        while (iter.hasNext()) {
            i ++;
            // i is the 1-based position, so an entry survives only if its file exists and it sits
            // in positions 1 to 9; with twelve existing paths, positions 10 to 12 are dropped.
            if (new File((String) iter.next()).exists() && i < 10) {
                continue;
            } else {
                iter.remove();
            }
        }
        setRecentlyUsed(filepaths);
    }
    
    public static synchronized MenuManager buildRecentlyUsedMenu(
        Shell shell,
        OpenRepositoryListener listener)
    {
        MenuManager menu = new MenuManager(TextFactory.getText("Recently_Used"));
        for (String filepath : getRecentlyUsed()) {
            menu.add(new OpenRepositoryFileAction(shell, listener, filepath));
        }
        return menu;
    }
}
