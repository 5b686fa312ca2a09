package com.dalvinia.report.builder;

import com.aldelix.util.TextFactory;

/**
 * The RootSection class is the outermost compound section that defines the parts
 * of the entire report - sections like cover page, disclaimer, title page, table of contents, etc.
 *
 */
public class RootSection extends CompoundSection
{
   /**
    * Construct a new empty RootSection for rendering.
    */
   public RootSection(CompoundReport report)
   {
      // The super constructor gets a null parent and, because the report is not yet set, leaves
      // the id equal to NAME.
      super(null, NAME);
      _report = report;
      
      // Root section needs special treatment as a resource cause the report is not yet known in the super constructor.
      ReportContentResource resource = new ReportContentResource(_report, this, getRootSection().getId());
      // The manager may add an extension or suffix, so the registered id can differ from NAME.
      _report.getResourceManager().registerResource(resource);

      // use the id under which the root resource was actually registered
      _id = resource.getId();
   }

   /**
    * Return the Title of the master report
    */
   public String getTitle()
   {
      return TextFactory.getText("Master");
   }

   /**
    * The root section is its own top level section.
    */
   public RootSection getRootSection()
   {
      return this;
   }
   
   public CompoundReport getReport()
   {
      return _report;
   }

   public boolean isShownInParent()
   {
      return true;
   }

   /**
    * The RootSection cannot be hidden.
    */
   public void setShowInParent(boolean visible)
   {
      // Whatever value is passed, true is stored.
      super.setShowInParent(true);
   }

   public boolean isNavigable() { return true; }

   public boolean isExpandedByDefault() { return true; }

   public static String NAME = "Master";

   private CompoundReport _report;

   /**
    * Header and footer must be set before any render that adds them, since render() dereferences
    * them.
    */
   public void setHeader(ReportSection header) { _header = header; } 
   public ReportSection getHeader() { return _header; }
   private ReportSection _header;
   
   public void setFooter(ReportSection footer) { _footer = footer; } 
   public ReportSection getFooter() { return _footer; }
   private ReportSection _footer;

}
