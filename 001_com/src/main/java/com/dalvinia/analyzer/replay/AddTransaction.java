/*
 * Holds a transaction to insert into a page and, when update runs, places it just after a given
 * predecessor transaction or at the front of the page when no predecessor was given.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

class AddTransaction extends TestcaseUpdate
{
	AddTransaction (WebPage inPage, HttpTransaction inAddme, HttpTransaction inAfterme)
	{
		super (inPage);
		_toadd = inAddme;
		_after = inAfterme;
	}

	public void update (HTTPTestCase inTestcase)
	{
		int		index = -1;
		if (_after != null)
		{
			index = _page.findTransaction (_after);
			// A predecessor that can't be found is only logged; the insert below still goes ahead
			// at the returned index plus one.
			if (index < 0)
			{
				Debug.log.out ("VUTestcaseBuilder$AddTransaction - missing predecessor?\n\tWas supposed to add: " + _toadd.getRequest ().getFullURL (_toadd.isSecure ()) +
						"\n\tafter: " + _after.getRequest ().getFullURL (_after.isSecure ()));
			}
		}
		_page.add (new CompositeWrapper (_toadd), index + 1); // if index is -1 the transaction is inserted first; -1 + 1 = 0
	}

	private final HttpTransaction				_toadd;
	private final HttpTransaction				_after;
}
