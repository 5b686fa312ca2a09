/*
 * Turns a performance analysis result's passed, failed or not-evaluated status into output chosen
 * by the rendering context. Plain and CSV contexts get localized text, and CSV text is also passed
 * through the default string rendering. Report contexts get an image tag that points at a file
 * link from the report. Any other context, and a report status outside those three, yields null.
 * Callers can share the single INSTANCE.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.builder.CompoundReport;

public class PerformanceAnalysisResultRenderer extends MetricRenderer
{
	protected String performTypesafeRender(Object metric, MetricRenderingContext context)
	{
		// The cast relies on getRequiredMetricType declaring PerformanceAnalysisResult as the
		// accepted metric type.
		PerformanceAnalysisResult result = (PerformanceAnalysisResult) metric;
		if(context instanceof PlainContext  || context instanceof CsvContext)
		{
			String rendered;
			
			if(result.getStatus() == Status.PASSED)
			{
				rendered = TextFactory.getText("passed");
			}
			else if(result.getStatus() == Status.FAILED)
			{
				rendered = TextFactory.getText("failed");
			}
			else if(result.getStatus() == Status.NOT_EVALUATED)
			{
				rendered = TextFactory.getText("not_evaluated");
			}
			else
				// we shouldn't get here
				return renderError(metric, context);
			// CSV output passes the localized text through renderDefaultString, while plain output
			// returns the text unchanged.
			if(context instanceof CsvContext)
				return renderDefaultString(rendered, context);
			return rendered;
		}
		if(context instanceof ReportContext)
		{
			// The report resolves the image file name to a link, so a passed result renders as an
			// image tag whose source is the report's link for pass.gif.
			CompoundReport report = ((ReportContext)context).getReport();

			if(result.getStatus() == Status.PASSED)
			{
				return "<IMG SRC=\"" + report.getFileLink("pass.gif") + "\"/>";
			}
			else if(result.getStatus() == Status.FAILED)
			{
				return "<IMG SRC=\"" + report.getFileLink("fail.gif") + "\"/>";
			}
			else if(result.getStatus() == Status.NOT_EVALUATED)
			{
				return "<IMG SRC=\"" + report.getFileLink("question.png") + "\"/>";
			}
		}
		return null;
	}
	
	public static final PerformanceAnalysisResultRenderer INSTANCE = new PerformanceAnalysisResultRenderer();

	protected Class getRequiredMetricType()
	{
		return PerformanceAnalysisResult.class;
	}
	
	public int getMinimumWidth()
	{
		return 3;
	}
}
