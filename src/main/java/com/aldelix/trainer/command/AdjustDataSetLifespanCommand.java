/*
 * Chooses a lifespan for each given data set from where the test case first uses it. A
 * TestCaseEnumerator walks the test case and drives an anonymous listener. testCase records the
 * inclusive range of repeated pages, webPage notes whether the current page is in that range, and
 * transaction queues a ChangeDataSetScopeCommand the first time a filter uses a data set. The
 * queued commands then become this compound command's children and run through super.execute.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.CompoundCommand;
import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Given the list of dataset, adjust their lifespans so that execution of the
 * test case under multiple users is possible.
 * If a dataset is used under the set of pages which are repeated, it is configured
 * for "per user" scope, i.e. for the lifespan being testcase execution.
 *
 */
public class AdjustDataSetLifespanCommand
    extends CompoundCommand
{
    public AdjustDataSetLifespanCommand(HTTPTestCase testcase, List<DataSet> dataset)
    {
        super("Configure Dataset Scope", AdjustDataSetLifespanCommand.class);
        _testcase = testcase;
        _datasets = dataset;
    }
    @Override
    public void execute()
        throws Exception
    {
        List<ChangeDataSetScopeCommand> commands = new LinkedList<ChangeDataSetScopeCommand>();

        // Each data set is decided once, by the first transaction whose filter uses it. Later
        // uses, even on other pages, change nothing.
        final Set<DataSet> marked_datasets = new HashSet<DataSet>();

        HTTPTestCaseEnumerationListener configurator = new TestCaseEnumerationAdapter()
        {
            // Listener state carried between callbacks: whether the current page is repeated, and
            // the bounds of the repeated range.
            private boolean _in_repeat = false;
            private int _bc_after_wp = -1;
            private int _bc_before_wp = -1;

            public void testCase(TestCase testcase, int number)
            {
                HTTPTestCase tc = (HTTPTestCase)testcase;
                if(tc.isOverrideRestartPage())
                {
                    // Without overrides the range is every page. With a composite size of 4 it is
                    // pages 0 to 3, so every first use gets lifespan 0.
                    _bc_after_wp = tc.getRestartPageIndex();
                }
                else
                {
                    _bc_after_wp = 0;
                }
                if(tc.isOverrideRuntoPage())
                {
                    _bc_before_wp = tc.getRuntoPageIndex();
                }
                else
                {
                    _bc_before_wp = tc.getCompositeSize() - 1;
                }
            }

            @Override
            public void webPage(WebPage page, int number)
            {
                // Both bounds are inclusive. With restart index 2 and run-to index 5, pages 2 to 5
                // are repeated and pages 0, 1 and 6 are not.
                if(number >= _bc_after_wp && number <= _bc_before_wp)
                {
                    _in_repeat = true;
                }
                else
                {
                    _in_repeat = false;
                }
            }

            @Override
            public void transaction(HttpTransaction txn, int number)
            {
                HttpFilterList filters = txn.getFilters();
                for(int i = 0; i < filters.size(); i++)
                {
                    HttpFilter filter = filters.getFilter(i);
                    for(DataSet ds : _datasets)
                    {
                        // Data sets with a positive lifespan are never changed. Only lifespans of
                        // 0 or below are candidates.
                        if(ds.getLifespan() <= 0 && filter.isUsing(ds))
                        {
                            if(marked_datasets.add(ds))
                            {
                                int newlife;
                                // A data set first used on a repeated page gets lifespan 0; one
                                // first used outside that range gets -1. In the example above, a
                                // first use on page 3 gives 0 and a first use on page 6 gives -1.
                                if(_in_repeat)
                                {
                                    newlife = 0;
                                }
                                else
                                {
                                    newlife = -1;
                                }

                                // The data set is already marked at this point, so even when no
                                // command is needed it will not be reconsidered later.
                                if(ds.getLifespan() == newlife)
                                {
                                    //nothing to do already "configured"
                                    continue;
                                }

                                // Passes the current sharable and reusable flags through
                                // unchanged, so only the lifespan changes.
                                commands.add(new ChangeDataSetScopeCommand(ds, newlife, ds.isSharable(), ds.isReusable()));
                            }
                        }
                    }
                }
            }
        };

        // Every callback above runs during this call, so commands is complete when it returns.
        new TestCaseEnumerator(_testcase, configurator).enumerate();

        _commands = asArray(commands);

        super.execute();
    }
    //------------------------------------------------------------------------
    private final List<DataSet> _datasets;
    private final HTTPTestCase _testcase;
}
