package com.peltanor.plugin.wpicore.navigator2;

import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.List;

/**
 * A very simple class which represents the open repositories root node in the
 * tree.
 */
public class OpenRepositoryRoot {

    /* ******************************************************************************************************************** */

    private OpenRepositoryRoot() {
        // Private so that getInstance is the only way to create one.
        ;
    }

    /* ******************************************************************************************************************** */

    /**
     * @return A list of all open repositories
     */
    public List<Repository> getOpenRepositores() {    
        // Reflects whatever the repository manager holds at the time of the call.
        return RepositoryManager.getInstance().getRepositoryList();
    }

    /* ******************************************************************************************************************** */
    /* ----- Singleton boilerplate ----- */

    public static OpenRepositoryRoot getInstance() {
        // Created on the first call; later calls return that same instance.
        if (_instance == null)
            _instance = new OpenRepositoryRoot();
        return _instance;
    }

    private static OpenRepositoryRoot _instance = null;
}
