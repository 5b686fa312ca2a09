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

/**
 * Abstract: Support removing a DataSet from a Repository.  This command knows how to remove
 * any filters or data props which reference the data set being removed.
 */
public class DeleteDataSetCommand extends Command {

    /**
     * Private so callers go through createDeleteDatasetCommand.
     */
    private DeleteDataSetCommand( Repository repository, DataSet set ) {
        super( "Remove a DataSet from a Repository", set.getClass() );
        _repo = repository;
        _set = set;
    }

    /**
     * Remove the specified dataset from the repository.  If specified, remove all
     * datasources and filters which reference the dataset we're removing as well.
     */
    public static Command createDeleteDatasetCommand(
    		Repository repository, final DataSet set, boolean removeReferences ) {
        // This same instance is returned alone or used as the last step of the compound.
        final DeleteDataSetCommand delete_dataset =
                new DeleteDataSetCommand( repository, set );
        // Without reference removal, data sources and filters naming the set are left as they are.
        if( ! removeReferences )
            return delete_dataset;

        // Data sources and filters that use the set are removed first, and the dataset itself is
        // removed last.
        return new CompoundCommand(
            "Remove a dataset and references from a repository", DataSet.class,
                new RemoveDataSourceCommand( repository.getTestcaseList(),
                            new DataSourceSelector<DataSource>() {
                                // Only DatasetParameterSource entries whose parameter ID uses this
                                // set are selected; all other data sources stay.
                                public boolean select( DataSource ds ) {

								// Skip all but dataset dataprops.
								if( ! ( ds instanceof DatasetParameterSource ) )
									return false;

								// Remove this datasource if it is using the data
								// set we're removing.
								return ( (DatasetParameterSource) ds ).getParamID().usesDataSet( set );
							}
								}
						),
					new DeleteDataSetCommand.RemoveFiltersCommand( repository, set ),
                    delete_dataset
                );
    }

    public void 	execute() {
        // The event is fired before the repository removal, unlike the other commands here, which
        // fire it after their change.
        execute( new CommandEvent( this, CommandEvent.EXECUTE, getTargetClass() ) );
        _repo.removeDataset( _set );
    }
    protected void 	doUndo() {
        // The same DataSet instance is added back, so references to it still match.
        _repo.addDataset( _set );
    }
    
    public boolean 	referencesObject(Object o) {
        return _set.equals(o);
    }

	/**
	 * Abstract: This class is responsible for removing any filters in all testcases in a
	 * given repository that reference the specified DataSet.
	 */
	static class RemoveFiltersCommand extends Command {
        RemoveFiltersCommand( Repository repository, DataSet set ) {
            super( "remove filters", HTTPTestCase.class );
            _repository = repository;
            _dataset    = set;
        }

        /**
         * Filters are removed from every testcase in the repository list as it stands when this
         * runs.
         */
        public void 	execute() {
            execute( new CommandEvent( this, CommandEvent.EXECUTE, getTargetClass() ) );

    		// A fresh list on each execute means a redo records only the filters it removes that
    		// time. doUndo needs execute to have run first, because the list is null until then.
    		_removed_filters = new ArrayList<ActorAssignment<HttpFilter>>();
    		new TestCaseEnumerator( _repository.getTestcaseList(),
                            new TestCaseEnumerationAdapter() {

						public void transaction( HttpTransaction txn, int index ) {
							HttpFilterList filters = txn.getFilters();
							// Walking from the end keeps removeFilter(i) from shifting the filters
							// that have not been checked yet.
							for( int i = filters.size() - 1; i >= 0; i-- ) {
								HttpFilter f = filters.getFilter( i );
								// Null slots are skipped and left in the list.
								if( f == null ) continue;
                                if( ! f.isUsing( _dataset ) ) continue;
								// The list and the filter are recorded before removal so doUndo
								// can put them back.
								_removed_filters.add(
                                    new ActorAssignment<HttpFilter>( filters, f )
                                );
								filters.removeFilter( i );
							}
						}
					}
                ).enumerate();
        }

        protected void 	doUndo() {
            // Restore the removed filters in reverse order of removal.
            ListIterator iter = _removed_filters.listIterator( _removed_filters.size() );
            while( iter.hasPrevious() ) {
				ActorAssignment<HttpFilter> remove_info =
                        (ActorAssignment<HttpFilter>) iter.previous();
                remove_info.create();
            }
        }
        
        public boolean 	referencesObject(Object o) {
        	// True for any testcase in the repository's list at call time, not just those that had
        	// filters removed.
        	return this._repository.getTestcaseList().contains(o);
        }

        private final Repository _repository;
        List<ActorAssignment<HttpFilter>> _removed_filters;
        final DataSet _dataset;
    }

    private final Repository _repo;
    private final DataSet _set;
}
