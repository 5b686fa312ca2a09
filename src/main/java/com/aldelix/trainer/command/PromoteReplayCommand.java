package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.TestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;

/**
 * Abstract: This is the command performed when a replay is accepted, merging its untagged
 * filters, validators and extractors into the testcase.
 */
public class PromoteReplayCommand extends Command
implements TestCaseEnumerationListener {
    
    /**
     * Create a command that accepts replay information for a testcase, merging it
     * with the current data.
     */
    public PromoteReplayCommand( HTTPTestCase httptc, HTTPTestCaseReplay replays ) {
        super( PromoteReplayCommand.class.getName(), HTTPTestCase.class );
        _testcase = httptc;
        _replay = replays;
    }

    public void 	execute() {
        // Enumerate through the replay testcase.
        HTTPTestCase replay = _replay.getTestcase();
        // This walks the replay testcase, and transaction() adds items to its transactions. It has
        // to finish before importTransactions copies those transactions into the testcase.
        new TestCaseEnumerator( replay, this ).enumerate();

        // Now, import the replay data into the testcase.
        _testcase.importTransactions( replay );

        // The replay has been promoted, so it should be removed.
        _testcase.getReplays().clear();

        // The testcase is no longer marked as configured.
        _testcase.setConfigured( false );
    }

    /**
     * We can't undo this operation.  Once data is promoted, the replay data has been
     * removed from the testcase.
     */
    public boolean 	canUndo() {
        // doUndo is empty, so this must stay false.
        return false;
    }

    protected void 	doUndo() {}
    
    public boolean 	referencesObject(Object o) {
        // Never reports a reference, whatever is passed in.
        return false;
    }

    
	/** Unimplemented TestCaseEnumerationListener methods. */
	public void 	testCase(HTTPTestCase tc, int index) {}
	public void 	testCaseCompleted(HTTPTestCase tc) {}
	public void 	webPage(WebPage wp, int index) {}
	public void 	webPageCompleted(WebPage wp) {}

	/** For each transaction in the testcase, add the untagged replay items to it. */
	public void 	transaction(HttpTransaction txn, int index) {
        // txn belongs to the replay testcase and is used as the map key. Every enumerated
        // transaction must have an entry, or replay is null and the loops below throw.
        HttpTransaction replay = _replay.getReplayMap().get( txn );
        Debug.log.out( "PromoteReplayCommand.transaction() - handle txn: " +
                        _testcase.getTitle( replay ) );

		// Add any new filters to the transaction.
		HttpFilterList filters = replay.getFilters();
		for( int i = 0; i < filters.size(); i++ ) {
			HttpFilter f = filters.get( i );
			// Only untagged filters are added; tagged ones are left out. The same filter object is
			// added, so both lists share it.
			if( f.getTag() == null )
				txn.getFilters().addFilter( f );
		}
		
		// Add any new validators to the transaction.
		HttpValidatorList validators = replay.getValidators();
		for( int i = 0; i < validators.size(); i++ ) {
			HttpValidator validator = validators.getValidator( i );
			// Same rule as filters: only untagged validators are added, as the same object.
			if( validator.getTag() == null )
				txn.getValidators().addValidator( validator );
		}
		
		// Add any new extractors to the transaction.
		HttpExtractorList extractors = replay.getExtractors();
		for( int i = 0; i < extractors.size(); i++ ) {
			HttpExtractor extractor = extractors.getExtractor( i );
			// Same rule again: only untagged extractors are added, as the same object.
			if( extractor.getTag() == null )
				txn.getExtractors().addExtractor( extractor );
		}		
	}

    // The testcase we're adding the replay data to.
    private HTTPTestCase _testcase;
    // The replay data we're adding to the testcase.
    private HTTPTestCaseReplay _replay;
}
