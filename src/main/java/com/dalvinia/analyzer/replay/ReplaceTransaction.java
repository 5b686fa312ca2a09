package com.dalvinia.analyzer.replay;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

class ReplaceTransaction extends TestcaseUpdate
{
	/**
	 * Replace an existing transaction in the current page.
	 *
	 * @param inPage the page containing the transaction
	 * @param inAddme the fresh transaction to add
	 * @param inAfterme the stale transaction to remove
	 */
	ReplaceTransaction (WebPage inPage, HttpTransaction inAddme, HttpTransaction inAfterme)
	{
		super (inPage);
		_freshtxn = inAddme;
		_oldtxn = inAfterme;
	}

	public void update (HTTPTestCase inTestcase)
	{
		// insert the fresh transaction right after the old one, then remove the old one
		int		index;


		// Adding before removing keeps the fresh transaction at the stale one's position. For
		// example, with the old one at 2, the fresh one goes to 3 and moves to 2 after the
		// removal.
		index = _page.findTransaction (_oldtxn);
		_page.add (new CompositeWrapper (_freshtxn), index + 1);
		_page.remove (_oldtxn);
	}

	private final HttpTransaction				_freshtxn;
	private final HttpTransaction				_oldtxn;
}
