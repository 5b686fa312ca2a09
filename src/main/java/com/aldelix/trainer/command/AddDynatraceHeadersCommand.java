/*
 * Walks a test case and gives every transaction a fresh header-adding filter that carries the test
 * case name, the current page title, the transaction title and a per-user data source. The
 * traversal calls webPage, which records the current page, and transaction, which builds each
 * filter from that page.
 */
package com.aldelix.trainer.command;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.AddDynatraceHeaderFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

public class AddDynatraceHeadersCommand
	extends TestcaseTraversalCommand
{
	public AddDynatraceHeadersCommand(
		HTTPTestCase testcase,
		VUStateDataSource username_source)
	{
		super("Add Dynatrace Headers", testcase);
		
		_username_source = username_source;
	}
	//------------------------------------------------------------------------
    @Override
	protected void doUndo()
    {
    }
	//------------------------------------------------------------------------
    @Override
	public void webPage(WebPage page, int number)
		throws RuntimeException
	{
		// Stored for transaction, which reads the title of the most recently visited page.
		_current_page = page;
	}
	@Override
	public void transaction(HttpTransaction txn, int number)
		throws RuntimeException
	{
		// Any earlier filter of this kind is removed first, so running the command again leaves
		// exactly one such filter per transaction instead of piling them up.
		AddDynatraceHeaderFilter existing_filter =
			txn.getFilters().findDynatraceHeaderFilter();
		if(existing_filter != null)
		{
			txn.getFilters().removeFilter(existing_filter);
		}
		
		// Relies on webPage having been called for this transaction's page. A null _current_page
		// is passed on to getTitle unchecked.
		String pagetitle = _testcase.getTitle(_current_page);
		HttpFilter filter = new AddDynatraceHeaderFilter(
			_testcase.getName(),
			pagetitle,
			_testcase.getTitle(txn),
			_username_source);
		txn.getFilters().addFilter(filter);
	}
	//------------------------------------------------------------------------
	private VUStateDataSource _username_source;
	private WebPage _current_page;
}
