/*
 * Immutable bundle of what a data source editor needs: repository, test case, an optional entry
 * factory, an optional tree viewer and a read-only flag. Read-only is forced on when the
 * repository is not write-enabled. The copying constructor keeps the parent's values and attaches
 * a tree viewer.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.repository.Repository;

public class DatasourceEditorInitializationContext
{
    public final Repository _repository;
    public final HTTPTestCase _testcase;
    public final DatasourceTreeViewer _tree_viewer;
    public final boolean _read_only;
    public final DataSourceEditorEntry.Factory _factory;

    public DatasourceEditorInitializationContext(Repository repository, HTTPTestCase testcase, boolean read_only)
    {
        this(repository, testcase, null, read_only);
    }

    public DatasourceEditorInitializationContext(Repository repository, HTTPTestCase testcase, DataSourceEditorEntry.Factory factory, boolean read_only)
    {
        _repository = repository;
        _testcase = testcase;
        _tree_viewer = null;
        _factory = factory;
        // repository must be non-null here, and a context built through this path never carries a
        // tree viewer.
        _read_only = read_only || (!(repository.isWriteEnabled()));
    }

    public DatasourceEditorInitializationContext(iTransactionSelection selection)
    {
        // Replay selections and error selections open read-only, and no factory is passed.
        this(selection.getRepository(), selection.getRootTestcase(), selection.isReplay() || (selection instanceof ErrorSelection));
    }

    public DatasourceEditorInitializationContext(DatasourceEditorInitializationContext parent, DatasourceTreeViewer tree_view)
    {
        _repository = parent._repository;
        _testcase = parent._testcase;
        _tree_viewer = tree_view;
        _read_only = parent._read_only;
        _factory = parent._factory;
    }
}
