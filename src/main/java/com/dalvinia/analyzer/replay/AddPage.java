/*
 * Appends the held page to the testcase passed to update.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;

class AddPage extends TestcaseUpdate
{
	AddPage (WebPage inPage)
	{
		super (inPage);
	}

	public void update (HTTPTestCase inTestcase)
	{
		inTestcase.add (_page);
	}
}
