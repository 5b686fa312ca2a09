package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.ProfileTest;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

/**
 * Common functionality interface implemented by LoadProfileSelection and ResultsSelection
 */
public interface iLoadtestSelection extends IRepositoryElementSelection {

    public abstract LoadProfile getLoadProfile();

    public abstract LoadtestResult getResult();

    public abstract ProfileTest getOldResults();

    @Override
    public abstract Repository getRepository();

    /**
     * @return the id of the part that made the selection
     */
    public abstract String getSource();

}
