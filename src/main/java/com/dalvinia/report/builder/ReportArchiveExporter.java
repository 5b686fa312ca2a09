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
 * Subclass for ReportExporter that creates a zip archive out of Dynamic report.  This
 * class also optionally "pre-compiles" a dynamic report.
 *
 * When pre-compiling, content resources are written as "report data providers" together with
 * the templates they need, instead of rendered HTML.
 *
 */
public class ReportArchiveExporter extends ReportExporter
{
   /**
    * Construct a ReportArchiveExporter with the given destination and optional "pre-compile"
    * ability.
    */
   public ReportArchiveExporter(ReportExportConfig config, boolean pre_compile)
   {
      super(config);
      _pre_compile = pre_compile;
   }

   protected void prepareDestination() throws IOException
   {
      // The zip file is created before the base class runs, so the destination already exists
      // there and the base class does not try to create a directory in its place. The base class
      // also sets the "prepared" flag only after the archive is open.
      _zip_stream = new ZipOutputStream(new FileOutputStream(_config._destination));
      if (_pre_compile)
      {
         // In pre-compile mode the text properties become the first entry, at the archive root
         // rather than under the report folder.
         ZipEntry entry = new ZipEntry("TextFactory.properties");
         _zip_stream.putNextEntry(entry);
         InputStream props_stream = 
            ReportArchiveExporter.class.getClassLoader().getResourceAsStream("com/aldelix/util/TextFactory.properties");
         StreamUtils.copyAndCloseInput(props_stream, _zip_stream);
         _zip_stream.closeEntry();   
      }
      super.prepareDestination();
   }

   protected void writeResource(ReportResource resource, String name) throws Exception
   {
      if (_pre_compile && resource instanceof ReportContentResource)
      {
         // Pre-compiled content is stored at the archive root as "<id>.provider". The name passed
         // in is replaced, and the section's data provider is saved instead of rendered HTML.
         name = resource.getId() + ".provider";
         ZipEntry entry = new ZipEntry(name);
         _zip_stream.putNextEntry(entry);
         ReportSection section = ((ReportContentResource)resource).getSection();
         section.getDataProvider().save(_zip_stream);
         String template = section.getDataProvider().getTemplateName();
         // Keyed by template name, so each template is written once in close(), however many
         // sections use it.
         if (template != null)
            _templates.put(template, section.getDataProvider().getTemplateName());
      }
      else
      {
         // Other resources go under a folder named after the report. For example, report "Load"
         // and id "Master.html" give "Load/Master.html".
         ZipEntry entry = new ZipEntry(_config._name + "/" + resource.getId());
         _zip_stream.putNextEntry(entry);
         resource.writeContent(_zip_stream);
      }
      // Closes the entry opened by whichever branch ran.
      _zip_stream.closeEntry();
   }

   public void close() throws IOException
   {
      try
      {
      /**
       * Add all the templates that are required by this report
       */
      for (String template_name : _templates.keySet())
      {
         // ZipOutputStream rejects a second entry with an existing name by throwing a ZipException
         // whose message mentions "duplicate". Any other ZipException propagates.
         ZipEntry entry = new ZipEntry(template_name);
         try
         {
            _zip_stream.putNextEntry(entry);
            File template_file = new File(ReportManager.getInstance().getConfigFileLocation(template_name));
            FileInputStream template_stream = new FileInputStream(template_file);
            StreamUtils.copyAndCloseInput(template_stream, _zip_stream);
            _zip_stream.closeEntry();
         }
         catch (ZipException e)
         {
            // duplicate template entries are ignored
            if (!e.getMessage().contains("duplicate"))
               throw e;
         }
      }

      /**
       * Finally add the report data provider
       */
      if (_pre_compile)
      {
         // Written after all templates, so the whole-report provider is the last entry in a
         // pre-compiled archive.
         ZipEntry entry = new ZipEntry("EntireReport.provider");
         _zip_stream.putNextEntry(entry);
         _config._report.getReportDataProvider().save(_zip_stream);
         _zip_stream.closeEntry();
      }

      }
      finally
      {
      // The field is cleared and the base close always runs, even when closing the archive fails.
      try
      {
         if (_zip_stream != null)
            _zip_stream.close();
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
