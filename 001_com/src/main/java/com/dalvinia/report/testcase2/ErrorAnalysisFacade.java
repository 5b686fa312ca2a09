/*
 * Builds a three-column table of the HTTP transactions in a test case that carry an error, and
 * counts them. The constructor builds the shared column definition on first use. It then walks the
 * test case with a TestCaseEnumerator whose adapter turns each errored transaction into a sample.
 * After enumerate() returns, it passes the definition and the filled set to the base class through
 * setData, so getNumErrors is final once the constructor has finished.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.net.http.HttpTransaction;

public class ErrorAnalysisFacade extends MetricSetAnalysisFacade
{
	public ErrorAnalysisFacade(HTTPTestCase testcase)
	{
		// The definition is static, built by the first instance and shared by every later one. Its
		// order fixes the indexes 0 to 2 that createSample writes: column 1 (key "title") gets the
		// error description and column 2 (key "desc") the transaction title.
		if (SET_DEF == null)
		{
				SET_DEF = new MetricSetDefinition(3);
				SET_DEF.addDefinition(new CustomMetricDefinition("type", TextFactory.getText("Type"), null, null, false, MetricRenderer.DEFAULT));
				SET_DEF.addDefinition(new CustomMetricDefinition("title", TextFactory.getText("Description"), null, null, false, MetricRenderer.DEFAULT));
				SET_DEF.addDefinition(new CustomMetricDefinition("desc", TextFactory.getText("Transaction_Title"), null, null, false, MetricRenderer.DEFAULT));
		}

		IMetricSet set = new MetricSet(SET_DEF);

		TestCaseEnumerator enumerator = new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter()
			{
				public void transaction(HttpTransaction txn, int number)
				{
					com.aldelix.util.Error error = txn.getError();
					// Transactions without an error add no row and are not counted, so the count
					// always equals the number of rows.
					if (error != null)
						set.addSample(createSample(_current_testcase, txn, error));
				}

				private ISample createSample(HTTPTestCase testcase, HttpTransaction txn, com.aldelix.util.Error error)
				{
					_num_errors ++;
					ISample sample = new Sample(SET_DEF.getNumberDefinitions());
					
					// For the type, a validation error comes first. Otherwise a positive status
					// code means HTTP, a status of zero or lower means network, and no response at
					// all means unknown.
					if (error instanceof ValidationError)
						sample.setMetric(0, TextFactory.getText("validation"));
					else
					{
						if (txn.getResponse() != null)
						{
							int status = txn.getResponse().getStatusLine().getStatusCode();
							if (status > 0)
								sample.setMetric(0, TextFactory.getText("HTTP"));
							else
								sample.setMetric(0, TextFactory.getText("network"));
						}
						else
							sample.setMetric(0, TextFactory.getText("unknown"));
					}
					
					if (txn.getError() instanceof ValidationError)	
						sample.setMetric(1, txn.getError().getLongDescription());
					else if (txn.getResponse() != null)
					{
						int status = txn.getResponse().getStatusLine().getStatusCode();
						// For status 404 with reason phrase "Not Found" this gives "404 Not
						// Found"; a status of zero or lower keeps only the reason phrase.
						if (status > 0)
							sample.setMetric(1, Integer.toString(status) + ' ' + txn.getResponse().getStatusLine().getReasonPhrase());
						else
							sample.setMetric(1, txn.getResponse().getStatusLine().getReasonPhrase());
					}
					else
						sample.setMetric(1, "");
						
					sample.setMetric(2, testcase.getTitle(txn));
					return sample;
				}
			});
								
		enumerator.enumerate();
		
		setData(SET_DEF, set);
	}

	public int getNumErrors()
	{
		return _num_errors;
	}
	
	/**
	 * Java runs this initializer before the constructor body, so the increments made during
	 * enumerate() are kept rather than reset.
	 */
	private int _num_errors = 0;

	private static MetricSetDefinition SET_DEF = null;
}
