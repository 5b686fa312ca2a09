/*
 * Wraps one testcase of one repository so the navigator can open, copy, rename, delete and select
 * it through the NavigatorResource methods. Every method works on the two objects given to the
 * constructor, and renaming changes the testcase itself before reporting the repository as
 * changed.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

/**
 * Used to represent a testcase resource.
 */
public class TestcaseResource implements NavigatorResource {

    /* ******************************************************************************************************************** */

    private Repository _repository;
    private HTTPTestCase _testcase;

    /* ******************************************************************************************************************** */

    public TestcaseResource(Repository repository, HTTPTestCase testcase) {
        _repository = repository;
        _testcase = testcase;
    }

    /* ******************************************************************************************************************** */
    /* ---- NavigatorResource Interface ---- */

    @Override
    public void open(Shell shell) {
        try {
            // A PartInitException is logged, not rethrown, so a failed editor start leaves the
            // tree usable and the caller sees no error.
            EditorManager.getInstance().openWPEditor(_repository, _testcase);
        } catch (PartInitException e) {
            Debug.log.out("Couldn't start the editor - ", e);
        }
    }

    @Override
    public Serializable getCopy() {
        try {
            // The copy is a deep clone, so later edits to the original do not reach what was
            // copied; on CloneNotSupportedException the failure is logged and null is returned,
            // which callers must handle.
            return (HTTPTestCase)_testcase.deepClone();
        } catch (CloneNotSupportedException e) {
            Debug.log.out("Copying a testcase failed - ", e);
        }
        return null;
    }

    @Override
    public void delete() {
        _repository.removeTestcase(_testcase);
    }

    @Override
    public String getName() {
        return _testcase.getName();
    }

    @Override
    public void setName(String name) {
        _testcase.setName(name);
        // I have to notify the repository manager that this repository has changed
        RepositoryManager.getInstance().notifyRepositoryStateChanged(_repository);
    }

    @Override
    public List<String> getRelatedNames() {
        ArrayList<String> result = new ArrayList<String>();
        // The list includes this testcase's own name, so the result holds every testcase name in
        // the repository that a new name could clash with.
        for (HTTPTestCase tc : (List<HTTPTestCase>) (List) _repository.getTestcaseList()) {
            result.add(tc.getName());
        }
        return result;
    }

    @Override
    public TestcaseSelection getSelection() {
        // Tags the selection with the navigator's source id so receivers can tell it came from
        // this view.
        return new TestcaseSelection(_testcase,_repository,NavigatorUtils.NAVIGATOR_SOURCE_ID);
    }
}
