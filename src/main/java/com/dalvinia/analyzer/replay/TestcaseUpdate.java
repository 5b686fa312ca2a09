package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;

/**
 * A change to a page of the testcase being replayed, queued by the replay and applied on the
 * {@link TestcaseUpdater}'s thread.
 */
abstract class TestcaseUpdate
{
	TestcaseUpdate(WebPage page)
	{
		_page = page;
	}

	/**
	 * Applies the change to testcase.
	 */
	public abstract void update(HTTPTestCase testcase);

	/**
	 * The page the change is made to.
	 */
	protected final WebPage _page;
}
