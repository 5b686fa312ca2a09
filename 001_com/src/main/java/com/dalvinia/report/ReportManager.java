/*
 * Keeps a single shared registry of live reports, indexed by position, and turns web request paths
 * into the report resources, actions or error pages that answer them. A request path is read as an
 * optional "report" segment followed by "action" or "resource", and the report is picked by the
 * numeric report_id parameter. Resources the report cannot supply fall back to named file
 * resources, which are cached once found. The same object also holds the FreeMarker configuration
 * that loads report templates from the reports config directory. setBaseURL must be called before
 * getBaseURL or URL-based lookups give meaningful prefixes.
 */
package com.dalvinia.report;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.general.ErrorReport;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

//
// This class is the hub for report management for the entire WPI web app.
//
public class ReportManager
{
   private ReportManager() {
      try
      {
         // Templates are looked up under the config location's "reports" subdirectory; if that
         // directory cannot be set, the constructor returns early and the beans object wrapper is
         // left unset.
         _template_configuration.setDirectoryForTemplateLoading(new File(SystemProperties.getConfigFileLocation(), REPORT_DIR));
      }
      catch (IOException e)
      {
         Debug.log.out("ReportManager.ReportManager()", e);
         return;
      }
      _template_configuration.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);      
   }
   
   /**
    * Normally returns the instance built during class initialization; the null check only creates
    * one if that field is still empty.
    */
   public static ReportManager getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new ReportManager();
      }
      return INSTANCE;
   }
   
   /**
    * A trailing slash is added so getBaseURL can append directly, e.g. "/app" is stored as "/app/"
    * and getBaseURL then gives "/app/report/".
    */
   public static void setBaseURL(String url) {
      if (_debug) Debug.log.out("WebAppManager: report webapp running at " + url);
      if (!url.endsWith("/")) {
         url = url + '/';
      }
      BASE_URL = url;
   }

   public static String getBaseURL() {
      return BASE_URL + REPORT_PATH + "/";
   }
   
   /**
    * With the no-cache debug flag on, the cache is cleared before every load so edited templates
    * are picked up; a load failure is logged and yields null.
    */
   public Template getReportTemplate(String name) {
      if (_debug_throwaway_templates) {
         _template_configuration.clearTemplateCache();
      }
      try {
         return _template_configuration.getTemplate(name, "UTF-8");
      }
      catch (IOException e) {
         Debug.log.out("ReportManager.getReportTemplate()", e);
         return null;
      }
   }
   
   public String getConfigFileLocation(String filename) {
      return SystemProperties.getConfigFileLocation("reports") + filename;
   }
   
   /**
    * Returns the report listener's own answer, or false when the id is missing or unparsable, the
    * report is gone, or it has no listener; parse errors land in the catch and are logged with the
    * original error.
    */
   public boolean handleGenerationError(Properties params, Throwable e)
   {
      try
      {
         Report2          report = getReport(Integer.parseInt(params.getProperty(REPORT_ID_PARAM)));
         if (report == null) return false;

         ReportGuiEventListener   listener = report.getGuiEventListener();
         if (listener == null) return false;

         return listener.reportGenerationError(report, e);
      }
      catch (Exception e1)
      {
         Debug.log.out("ReportManager.handleGenerationError()", e1);
         Debug.log.out("<<<while handling>>>", e);
         return false;
      } 
   }

   /**
    * For example ["report","resource","chart.png"] with report_id=3 skips "report", asks report 3
    * for "chart.png", and falls back to a file resource of that name if the report has none.
    */
   public ReportDispatchResult service(String[] path_elements, Properties params) {
      try {
         if (path_elements == null || path_elements.length <=0) {
            throw new IllegalArgumentException("Request format not understood: " + rebuildURL(path_elements, params));
         }
         else {
            // skip report path part
            int index_offset = 0;
            // The leading "report" segment is optional, so paths with or without it index the same
            // way.
            if (path_elements[index_offset].equals(REPORT_PATH)) {
               index_offset = 1;
            }

            if (path_elements[index_offset].equals("action")) {
               Report2 report = getReport(params);
               if (report == null) {
                  throw new IllegalArgumentException("Specified report not found to satisfy request: " 
                        + rebuildURL(path_elements, params));
               }
               GuiPassthroughAction   action = GuiPassthroughAction.createAction(report, params);
               // The action is built from the request parameters and handed to the report's GUI
               // listener, whose result is returned unchanged.
               return report.getGuiEventListener().handleGuiAction(action);
            }
            else if (path_elements[index_offset].equals("resource")) {
               Report2 report = getReport(params);
               if (report == null) {
                  // With no matching report, a request can still be answered by a plain file
                  // resource named by the last path segment.
                  ReportDispatchResult file_resource = getFileResource(path_elements);
                  if (file_resource == null) {
                     throw new IllegalArgumentException("Specified report not found to satisfy request: " 
                           + rebuildURL(path_elements, params));
                  }
                  return file_resource;
               }
               // The resource name is the segment right after "resource"; if it is absent the
               // index error is caught below and becomes an error page.
               ReportResource resource = report.getResourceManager().getResource(path_elements[index_offset+1]);
               if (resource == null) {
                  ReportDispatchResult file_resource = getFileResource(path_elements);
                  if (file_resource != null) {
                     return file_resource;
                  }
                  throw new IllegalArgumentException("Specified resource not found to satisfy request: " 
                        + rebuildURL(path_elements, params));
               }
               return resource;
            }
            else {
               throw new IllegalArgumentException("Request format not understood: " + rebuildURL(path_elements, params));
            }
         }

      } catch (Exception e) {
         // Every failure, including bad formats and index errors from short paths, is logged,
         // offered to the report's listener, and answered with a localized error page carrying the
         // exception message.
         Debug.log.out( "ReportManager.service() - Error occurred while servicing report request.", e);
         handleGenerationError(params, e);
         return generateErrorPage(TextFactory.getText("error_report.title"), 
               TextFactory.getText("error_report.generation"),
               TextFactory.getText("error_report.report_to_support"),
               e.getMessage());
      }
   }

   /**
    * Files are cached by name only once they are found to exist, so a missing name is checked
    * again on every request.
    */
   private ReportDispatchResult getFileResource(String[] path_elements) {
      String name = path_elements[path_elements.length-1];
      FileResource resource = _file_resources.get(name);
      if (resource != null) {
         return resource;
      }
      if (FileResource.fileExists(name)) {
         resource = new FileResource(null, name);
         _file_resources.put(name, resource);
         return resource;
      }
      return null;
   }

   /**
    * Unlike service, a report that exists but lacks the named resource yields null here rather
    * than falling back to a file resource.
    */
   public ReportResource getResource(ReportUrlParser parser)
   {
      String[] pathsegs = parser.getReportPathSegments();
      if (pathsegs != null && pathsegs.length >= 2)
      {
         if ("resource".equals(pathsegs[pathsegs.length-2]))
         {
            Report2 report = getReport(parser.getProperties());
            if (report != null) return report.getResourceManager().getResource(pathsegs[pathsegs.length-1]);
            
            // try for file resource
            String name = pathsegs[pathsegs.length-1];
            FileResource resource = _file_resources.get(name);
            if (resource != null) {
               return resource;
            }
            if (FileResource.fileExists(name)) {
               resource = new FileResource(null, name);
               _file_resources.put(name, resource);
               return resource;
            }
         }         
      }
      return null;
   }

   public ReportResource getResource(String url_string)
   {
      String prefix = ReportManager.getBaseURL();
      if (prefix == null) return null;
      // Only URLs under the report base URL are parsed; anything else is not a report resource.
      if (!(url_string.startsWith(prefix))) return null;
      return getResource(new ReportUrlStringParser(prefix, url_string));
   }

   private ReportDispatchResult generateErrorPage(String header, String line1, String line2, String line3) {
      return new ErrorReport(header, line1, line2, line3).getResourceManager().getResource();
   }
   
   /**
    * Rebuilds the request URL for error messages; a segment the buffer already ends with plus "/"
    * is skipped. With base "/app/report/" and ["report","resource","a.png"], "report" is dropped,
    * giving "/app/report/resource/a.png".
    */
   private String rebuildURL(String[] paths, Properties params) {
      StringBuilder buffer = new StringBuilder(getBaseURL());
      boolean first_path = true;
      for (String path : (paths != null ? paths : new String[0])) {
         if (!(buffer.toString().endsWith(path + "/"))) {
            if (first_path) {
               first_path = false;
            }
            else {
               buffer.append('/');
            }
            buffer.append(path);
         }
      }
      if (params.isEmpty()) {
         return buffer.toString();
      }
      buffer.append('?');
      int num_params = 0;
      // Parameters are joined as key=value pairs with '&', in the Properties key order and without
      // URL encoding.
      for (Object key : params.keySet()) {
         if (num_params > 0) buffer.append('&');
         buffer.append(key);
         buffer.append('=');
         buffer.append(params.get(key));
         num_params++;
      }
      return buffer.toString();
   }

   public Report2 getReport(int id)
   {
      // Out-of-range ids return null, as do deregistered ids, whose slots hold null.
      if (id < 0 || id >= _reportsV2.size()) return null;
      return _reportsV2.get(id);
   }
   
   public Report2 getReport(Properties params) {
      String   report_id_param = params.getProperty(REPORT_ID_PARAM);
      if (report_id_param == null) return null;

      int report_id = 0;
      try
      {
         report_id = Integer.parseInt(report_id_param);
      }
      catch (NumberFormatException e)
      {
         // not a valid report id
         return null;
      }
      return getReport(report_id);
   }

   /**
    * The id is the list position, so ids are handed out in increasing order starting at zero.
    */
   public int register(Report2 report) {
      int id = _reportsV2.size();
      report.setId(id);
      _reportsV2.add(report);
      return id;
   }

   public void deregister(Report2 report)
   {
      // The slot is nulled rather than removed so the positions, and thus the ids, of later
      // reports stay valid.
      if (report != null) _reportsV2.set(report.getId(), null);
   }

   // -----
   // Attributes
   // -----
   // The report cache
   private ArrayList<Report2>   _reportsV2 = new ArrayList<Report2>();
   /**
    * Cache of file resources by name, filled by both lookup paths; entries are never removed here.
    */
   private HashMap<String, FileResource> _file_resources = new HashMap<String, FileResource>();
   
   // report templates managed from here
   private Configuration   _template_configuration = new Configuration();

   /**
    * Created during class initialization, so getInstance normally returns this object.
    */
   private static ReportManager INSTANCE = new ReportManager();

   // a simple constant for a key that identifies a specific report
   public static String REPORT_ID_PARAM = "report_id";

   // a simple constant for a path in the url to extract report requests
   public static String REPORT_PATH = "report";
   
   // constant for report directory, used to locate templates, etc.
   public static final String REPORT_DIR = "reports";
   
   // base url for web app
   // everything else relative to this base url
   private static String   BASE_URL;

   /**
    * Both debug flags are read once, when the class is initialized.
    */
   public static boolean _debug_throwaway_templates = DebugProperties.getDebugState("ReportManager.nocacheTemplates");
   public static boolean _debug = DebugProperties.getDebugState("ReportManagers");
}
