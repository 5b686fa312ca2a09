/*
 * Repeats the filter list's header-filter lookup, removing each filter it returns until it returns
 * null. doUndo does nothing, so removed filters are not restored.
 */
package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.AddDynatraceHeaderFilter;

public class RemoveDynatraceHeadersCommand extends TestcaseTraversalCommand {

	public RemoveDynatraceHeadersCommand(HTTPTestCase testcase) {
		super("Remove Dynatrace Headers", testcase);
	}

	@Override
	protected void doUndo() {
	}

	@Override
	public void transaction(HttpTransaction txn, int number) throws RuntimeException {
		AddDynatraceHeaderFilter existing_filter = txn.getFilters().findDynatraceHeaderFilter();
		while (existing_filter != null) {
			txn.getFilters().removeFilter(existing_filter);
			existing_filter = txn.getFilters().findDynatraceHeaderFilter();
		}
	}
}
