/*
 * Writes a report into a ZIP file at the configured destination. prepareDestination opens the ZIP
 * stream, so it must run before writeResource or close. Resources are normally written under a
 * folder named after the report. In pre-compile mode, the archive begins with the TextFactory
 * properties. Each content resource is then stored as its section's saved data provider rather
 * than as rendered HTML, and its template name is recorded. close adds each recorded template file
 * and, in pre-compile mode, the whole report's provider, then closes the stream.
 */
package com.dalvinia.report.builder;

import com.aldelix.net.StreamUtils;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Exports a report to disk using a ZIP archive format.
 */
public class ReportArchiveExporter extends ReportExporter {
  public ReportArchiveExporter(ReportExportConfig config, boolean pre_compile) {
    super(config);
    _pre_compile = pre_compile;
  }
  
  @Override
  protected void prepareDestination() throws IOException {
    _zip_stream = new java.util.zip.ZipOutputStream(new FileOutputStream(_config._destination));
    
    // The properties entry is written before the base class prepares anything, so it is the
    // archive's first entry.
    if (_pre_compile) {
      // store the text factory properties in the archive first
      ZipEntry entry = new ZipEntry("TextFactory.properties");
      _zip_stream.putNextEntry(entry);
      InputStream props_stream = ReportArchiveExporter.class.getClassLoader().getResourceAsStream("com/aldelix/util/TextFactory.properties");
      StreamUtils.copyAndCloseInput(props_stream, _zip_stream);
      _zip_stream.closeEntry();
    }
    
    super.prepareDestination();
  }
  
  @Override
  protected void writeResource(ReportResource resource, String name) throws Exception {
    if (_pre_compile && (resource instanceof ReportContentResource)) {
      // store the section's data provider instead of the rendered content
      name = resource.getId() + ".provider";
      ZipEntry entry = new ZipEntry(name);
      _zip_stream.putNextEntry(entry);
      
      ReportSection section = ((ReportContentResource) resource).getSection();      
      section.getDataProvider().save(_zip_stream);
      String template = section.getDataProvider().getTemplateName();
      if (template != null)
      {
        // The map works as a set keyed by template name, so a template shared by several sections
        // is written only once.
        _templates.put(template, section.getDataProvider().getTemplateName());
      }
    } else {
      // A report named "Sales" and a resource with ID "logo" give the entry "Sales/logo".
      ZipEntry entry = new ZipEntry(_config._name + "/" + resource.getId());
      _zip_stream.putNextEntry(entry);
      resource.writeContent(_zip_stream);
    }
    
    _zip_stream.closeEntry();
  }
  
  @Override
  public void close() throws IOException
  {
    try
    {
    // Templates are read from the report manager's config location on disk, not from the
    // classpath.
    for (String template_name : _templates.keySet()) 
    { 
        ZipEntry entry = new ZipEntry(template_name);
        try{
        	_zip_stream.putNextEntry(entry);
            File template_file = new File(ReportManager.getInstance().getConfigFileLocation(template_name));
            FileInputStream template_stream = new FileInputStream(template_file);      
            StreamUtils.copyAndCloseInput(template_stream, _zip_stream);
            _zip_stream.closeEntry();
        }catch (ZipException e) {
        	// ZipOutputStream refuses an entry name that was already written; such a template is
        	// skipped, while every other ZIP error is rethrown.
        	if (!e.getMessage().contains("duplicate")){
        		throw e;
        	}
        }    
    }
    if (_pre_compile)
    {
        ZipEntry entry = new ZipEntry("EntireReport.provider");
        _zip_stream.putNextEntry(entry);
      _config._report.getReportDataProvider().save(_zip_stream);
        _zip_stream.closeEntry();
    }    
    }
    finally
    {
    // The nested finally makes sure the field is cleared and super.close runs even when closing
    // the ZIP stream throws.
    try
    {
      if (_zip_stream != null)
      {
        _zip_stream.close();
      }
    }
    finally
    {
    _zip_stream = null;
    
    super.close();
    }
    }
  }

  private ZipOutputStream _zip_stream = null;
  private boolean _pre_compile;
  private HashMap<String, String> _templates = new HashMap<String, String>();
}
