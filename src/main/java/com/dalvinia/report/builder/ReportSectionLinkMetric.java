package com.dalvinia.report.builder;

/**
 *
 * Describes a link to a given section, as rendered by the ReportSectionLinkRenderer.
 * Optionally, a text can be provided for how the link will be named.
 */
public class ReportSectionLinkMetric
{
   /**
    * Construct a link to the provided report section, named with the provided link text.
    */
   public ReportSectionLinkMetric(Object section_key, String link_text)
   {
      // A null link text makes the renderer use the section's own link text.
      _section_key = section_key;
      _link_text = link_text;
   }

   /**
    * Construct a link to the provided report section, so that the header is named
    * with the Name of the report section, not with the provided link text.
    */
   public ReportSectionLinkMetric(Object section_key)
   {
      _section_key = section_key;
      _link_text = null;
   }

   /**
    * Public fields, read directly by the link renderers.
    */
   public Object _section_key;
   public String _link_text;
}
