/*
 * Renders a PerformanceAnalysisResult's status in a form suited to the rendering context:
 * localized text for plain and CSV output, and an image tag for reports. One shared instance is
 * exposed for callers.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.builder.CompoundReport;

public class PerformanceAnalysisResultRenderer
         extends MetricRenderer
{
   @Override
   protected String performTypesafeRender(Object metric, MetricRenderingContext context)
   {
      PerformanceAnalysisResult result = (PerformanceAnalysisResult) metric;
      // Plain and CSV output share the localized status words, and only CSV applies the default
      // string formatting.
      if (context instanceof PlainContext || context instanceof CsvContext)
      {
         String string;
         if (result.getStatus() == PerformanceAnalysisResult.Status.PASSED)
            string = TextFactory.getText("passed");
         else if (result.getStatus() == PerformanceAnalysisResult.Status.FAILED)
            string = TextFactory.getText("failed");
         else if (result.getStatus() == PerformanceAnalysisResult.Status.NOT_EVALUATED)
            string = TextFactory.getText("not_evaluated");
         else
            return renderError(metric, context);

         if (context instanceof CsvContext)
            return renderDefaultString(string, context);
         return string;
      }

      // Report output links to a status icon through the report's file links.
      if (context instanceof ReportContext)
      {
         CompoundReport report = ((ReportContext) context).getReport();
         if (result.getStatus() == PerformanceAnalysisResult.Status.PASSED)
            return "<IMG SRC=\"" + report.getFileLink("pass.gif") + "\"/>";
         else if (result.getStatus() == PerformanceAnalysisResult.Status.FAILED)
            return "<IMG SRC=\"" + report.getFileLink("fail.gif") + "\"/>";
         else if (result.getStatus() == PerformanceAnalysisResult.Status.NOT_EVALUATED)
            return "<IMG SRC=\"" + report.getFileLink("question.png") + "\"/>";
      }
      // Reached for any other context, or for a report with an unknown status.
      return null;
   }

   @Override
   protected Class getRequiredMetricType()
   {
      // Declares PerformanceAnalysisResult as the metric type this renderer works with.
      return PerformanceAnalysisResult.class;
   }

   @Override
   public int getMinimumWidth()
   {
      return 3;
   }

   public static final PerformanceAnalysisResultRenderer INSTANCE = new PerformanceAnalysisResultRenderer();
}
