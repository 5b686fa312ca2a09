/*
 * Removes a data set from a repository, and undo adds it back. The constructor is private, so the
 * static factory is the only way in. When references are to be deleted, the factory builds a
 * compound command listing three steps in this order: removing the data sources that read the set
 * from the repository's test cases, removing the filters that use it, and removing the set itself.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.command.CompoundCommand;
import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DeleteDataSetCommand extends Command {
    private final Repository _repo;
    private final DataSet _set;

    private DeleteDataSetCommand(Repository repo, DataSet set) {
        super("Remove a DataSet from a Repository", set.getClass());
        _repo = repo;
        _set = set;
    }

    public static Command createDeleteDatasetCommand(Repository repo, final DataSet set, boolean deletereferences) {
        DeleteDataSetCommand datasetdeleter = new DeleteDataSetCommand(repo, set);
        if (deletereferences) {
            return new CompoundCommand("Remove a dataset and references from a repository", DataSet.class,
                    new RemoveDataSourceCommand(repo.getTestcaseList(), new DataSourceSelector<DataSource>() {
                        @Override
                        public boolean select(DataSource ds) {
                            if (!(ds instanceof DatasetParameterSource)) {
                                return false;
                            }
                            DatasetParameterSource dssource = (DatasetParameterSource) ds;
                            return dssource.getParamID().usesDataSet(set);
                        }
                    }), new RemoveFiltersCommand(repo, set), datasetdeleter);
        } else {
            return datasetdeleter;
        }
    }

    @Override
    public void execute() {
        // The execute event goes out through the base class before the set is taken out of the
        // repository.
        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
        _repo.removeDataset(_set);
    }

    @Override
    protected void doUndo() {
        _repo.addDataset(_set);
    }

    @Override
    public boolean referencesObject(Object o) {
        // This compares by equals, not identity, so an equal but distinct data set also counts as
        // referenced.
        return _set.equals(o);
    }

    /**
     * Walks every transaction of every test case in the repository and removes each filter that
     * uses the data set. It records each removal as an assignment of filter to filter list so undo
     * can put it back.
     */
    static class RemoveFiltersCommand extends Command {

        private final Repository _repository;
        final DataSet _dataset;
        /**
         * This is null until execute runs, and each execute replaces it with a fresh list.
         */
        List<ActorAssignment<HttpFilter>> _removed_filters;

        RemoveFiltersCommand(Repository repo, DataSet set) {
            super("remove filters", HTTPTestCase.class);
            _repository = repo;
            _dataset = set;
        }

        @Override
        public void execute() {
            super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
            _removed_filters = new ArrayList<>();
            new TestCaseEnumerator(_repository.getTestcaseList(), new TestCaseEnumerationAdapter() {
                @Override
                public void transaction(HttpTransaction txn, int number) {
                    HttpFilterList filters = txn.getFilters();
                    // Going from the last index down keeps the indexes still to visit valid after
                    // a removal; with filters 0..3, removing 3 leaves 0..2 where they were.
                    for (int idx = filters.size() - 1; idx >= 0; idx--) {
                        HttpFilter filter = filters.getFilter(idx);
                        if (filter != null && filter.isUsing(_dataset)) {
                            // Null entries in the filter list are skipped by the check above.
                            _removed_filters.add(new ActorAssignment(filters, filter));
                            filters.removeFilter(idx);
                        }
                    }
                }
            }).enumerate();
        }

        @Override
        protected void doUndo() {
            // Undo calls create() on the recorded assignments from last to first, the reverse of
            // the order they were removed in.
            ListIterator<ActorAssignment<HttpFilter>> filterit = _removed_filters.listIterator(_removed_filters.size());
            while (filterit.hasPrevious()) {
                filterit.previous().create();
            }
        }

        @Override
        public boolean referencesObject(Object o) {
            // Any test case in the repository counts as referenced, because execute may have
            // touched filters in any of them.
            return _repository.getTestcaseList().contains(o);
        }
    }
}
