/*
 * Builds undoable commands that remove a DataSet from a Repository, optionally together with what
 * uses it. The factory returns either the bare removal or a compound of three steps. First it
 * removes from the test cases the DatasetParameterSource data sources whose parameter ID uses the
 * set, then it removes the HTTP filters that use the set from every transaction, and last it
 * removes the set itself. The nested filter command records each filter it takes out so that undo
 * can re-create them.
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
    private final DataSet    _set;

    /**
     * Private, so callers go through createDeleteDatasetCommand.
     */
    private DeleteDataSetCommand(Repository repo,DataSet set) {
        super("Remove a DataSet from a Repository",set.getClass());
        _repo = repo;
        _set  = set;
    }

    /** when references are deleted too, the dataset is removed after the parameter sources and filters that use it */
    public static Command createDeleteDatasetCommand(Repository repo, final DataSet set, boolean deletereferences) {
        Command datasetdeleter = new DeleteDataSetCommand(repo,set);
        if(deletereferences)
            return new CompoundCommand("Remove a dataset and references from a repository",DataSet.class,
                new RemoveDataSourceCommand(repo.getTestcaseList(),new DataSourceSelector<DataSource>() {
                    // Only data sources of the DatasetParameterSource kind are candidates, and any
                    // other kind is kept.
                    public boolean select(DataSource ds) {
                        if(!(ds instanceof DatasetParameterSource)) return false;
                        DatasetParameterSource dssource = (DatasetParameterSource)ds;
                        return dssource.getParamID().usesDataSet(set);
                    }
                }),
                new RemoveFiltersCommand(repo,set),
                datasetdeleter
            );
        return datasetdeleter;
    }

    public void execute() {
        // Listeners get the EXECUTE event before the set is removed.
        super.execute(new CommandEvent(this,CommandEvent.EXECUTE,getTargetClass()));
        _repo.removeDataset(_set);
    }
    protected void doUndo() {
        _repo.addDataset(_set);
    }

    public boolean referencesObject(Object o) {
        return _set.equals(o);
    }

    static class RemoveFiltersCommand extends Command {
        private final Repository _repository;
        final         DataSet               _dataset;
        List<ActorAssignment<HttpFilter>>   _removed_filters;

        RemoveFiltersCommand(Repository repo,DataSet set){
            super("remove filters",HTTPTestCase.class);
            _repository = repo;
            _dataset = set;
        }

        public void execute() {
            super.execute(new CommandEvent(this,CommandEvent.EXECUTE,getTargetClass()));
            // A fresh list on each run, so a second execute records only the filters that run
            // removes.
            _removed_filters = new ArrayList<>();

            (new TestCaseEnumerator(_repository.getTestcaseList(),new TestCaseEnumerationAdapter(){
                public void transaction(HttpTransaction txn,int number){
                    HttpFilterList filters = txn.getFilters();
                    // Walks from the last index down, so removing at idx does not shift filters
                    // still to be visited; for [A uses, B, C uses] it removes C, keeps B, removes
                    // A and records [C, A].
                    for(int idx = filters.size() - 1; idx>=0;idx--){
                        HttpFilter filter = filters.getFilter(idx);
                        if(filter != null && filter.isUsing(_dataset)) {
                            _removed_filters.add(new ActorAssignment<>(filters,filter));
                            filters.removeFilter(idx);
                        }
                    }
                }
            })).enumerate();
        }

        protected void doUndo(){
            // Re-creates in reverse order of removal, so the example above restores A before C.
            ListIterator<ActorAssignment<HttpFilter>> filterit = _removed_filters.listIterator(_removed_filters.size());
            while(filterit.hasPrevious()) filterit.previous().create();
        }

        public boolean referencesObject(Object o) {
            // True for any test case in the repository, whether or not one of its filters was
            // removed.
            return _repository.getTestcaseList().contains(o);
        }
    }
}
