package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.dalvinia.repository.Repository;

import java.util.List;

/**
 * Rewrites the references to a data set, or to one of its fields, in the
 * test cases of a repository. Each execution swaps the redo and undo rules.
 */
public class RewriteDatasetReferences
{
    private Repository _repo;
    private final DataSet _set;
    /**
     * The rule the next execute applies. _undo_rule is its inverse, and execute swaps the two.
     */
    private DataSetUsageLocator.RewriteParamIDRule _redo_rule;
    private DataSetUsageLocator.RewriteParamIDRule _undo_rule;
    
    /**
     * @param repo
     * @param ds
     * @param new_name
     */
    public static RewriteDatasetReferences renameDataset(
            Repository repo, DataSet ds, String new_name)
    {
        RewriteDatasetReferences rv = new RewriteDatasetReferences(repo, ds);
        rv._redo_rule = DataSetUsageLocator.rewriteDatasetName(ds.getName(), new_name);
        // The inverse mapping. Renaming "A" to "B" gives redo A->B and undo B->A.
        rv._undo_rule = DataSetUsageLocator.rewriteDatasetName(new_name, ds.getName());
        return rv;
    }

    /**
     * @param repo
     * @param ds
     * @param old_name
     * @param new_name
     */
    public static RewriteDatasetReferences renameDatasetField(
            Repository repo, DataSet ds, String old_name, String new_name)
    {
        RewriteDatasetReferences rv = new RewriteDatasetReferences(repo, ds);
        rv._redo_rule = DataSetUsageLocator.rewriteFieldName(ds.getName(), old_name, new_name);
        rv._undo_rule = DataSetUsageLocator.rewriteFieldName(ds.getName(), new_name, old_name);
        return rv;
    }

    /**
     * @param repo
     * @param ds
     */
    private RewriteDatasetReferences(Repository repo, DataSet ds)
    {
        _repo = repo;
        _set = ds;
    }

    public void execute()
    {
        List testcases = _repo.getTestcaseList();
        // Rewrites references in every test case of the repository on each call.
        DataSetUsageLocator.rewriteReferencesToDataSet(_set, testcases, _redo_rule);
        // now swap redo and undo rules...
        DataSetUsageLocator.RewriteParamIDRule temp_rule = _redo_rule;
        _redo_rule = _undo_rule;
        _undo_rule = temp_rule;
    }
    
    /**
     * Redo and undo both just execute the stored rule. They give the right result only when calls
     * alternate, starting with execute.
     */
    public void redo()
    {
        execute();
    }

    public void undo()
    {
        execute();
    }


    /**
     * @return true if object is referenced by the command
     */
    public boolean referencesObject(Object obj)
    {
        // Only the data set counts as referenced, not the test cases it rewrites.
        return _set.equals(obj);
    } 


}
