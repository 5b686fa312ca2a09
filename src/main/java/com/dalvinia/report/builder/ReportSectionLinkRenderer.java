package com.dalvinia.report.builder;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.util.StringUtils;

/**
 * Renders a ReportSectionLinkMetric as an HTML link to the section.
 */
public class ReportSectionLinkRenderer extends MetricRenderer
{
   /**
    * Construct a link to the provided report section, so that the header is named
    * with the Name of the report section, not with the provided link text.
    */
   protected String performTypesafeRender(Object metric, MetricRenderingContext context)
   {
      // Outside a ReportContext only the link text is returned, which is null for a metric built
      // without text.
      ReportSectionLinkMetric link = (ReportSectionLinkMetric) metric;
      if (context instanceof ReportContext)
      {
         CompoundReport report = ((ReportContext)context).getReport();
         
         StringBuffer buffer = new StringBuffer("<a href=\"");
         ReportSection section;
         // A section key is used as is; any other key is looked up in the report index, and an
         // unknown key yields a null section.
         if (link._section_key instanceof ReportSection)
            section = (ReportSection) link._section_key;
         else
            section = report.getIndex().getSection(link._section_key);
         if (section == null)
            return link._link_text;
         buffer.append(report.getUrl(section));
         buffer.append("\">");
         // Link text is HTML-escaped, while the URL is appended as is.
         if (link._link_text == null)
            buffer.append(StringUtils.escapeForHTML(section.getSectionLinkText()));
         else
            buffer.append(StringUtils.escapeForHTML(link._link_text));
         buffer.append("</a>");
         return buffer.toString();
      }
      else
         return link._link_text;
   }

   protected Class getRequiredMetricType()
   {
      return ReportSectionLinkMetric.class;
   }

   /**
    * Shared instance; it keeps no per-render state.
    */
   public static final ReportSectionLinkRenderer INSTANCE = new ReportSectionLinkRenderer();
}
