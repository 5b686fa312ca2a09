package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.util.Utils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * This subclass of ReportResource generates itself by virtue of making a call to a ReportSection
 * to "render" itself The real output of this resource will be text/html, although the
 * format of the output varies based on the chosen template.
 */
public class ReportContentResource extends ReportResource
{
   /**
    * Construct the ReportContentResource with the given name.
    * This resource will render the provided section.
    */
   public ReportContentResource(Report2 report, ReportSection section, String id)
   {
      super(report, id);
      _section = section;
   }

   /**
    * The content is always HTML.
    */
   public String getMimeType()
   {
      return "text/html";
   }

   public String getContentType()
   {
      return getMimeType() + "; charset=UTF-8";
   }
   


   /**
    * Renders the section, with header and footer, as UTF-8 text to the provided outputstream.
    */
   public void writeContent(OutputStream outstream) throws Exception
   {
      // UTF-8 here must match the charset declared by getContentType().
      Writer out = new OutputStreamWriter(outstream, "UTF-8");
      out = new BufferedWriter(out, 1024);
      // U+FEFF is written first so readers can detect the encoding; it is part of every rendered
      // resource.
      out.write( '\ufeff' ); // byte-order mark
      // A null provider makes the section use its own data provider, and true wraps the output in
      // the root header and footer.
      _section.render(null, out, new Paginator(), true);
      // Flushed but not closed, because the caller owns the stream. In the archive exporter that
      // stream is the shared zip stream.
      out.flush();
   }


   /**
    * Two content resources are equal when they render the same section.
    */
   public boolean equals(Object obj)
   {
      if (!(obj instanceof ReportContentResource))
         return false;

      ReportContentResource that = (ReportContentResource) obj;
      return Utils.equal(_section, that._section);
   }

   public int hashCode()
   {
      // Depends only on the section, like equals(), so equal resources hash alike.
      return _section.hashCode() + 0x9067E5;
   }

   public ReportSection getSection() { return _section; }

   private ReportSection _section;
}
