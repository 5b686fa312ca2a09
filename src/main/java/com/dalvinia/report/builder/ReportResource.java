package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The ReportResource class is a base class for named resources that are needed to show
 * a given part of a report.
 *
 */
public abstract class ReportResource extends ReportDispatchResult
{
   /**
    * Construct a ReportResource with the given name
    */
   public ReportResource(Report2 report, String name)
   {
      // The id is not set here. It stays null until setId(), which the resource manager calls on
      // registration.
      _report = report;
      _name = name;
   }

   public String getId()
   {
      return _id;
   }

   public void setId(String id)
   {
      _id = id;
   }

   /**
    * Returns the symbolic name of the resource.
    */
   public String getName() { return _name; }

   /**
    * Returns the URL of the web-servable resource representation.
    */
   public String getFullUrl()
   {
      // Builds base URL + "resource/" + id + "?" + report-id parameter + "=" + report id. A null
      // id is appended as the text "null".
      StringBuilder buffer = new StringBuilder();
      buffer.append(ReportManager.getBaseURL());
      buffer.append(RESOURCE_PATH);
      buffer.append('/');
      addIdParams(buffer);
      return buffer.toString();
   }

   private void addIdParams(StringBuilder buffer)
   {
      buffer.append(getId());
      buffer.append('?');
      buffer.append(ReportManager.REPORT_ID_PARAM);
      buffer.append('=');
      buffer.append(_report.getId());
   }
   
   /*
    * Convenience method to get just the portion of the URL that changes (used for exporting)
    */
   public String getUrl()
   {
      // Only the id-and-query part, without the base URL and resource path.
      StringBuilder buffer = new StringBuilder(64);
      addIdParams(buffer);
      return buffer.toString();
   }

   public Report2 getReport()
   {
      return _report;
   }

   /**
    * The resource manager uses equals() to decide whether a same-named resource is already
    * registered.
    */
   abstract public boolean equals(Object that);
   abstract public int hashCode();

   /**
    * Convenience wrapper that writes the content into the given file.
    */
   public void writeContent(File destination) throws Exception
   {
      FileOutputStream out = new FileOutputStream(destination);
      try
      {
         writeContent(out);
      }
      finally
      {
         // The file is closed even when writing fails.
         out.close();
      }
   }

   public static final String RESOURCE_PATH = "resource";

   private String _name;
   private String _id;
   private Report2 _report;
}
