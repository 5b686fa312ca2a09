package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

/**
 * Used to represent a load profile resource.
 */
public class LoadProfileResource implements NavigatorResource {

    private Repository _repository;
    private LoadProfile _profile;

    public LoadProfileResource(Repository repository, LoadProfile profile) {
        _repository = repository;
        _profile = profile;
    }

    /**
     * Opens the load test configuration editor; a failure is only logged.
     */
    @Override
    public void open(Shell shell) {
        try {
            EditorManager.getInstance().openLoadtestConfigEditor(true, _repository, _profile);
        } catch (PartInitException e) {
            Debug.log.out("Couldn't start the load profile editor - ", e);
        }
    }

    /**
     * Returns null when cloning fails, so callers must skip null copies.
     */
    @Override
    public Serializable getCopy() {
        try {
            return (LoadProfile) _profile.deepClone();
        } catch (CloneNotSupportedException e) {
            Debug.log.out("Copying a load profile failed - ", e);
        }
        return null;
    }

    @Override
    public void delete() {
        _repository.removeProfile(_profile);
    }

    @Override
    public String getName() {
        return _profile.getName();
    }

    @Override
    public void setName(String name) {
        _profile.setName(name);
        RepositoryManager.getInstance().notifyRepositoryStateChanged(_repository);
    }

    /**
     * Every load profile in the repository, this one included.
     */
    @Override
    public List<String> getRelatedNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (LoadProfile lp : _repository.getProfileList()) {
            result.add(lp.getName());
        }
        return result;
    }

    @Override
    public LoadProfileSelection getSelection() {
        return new LoadProfileSelection(_profile, _repository, NavigatorUtils.NAVIGATOR_SOURCE_ID);
    }
}
