package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.util.Utils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A resource for the content of a report that is generated from a report section. This resource includes 
 * the section's sub-sections.
 */
public class ReportContentResource extends ReportResource {

  private ReportSection _section;
  
  public ReportContentResource(Report2 report, ReportSection section, String id) {
    super(report, id);
    
    _section = section;
  }
  
  @Override
  public String getMimeType() {
    return "text/html";
  }
  
  @Override
  public String getContentType() {
    return getMimeType() + "; charset=UTF-8";
  }
  
  /**
   * Writes the rendered section content, including header and footer, to the output stream.
   * @param outstream is the destination of the data content source. The stream is flushed but not closed.
   * @throws Exception as thrown by ReportSection.render().
   */
  @Override
  public void writeContent(OutputStream outstream) throws Exception {    
    Writer out = new OutputStreamWriter(outstream, "UTF-8");
    out = new BufferedWriter(out, 1024);
    
    // Write a Byte Order Mark (BOM) at the beginning of the file
    // When UTF-8 file starts with a BOM this specifies that it is a UTF-8 file.
    out.write('\ufeff');
    
    _section.render(null, out, new Paginator(), true);
    out.flush();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ReportContentResource)) {
      return false;
    }
    ReportContentResource that = (ReportContentResource) obj;
    return Utils.equal(_section, that._section);
  }
  
  @Override
  public int hashCode() {
    return _section.hashCode() + 9463781;
  }

  public ReportSection getSection() {
    return _section;
  }
}
