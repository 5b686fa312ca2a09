/*
 * A report section whose title, heading and description are fixed at construction and whose
 * content always uses one template; the heading falls back to the title when none is given.
 */
package com.dalvinia.report.builder;

/**
 * Basic Section implementation with a given title, heading and description, rendered with a fixed template.
 *
 */
public class SimpleSection extends ReportSection
{
   public SimpleSection(ReportSection parent, String id, String title, String heading, String description)
   {
      // The id is passed on as the section name, so the base constructor registers this section's
      // content resource under it.
      super(parent, id);
      _title = title;
      _heading = heading;
      _description = description;
   }

   public String getTitle()
   {
      return _title;
   }

   public String getDescription()
   {
      return _description;
   }

   public String getHeading()
   {
      if (_heading == null)
         return _title;
      return _heading;
   }

   protected String getTemplateName()
   {
      return SIMPLE_SECTION_TEMPLATE_NAME;
   }

   private String _title;
   private String _heading;
   private String _description;
   
	private static final String SIMPLE_SECTION_TEMPLATE_NAME = "SimpleSection.html";

}
