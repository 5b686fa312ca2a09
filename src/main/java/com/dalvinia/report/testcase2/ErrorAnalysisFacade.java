/*
 * Turns each failed transaction of a test case into one row of a three-column text table and keeps
 * a count of those rows. A TestCaseEnumerator walks the test case and calls the anonymous
 * adapter's transaction callback for each transaction. Transactions with a non-null error become
 * rows, and the others are skipped. The column definition is a static shared by all instances,
 * built lazily on the first construction, and setData receives it together with the filled set.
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

/**
 * Summarizes HTTP errors in this testcase, including validation errors.
 *
 */
public class ErrorAnalysisFacade extends MetricSetAnalysisFacade
{
   public ErrorAnalysisFacade(HTTPTestCase testcase)
   {
      // The definition is built only while still null, so column labels are fetched from
      // TextFactory once and reused by later instances.
      if (SET_DEF == null)
      {
         SET_DEF = new MetricSetDefinition(3);
         SET_DEF.addDefinition(new CustomMetricDefinition("type",
            TextFactory.getText("Type"), null, null, false,
            MetricRenderer.DEFAULT));
         // In createSample, index 1 receives the error description and index 2 the transaction
         // title.
         SET_DEF.addDefinition(new CustomMetricDefinition("title",
            TextFactory.getText("Description"), null, null, false,
            MetricRenderer.DEFAULT));
         SET_DEF.addDefinition(new CustomMetricDefinition("desc",
            TextFactory.getText("Transaction_Title"), null, null, false,
            MetricRenderer.DEFAULT));
      }
      final IMetricSet set = new MetricSet(SET_DEF);
      TestCaseEnumerator enumerator = new TestCaseEnumerator(
         testcase, new TestCaseEnumerationAdapter()
      {
         public void transaction(HttpTransaction txn, int number)
         {
            com.aldelix.util.Error error = txn.getError();
            if (error != null)
            {
               // Passes the adapter's _current_testcase, not the constructor parameter, to
               // createSample.
               set.addSample(createSample(_current_testcase, txn, error));
            }
         }

         private ISample createSample(HTTPTestCase testcase,
            HttpTransaction txn, com.aldelix.util.Error error)
         {
            // The count rises once per row created, so getNumErrors equals the number of samples
            // added once the constructor returns.
            _num_errors++;
            ISample sample = new Sample(SET_DEF.getNumberDefinitions());
            // Column 0 is a category chosen in order: validation errors first, then by status
            // code. For example, 404 gives "HTTP", 0 or less gives "network", and no response
            // gives "unknown" (each as localized text).
            if (error instanceof ValidationError)
            {
               sample.setMetric(0, TextFactory.getText("validation"));
            }
            else if (txn.getResponse() != null)
            {
               int status =
                  txn.getResponse().getStatusLine().getStatusCode();
               if (status > 0)
               {
                  sample.setMetric(0, TextFactory.getText("HTTP"));
               }
               else
               {
                  sample.setMetric(0, TextFactory.getText("network"));
               }
            }
            else
            {
               sample.setMetric(0, TextFactory.getText("unknown"));
            }
            // Column 1 follows the same case order: a validation error's long description, then
            // the code plus reason in the style "404 Not Found". A status of 0 or less gives the
            // reason phrase alone, and no response gives an empty string.
            if (txn.getError() instanceof ValidationError)
            {
               sample.setMetric(1,
                  txn.getError().getLongDescription());
            }
            else if (txn.getResponse() != null)
            {
               int status =
                  txn.getResponse().getStatusLine().getStatusCode();
               if (status > 0)
               {
                  sample.setMetric(1,
                     Integer.toString(status) + " " +
                        txn.getResponse().getStatusLine().getReasonPhrase());
               }
               else
               {
                  sample.setMetric(1,
                     txn.getResponse().getStatusLine().getReasonPhrase());
               }
            }
            else
            {
               sample.setMetric(1,"");
            }
            sample.setMetric(2, testcase.getTitle(txn));
            return sample;
         }
      });
      // Rows are added by the callback during enumerate, so setData comes after it.
      enumerator.enumerate();
      setData(SET_DEF, set);
   }

   public int getNumErrors()
   {
      return _num_errors;
   }

   private int _num_errors  = 0;

   private static MetricSetDefinition SET_DEF = null;
}
