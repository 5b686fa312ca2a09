package com.dalvinia.report.builder;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders either plain text or, when a section key is present, the HTML link to the given section.
 */
public class TextOrReportSectionLinkRenderer extends ReportSectionLinkRenderer
{
   /**
    * Render a link to the section when a section key is given, otherwise just the link text.
    */
   protected String performTypesafeRender(Object metric, MetricRenderingContext context)
   {
      ReportSectionLinkMetric link = (ReportSectionLinkMetric) metric;
      // With no section key, plain text is returned unescaped, even inside a ReportContext.
      if (link._section_key != null)
         return super.performTypesafeRender(metric, context);
      else
         return link._link_text;
   }
   
   public String render(Object metric, MetricRenderingContext context)
   {
      // A plain String is handed to renderDefaultString rather than treated as a link metric.
      if (metric instanceof String)
         return renderDefaultString((String)metric, context);
      else
         return super.render(metric, context);
   }

   public static final TextOrReportSectionLinkRenderer INSTANCE = new TextOrReportSectionLinkRenderer();
}
