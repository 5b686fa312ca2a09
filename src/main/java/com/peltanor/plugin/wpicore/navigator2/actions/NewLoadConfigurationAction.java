/*
 * Creates a load profile in the single selected repository and opens it. Run gathers the names of
 * the repository's existing profiles and gives them, with the localized base word, to
 * NavigatorUtils.synthesizeName. It adds a LoadProfile of that name to the repository and opens it
 * through a LoadProfileResource.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;

/**
* Allows the user to create a new LoadProfile.
*
*/
public class NewLoadConfigurationAction
    extends Action
{
    private TreeSelection _selection;
        
    public NewLoadConfigurationAction(TreeSelection selection)
    {
        _selection = selection;
        setText(TextFactory.getText("Load_Configuration"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("loadtest-config.gif"));
        // Requires exactly one selected repository, because run takes the set's first element
        // without checking that it exists.
        setEnabled(NavigatorUtils.getSelectedRepositories(_selection).size() == 1);
    }
    
    public void run()
    {
        Repository repository = (Repository) NavigatorUtils.getSelectedRepositories(_selection).iterator().next(); 
    
        Set<String> existingProfileNames = new HashSet<String>();
        
        for (LoadProfile profile : repository.getProfileList()) {
            existingProfileNames.add(profile.getName());
        }
        // The same localized key serves as the menu label and as the base of the generated name.
        String profileName = NavigatorUtils.synthesizeName(
            TextFactory.getText("Load_Configuration"),
            existingProfileNames);

        LoadProfile profile = new LoadProfile(profileName);
        repository.addProfile(profile);
        new LoadProfileResource(repository, profile).open(null);
    }
}
