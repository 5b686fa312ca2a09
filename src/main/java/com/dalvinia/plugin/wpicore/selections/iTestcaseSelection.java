/*
 * Declares the accessors shared by page and transaction selections: testcase, optional replay,
 * repository and source.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.repository.Repository;

/**
 * Common functionality interface implemented by WebPageSelection and TransactionSelection
 *
 */
public interface iTestcaseSelection extends IRepositoryElementSelection {

    /**
     * Both implementations return the replay's parent when a replay is set, otherwise the
     * testcase.
     */
    public abstract HTTPTestCase getRootTestcase();

    public abstract HTTPTestCase getTestcase();

    public abstract boolean isReplay();

    public abstract HTTPTestCaseReplay getReplay();

    @Override
    public abstract Repository getRepository();

    public abstract String getSource();

}
