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

/**
 * The hub of all the report activity.
 * Manages generation, retrieval and storage of reports.
 * 
 */
public class ReportManager
{
    /**
     * Returns single instance of ReportManager
     * @return single instance of ReportManager
     */
    public static ReportManager getInstance()
    {
        // INSTANCE is already created when the class is initialized. This only builds one if it is
        // still null.
        if(INSTANCE==null)
        {
            INSTANCE = new ReportManager();
        }    
        return INSTANCE;    
    }


    /**
     * Sets up the FreeMarker template configuration to load templates from the reports configuration directory.
     */
    private ReportManager()
    {
        try
        {
            // Templates load from the "reports" directory under the configuration location. If
            // that fails, the constructor returns before the bean wrapper is set.
            _template_configuration.setDirectoryForTemplateLoading(new File(SystemProperties.getConfigFileLocation(),REPORT_DIR));
        }
        catch(IOException x)
        {
            Debug.log.out("ReportManager.ReportManager()",x);
            return;
        }     
        _template_configuration.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
    }


    /**
     * Sets the base URL used for building report URL's.
     * @param url base URL to use.
     */
    public static void setBaseURL(String url)
    {
        // Adds a trailing slash so callers can append paths and queries directly. For example,
        // ".../reports" becomes ".../reports/".
        if(url.endsWith("/")==false)
        {
            url = url+"/";
        }
        BASE_URL=url;
    }

    /**
     * Returns base url to access ReportManager services.
     * @return currently set base URL.
     */
    public static String getBaseURL()
    {
        return BASE_URL;
    }


    /**
     * Retrieves FreeMarker template file
     * @param name file name of the template to get.
     * @return loaded template.
     */
    public Template getReportTemplate(String name)
    {
        // With the debug flag set, the cache is cleared on every call so template edits on disk
        // are picked up. Returns null when loading fails.
        if(_debug_throwaway_templates)
        {
            _template_configuration.clearTemplateCache();
        }
        try
        {
            return _template_configuration.getTemplate(name,"UTF-8");
        }
        catch(IOException x)
        {
            Debug.log.out("ReportManager.getReportTemplate()",x);
            return null;
        }
    }

    /**
     * Generates absolute path to a file in the configuration of ReportManager
     * @param filename file name to return.
     * @return path to a file in the configuration.
     */
    public String getConfigFileLocation(String filename)
    {
        // The filename is appended with no separator added.
        return SystemProperties.getConfigFileLocation(REPORT_DIR)+filename;
    }

    /**
     * Called when an exception occurs during generation of a report.
     * Fetches GuiEventListener for the report and forwards it to that.
     * If for whatever reason can't reach GuiEventListener it will return false.
     * @param original_opts options used to generate the report.
     * @param generation internal exception caused by the generation.
     * @return true if able handle the exception as requested by the GUI.
     */
    public boolean handleGenerationError(Properties original_opts,Throwable generation)
    {
        try
        {
            // A missing or non-numeric report id throws here. The catch below then returns false.
            int reportId = Integer.parseInt(original_opts.getProperty(REPORT_ID_PARAM));
            Report2 rept = getReport(reportId);
            if(rept==null)
            {
                return false;
            }
            ReportGuiEventListener gel = rept.getGuiEventListener();
            if(gel==null)
            {
                return false;
            }
            return gel.reportGenerationError(rept,generation);
        }
        catch(Exception x)
        {
            Debug.log.out("ReportManager.handleGenerationError()",x);
            // Logs both the failure while handling and the original generation error.
            Debug.log.out("<<<while handling>>>",generation);
            return false;
        }
    }

    /**
     * Dispatches on the first path element. "action" forwards a GUI action to the report's
     * listener. "resource" serves a resource of the identified report, or a shared file resource
     * when no report is given. Any exception is logged and passed to handleGenerationError, and an
     * error page is returned.
     */
    public ReportDispatchResult service(String[] path_elements, Properties url_parameters)
    {
        try
        {
            if(path_elements==null || path_elements.length<1)
            {
                throw new IllegalArgumentException("Request format not understood: "+rebuildURL(path_elements,url_parameters));
            }
            else if(path_elements[0].equals("action"))
            {
                Report2 rept = getReport(url_parameters);
                if(rept==null)
                {
                    throw new IllegalArgumentException("Specified report not found to satisfy request: "+rebuildURL(path_elements,url_parameters));
                }
                GuiPassthroughAction action = GuiPassthroughAction.createAction(rept,url_parameters);
                return rept.getGuiEventListener().handleGuiAction(action);
            }
            else if(path_elements[0].equals("resource"))
            {
                Report2 rept = getReport(url_parameters);
                if(rept==null)
                {
                    // A missing second path element throws here and ends in the error page.
                    String resource_name = path_elements[1];
                    // File resources not tied to a report are created once per name and reused for
                    // later requests.
                    FileResource file_res = _file_resources.get(resource_name);
                    if(file_res==null)
                    {
                        if(FileResource.fileExists(resource_name))
                        {
                            file_res = new FileResource(null,resource_name);
                            _file_resources.put(resource_name,file_res);
                        }
                        else
                        {
                            throw new IllegalArgumentException("Specified report not found to satisfy request: "+rebuildURL(path_elements,url_parameters));
                        }
                    }
                    return file_res;
                }
                ReportResource res = rept.getResourceManager().getResource(path_elements[1]);
                if(res==null)
                {
                    throw new IllegalArgumentException("Specified resource not found to satisfy request: "+rebuildURL(path_elements,url_parameters));
                }
                return res;
            }
            else
            {
                throw new IllegalArgumentException("Request format not understood: "+rebuildURL(path_elements,url_parameters));
            }
        }
        catch(Exception x)
        {
            String report_generation_error = "Error occurred while servicing report request.";
            Debug.log.out("ReportManager.service() - "+report_generation_error,x);
            // The listener's result is not used; an error page is returned either way.
            handleGenerationError(url_parameters,x);
            return generateErrorPage(TextFactory.getText("error_report.title"),
                                     TextFactory.getText("error_report.generation"),
                                     TextFactory.getText("error_report.report_to_support"),
                                     x.getMessage());
        }
    }

    /**
     * Needs at least "resource/<name>". Returns null instead of throwing when the path is not a
     * resource path or nothing matches.
     */
    public ReportResource getResource(ReportUrlParser parser)
    {
        String[] path_segments =  parser.getReportPathSegments();
        if(path_segments==null || path_segments.length<2)
        {
            return null;
        }
        if("resource".equals(path_segments[0])==false)
        {
            return null;
        }
        Report2 rept = getReport(parser.getProperties());
        if(rept!=null)
        {
            return rept.getResourceManager().getResource(path_segments[1]);
        }
        String resource_name = path_segments[1];
        FileResource file_res = _file_resources.get(resource_name);
        if(file_res==null)
        {
            if(FileResource.fileExists(resource_name))
            {
                file_res = new FileResource(null,resource_name);
                _file_resources.put(resource_name,file_res);
                return file_res;
            }
            else
            {
                return null;
            }
        }
        return file_res;
    }

    public ReportResource getResource(String url)
    {
        String base_url = getBaseURL();
        if(base_url==null)
        {
            return null;
        }
        // Only URLs under the current base URL are resolved. Returns null while no base URL is
        // set.
        if(url.startsWith(base_url)==false)
        {
            return null;
        }
        ReportUrlParser parser = new ReportUrlStringParser(base_url,url);
        return getResource(parser);
    }

    private ReportDispatchResult generateErrorPage(String report_name, String report_error, String report_steps, String original_message)
    {
        ErrorReport err = new ErrorReport(report_name,report_error,report_steps,original_message);
        return err.getResourceManager().getResource();
    }

    /**
     * Used only for error messages. Path elements are joined with '/' and parameters follow in the
     * Properties key order, without encoding. For example, a base "b/", path {"resource","x.css"}
     * and {report=3} give "b/resource/x.css?report=3".
     */
    private String rebuildURL(String[] path,Properties parameters)
    {
        StringBuffer buf = new StringBuffer(getBaseURL());
        boolean first = true;
        for(String path_elem:(path!=null ? path : new String[0]))
        {
            if(first)
            {
                first=false;
            }
            else
            {
                buf.append('/');
            }
            buf.append(path_elem);
        }
        if(parameters.isEmpty()==false)
        {
            buf.append('?');
            int param_count=0;
            for(Object keyo:parameters.keySet())
            {
                if(param_count>0)
                {
                    buf.append('&');
                }
                buf.append(keyo);
                buf.append('=');
                buf.append(parameters.get(keyo));
                param_count++;
            }
        }
        return buf.toString();
    }

    /**
     * Returns the report corresponding to the given id.
     * @param id Report id to get.
     * @return Found report or null if a report corresponding to the id couldn't be found.
     */
    public Report2 getReport(int id)
    {
        // Ids are list indices. Deregistered ids hold null, so they also return null.
        if(id<0 || id>=_reportsV2.size())
        {
            return null;
        }
        return _reportsV2.get(id);
    }

    /**
     * Returns the report as specified in the properties with key "report"
     * @param properties input properties.
     * @return Found report or null if a report corresponding to the id couldn't be found.
     */
    public Report2 getReport(Properties properties)
    {
        String id = properties.getProperty(REPORT_ID_PARAM);
        if(id==null)
        {
            return null;        
        }
        int report_id;
        try
        {
            report_id = Integer.parseInt(id);
        }
        catch(NumberFormatException x)
        {
            return null;
        }
        return getReport(report_id);
    }


    /**
     * Assigns an id to the report and stores the reference for future retrieval
     * @param rept report to store and assign id to.
     * @return id assigned to the report.
     */
    public int register(Report2 rept)
    {
        // The id is the list size before adding, so ids run from 0 and are never reused.
        int id = _reportsV2.size();
        rept.setId(id);
        _reportsV2.add(rept);
        return id;     
    }
    
    /**
     * Removes registered report.
     * @param rept report to remove.
     */
    public void deregister(final Report2 rept)
    {
        if(rept!=null)
        {
            // The slot is set to null instead of removed, so the ids of later reports stay valid
            // indices.
            _reportsV2.set(rept.getId(),null);
        }
    }

    /**
     * Returns a link to a report with the specified report id.
     * @param report_id id of the report
     * @return link to the report specified
     */
    public static String getReportLink(int report_id)
    {
        // Uses the "id" query parameter, not REPORT_ID_PARAM. For example, id 4 gives BASE_URL +
        // "?id=4".
        return BASE_URL+"?id="+report_id;
    }

    private ArrayList<Report2> _reportsV2 = new ArrayList<Report2>();
    private HashMap<String,FileResource> _file_resources = new HashMap<String,FileResource>();
    private Configuration _template_configuration = new Configuration();
    private static ReportManager INSTANCE = new ReportManager();


    public static String REPORT_ID_PARAM="report";   
    private static String BASE_URL;

    /**
     * Read once when the class is initialized.
     */
    public static boolean _debug_throwaway_templates = DebugProperties.getDebugState("ReportManager.nocacheTemplates");
    public static final String REPORT_DIR="reports";

}
