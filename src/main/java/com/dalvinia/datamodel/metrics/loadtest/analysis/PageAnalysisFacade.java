/*
 * Analysis view of one recorded web page in a load test, built from a page metric-set definition
 * and its samples. The constructor takes the page from the definition and the display name from
 * the test case's title for that page. The getters read the recorded page for its baseline
 * duration, URL, size and URL count, or ask the test case for the page's duration goal.
 * Transactions on the page become TransactionAnalysisFacade objects on first request, each paired
 * with its samples from the test analysis's metric sets, and the list is then cached.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PageAnalysisFacade
	extends PageStepAnalysisFacade
{
	private static final Logger LOGGER = Logger.getLogger( PageAnalysisFacade.class.getName( ) );
	
	private WebPage _page;
	
	/**
	 * The page is read from the definition, so later getters work on the page the metrics were
	 * recorded for.
	 */
	public PageAnalysisFacade(PageMetricSetDefinition set_def, IMetricSet set, HTTPTestCase testcase, int number, LoadtestAnalysisFacade test_analysis, ProfileEntryAnalysisFacade entry)
	{
		super(set_def, set, testcase, number, test_analysis, entry);
		_page = set_def.getPage( );
		_name = testcase.getTitle(set_def.getPage( ));
	}
	
	@Override
	public String getBaselineDuration( )
	{
		return DateUtil.toDurationString(_page.getDuration( ), 2);
	}
	
	/**
	 * A NoPageDurationGoal is shown as the localized "n/a" text instead of a duration.
	 */
	@Override
	public String getPerformanceGoal( )
	{
		PageDurationGoal goal =  ((HTTPTestCase) _testcase).getPageDurationGoal(_page);
		if (goal instanceof NoPageDurationGoal)
			return TextFactory.getText("n/a");
			
		return DateUtil.toDurationString(goal.getMaxDuration(), 2);
	}
	
	@Override
	public long getBaselineDurationValue( )
	{
		return _page.getDuration();
	}
	
	@Override
	public String getBaselineDurationUnformatted( )
	{
		return Long.toString(_page.getDuration());
	}

	public String getUrl( )
	{
		return _page.getURL();
	}
	
	/**
	 * The byte count is formatted with the HTML non-breaking-space entity as its separator.
	 */
	public String getRecordedSize( )
	{
		return NumberUtil.formatBytes(_page.getSize(), "&nbsp;");
	}
	
	public int getNumberUrls( )
	{
		return _page.getCompositeSize();
	}
	
	public WebPage getPage( )
	{
		return _page;
	}
	
	@Override
	public Object getPerformanceGoalTarget( )
	{
		return _page;
	}
	
	/**
	 * Builds the goal analysis from the user-level metrics inherited from the base class, together
	 * with this page and the given goals.
	 */
	@Override
	protected IMetricSet createPerformanceGoalMetricSet(ArrayList<PerformanceGoal> goals, MetricSetDefinition perfgoal_definition)
	{
		return PerformanceAnalysisMetricSetFactory.analyzePerformance(perfgoal_definition, this.getUserLevelMetricSetDefinition( ), this.getUserLevelMetricSet( ),
				(HTTPTestCase) _testcase, _page, null, goals);
	}
	
	/**
	 * The list is built once and returned unchanged on later calls; an empty list is cached as
	 * well.
	 */
	public List<TransactionAnalysisFacade> getTransactions( )
	{
		if (_transactions != null)
			return _transactions;
		_transactions = new ArrayList<TransactionAnalysisFacade>( );
		List<TransactionMetricSetDefinition> txnDefs = ((PageMetricSetDefinition) _set_def).getTransactionDefinitions( );
		LOGGER.info( String.format( "[getTransactions] Page '%s': found %d transaction definitions", _name, txnDefs.size() ) );
		
		if ( txnDefs.isEmpty( ) )
		{
			LOGGER.info( String.format( "[getTransactions] Page '%s': no transaction definitions in PageMetricSetDefinition", _name ) );
			return _transactions;
		}
		
		for (TransactionMetricSetDefinition txn_def: txnDefs)
		{
			// Each transaction's samples come from the test analysis's metric sets, looked up by
			// the set id of that transaction's definition.
			TransactionAnalysisFacade txn_analysis = new TransactionAnalysisFacade(txn_def, 
					_test_analysis.getMetricSets().getSet(txn_def.getSetId()), (HTTPTestCase)_testcase, this, _entry, _test_analysis);
			_transactions.add(txn_analysis);
		}
		LOGGER.info( String.format( "[getTransactions] Page '%s': created %d transaction facades", _name, _transactions.size() ) );
		return _transactions;
	}
	private ArrayList<TransactionAnalysisFacade> _transactions = null;
}
