package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.List;

/**
 * Represents a change related to a dataset that also requires rewriting the references
 * to it in all testcases of the repository.
 */
public class RewriteDatasetReferences {
	
	public static RewriteDatasetReferences renameDataset(Repository repo, DataSet set, String new_dataset_name) {
		RewriteDatasetReferences result = new RewriteDatasetReferences(repo, set);
		// Both rules read set.getName() now, before any rename, so undo maps the new name back to
		// this one.
		result._redo_rule = DataSetUsageLocator.rewriteDatasetName(set.getName(), new_dataset_name);
		result._undo_rule = DataSetUsageLocator.rewriteDatasetName(new_dataset_name, set.getName());
		return result;
	}
	
	public static RewriteDatasetReferences renameDatasetField(Repository repo, DataSet set, String old_field_name, String new_field_name) {
		RewriteDatasetReferences result = new RewriteDatasetReferences(repo, set);
		result._redo_rule = DataSetUsageLocator.rewriteFieldName(set.getName(), old_field_name, new_field_name);
		result._undo_rule = DataSetUsageLocator.rewriteFieldName(set.getName(), new_field_name, old_field_name);
		return result;
	}
	
	/**
	 * Private so that the rules are only set by the factory methods.
	 */
	private RewriteDatasetReferences(Repository repo, DataSet set) {
		_repo = repo;
		_set = set;
	}

	public void execute() {
		List<HTTPTestCase> testcases = _repo.getTestcaseList();
		List<SteppedTestcase> browser_testcases = _repo.getBrowserTestcaseList();
		// Applies the current forward rule, then swaps the rules. Calls therefore alternate
		// forward and reverse, and redo and undo rely on strict alternation: two redo calls in a
		// row would revert the change.
		DataSetUsageLocator.rewriteReferencesToDataSet(_set, testcases, browser_testcases, _redo_rule);
		// swap the rules so the next call reverses this one.
		DataSetUsageLocator.RewriteParamIDRule swap = _redo_rule;
		_redo_rule = _undo_rule;
		_undo_rule = swap;
	}

	public void redo() {
		execute();
	}

	public void undo() {
		execute();
	}

	public boolean referencesObject(Object o) {
		// Only the dataset counts as referenced, not the repository.
		return _set.equals(o);
	}

	private Repository _repo;
	private final DataSet _set;
	private DataSetUsageLocator.RewriteParamIDRule _redo_rule;
	private DataSetUsageLocator.RewriteParamIDRule _undo_rule;
}
