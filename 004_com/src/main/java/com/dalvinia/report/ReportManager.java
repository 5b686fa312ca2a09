/*
 * Routes report web requests to registered reports and serves report templates and static files
 * through one shared instance. Reports get their ids from register, which uses each report's list
 * index, and service and getResource later find them through the report_id query parameter. A
 * request path is either an action, passed on to the report's GUI event listener, or a resource,
 * taken from the report's resource manager or else from a cache of FileResource objects keyed by
 * file name. Templates are loaded through one FreeMarker Configuration, from a reports folder on
 * disk if one exists and otherwise from the class path. Any failure during service is logged,
 * offered to the report's listener and turned into an error page.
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

public class ReportManager {
	
	private ReportManager() {
		try {
			
		    // map our template config for the location we're using the files from
		    File template_config = new File(SystemProperties.getConfigFileLocation(), REPORT_DIR);
		    // A reports folder under the config location wins, so templates there can be edited
		    // without rebuilding the JAR.
		    if (template_config.exists() && template_config.isDirectory()) {
		        _template_configuration.setDirectoryForTemplateLoading(template_config);
		        Debug.log.out("ReportManager: Using file system template loader from " + template_config);
		    } else {
		        // map our template config to class loader, requires jar file for all config/report paths
                _template_configuration.setClassForTemplateLoading(this.getClass(),
                        "/config/" + REPORT_DIR);
                Debug.log.out("ReportManager: Using ClassLoader template loader for JAR bundle");
		    }
		    
		} catch (IOException e) {
            Debug.log.out("ReportManager.ReportManager()", e);
			return;
		}
		_template_configuration.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
	}
	
	public static ReportManager getInstance() {
		// The static field is already filled when the class initialises, so this branch builds a
		// new instance only if that field is null.
		if (INSTANCE == null) {
			INSTANCE = new ReportManager();
		}
		return INSTANCE;
	}
	
	public static void setBaseURL(String url) {
	    if (_debug) {
	        Debug.log.out("WebAppManager: report webapp running at " + url);
	    }
	    if (!url.endsWith("/")) {
	    	url = url + '/';
	    }
	    BASE_URL = url;
	}
	
	public static String getBaseURL() {
	    return BASE_URL + REPORT_PATH + "/";
	}
	
	public Template getReportTemplate(String report_template_file) {
		// With this debug flag on, every call reloads the template from its source.
		if (_debug_throwaway_templates) {
			_template_configuration.clearTemplateCache();
		}
        try {
            // Returns null if the template cannot be read, so callers must check the result.
            return _template_configuration.getTemplate(report_template_file, "UTF-8");
        } catch (IOException e) {
            Debug.log.out("ReportManager.getReportTemplate()", e);
            return null;
        }
	}

    /**
     * Returns path to given file in the reports config folder.
     */
    public String getConfigFileLocation(String filename) {
        return SystemProperties.getConfigFileLocation(REPORT_DIR) + filename;
    }
	
	/**
	 * Returns true only when the report's listener reports that it handled the error. A null
	 * params, a missing or non-numeric report_id, an unknown or deregistered report, a report
	 * without a listener, or any exception inside all give false.
	 */
	public boolean handleGenerationError(Properties params, Throwable error) {
	    if (params == null) {
	        Debug.log.out("ReportManager.handleGenerationError(): params is null");
	        return false;
	    }
	    try {
    	    String report_id_param = params.getProperty(ReportManager.REPORT_ID_PARAM);
    	    if (report_id_param == null) {
    	        Debug.log.out("ReportManager.handleGenerationError(): No report ID parameter found");
    	        return false;
    	    }
    	    try {
                int report_id = Integer.parseInt(report_id_param);
                
                Report2 report = getReport(report_id);
                if (report == null) {
                    return false;
                }
                ReportGuiEventListener gui_event_listener = report.getGuiEventListener();
                if (gui_event_listener == null) {
                    return false;
                }
                return gui_event_listener.reportGenerationError(report, error);
            } catch (NumberFormatException e) {
                Debug.log.out("ReportManager.handleGenerationError(): Invalid report ID format: " + report_id_param);
                return false;
            }
	    } catch (Exception e) {
	        Debug.log.out("ReportManager.handleGenerationError()", e);
	        // Logs the original error as well, so neither exception is lost.
	        Debug.log.out("<<<while handling>>>", error);
	        return false;
	    }
	}
	
	public ReportDispatchResult service(String[] path_elements, Properties params) {
	    try {
    		if (path_elements == null || path_elements.length <= 0) {
    			throw new IllegalArgumentException("Request format not understood: " + rebuildURL(path_elements, params));
    		}
    
    		// Both "report/action" and "action" are accepted: a leading report path element moves
    		// the command one slot along.
    		int index_offset = 0;
    		if (path_elements[0].equals(REPORT_PATH)) {
    			index_offset = 1;
    		}
    		// A path of only "report" reads past the end of the array here; the exception falls
    		// into the catch below like every other failure.
    		if (path_elements[index_offset].equals("action")) {
    			Report2 report = getReport(params);
    			if (report == null) {
                    throw new IllegalArgumentException("Specified report not found to satisfy request: " + rebuildURL(path_elements, params));
    			}
    			GuiPassthroughAction action = GuiPassthroughAction.createAction(report, params);
    			// The action is built from the query parameters and handed to the report's
    			// listener, whose result becomes the response.
    			return report.getGuiEventListener().handleGuiAction(action);
    		}
    		else if (path_elements[index_offset].equals("resource")) {
    			Report2 report = getReport(params);
    			// Without a report_id, only the last path element is used, as a file name.
    			if (report == null) {
    				// this is the file request way
    			    ReportDispatchResult file_resource = getFileResource(path_elements);
    			    if (file_resource == null)
    			    	throw new IllegalArgumentException("Specified report not found to satisfy request: " + rebuildURL(path_elements, params));
    			    else
    			    	return file_resource;
    			}
    			ReportResource resource = report.getResourceManager().getResource(path_elements[index_offset+1]);
    			// The report has no resource of that name, so the same file lookup is tried before
    			// giving up.
    			if (resource == null) {
    				// we are running our report without a backend, but they can still call resource/xyz.png to get the image
    			    ReportDispatchResult file_resource = getFileResource(path_elements);
                    if (file_resource != null) {
                    	return file_resource;
                    }
                    else {
                        throw new IllegalArgumentException("Specified resource not found to satisfy request: " + rebuildURL(path_elements, params));
                    }
    			}
    			return resource;
    		}
    		throw new IllegalArgumentException("Request format not understood: " + rebuildURL(path_elements, params));
	    } catch (Exception e) {
	        // Every exception thrown above, including the IllegalArgumentExceptions, ends here and
	        // becomes an error page, so service does not throw.
	        Debug.log.out("ReportManager.service() - Error occurred while servicing report request.", e);
	        handleGenerationError(params, e);
	        return generateErrorPage(TextFactory.getText("error_report.title"), TextFactory.getText("error_report.generation"), TextFactory.getText("error_report.report_to_support"), e.getMessage());
	    }
	}
	
	private ReportDispatchResult getFileResource(String[] path_elements) {
	    // Only the last element counts, so "resource/img/a.png" looks up "a.png".
	    String filename = path_elements[path_elements.length-1];
	    FileResource file_resource = _file_resources.get(filename);
	    if (file_resource != null) {
	        return file_resource;
	    }
	    // A file found on disk is wrapped once and cached, so later requests for the same name
	    // reuse the FileResource.
	    if (FileResource.fileExists(filename)) {
	        file_resource = new FileResource(null, filename);
	        _file_resources.put(filename, file_resource);
	        return file_resource;
	    }
	    return null;
	}
	
	public ReportResource getResource(ReportUrlParser parsed_url) {
	    String[] pathsegs = parsed_url.getReportPathSegments();
	    // Needs at least "resource/<name>"; for example the segments ["resource","logo.png"] ask
	    // for logo.png.
	    if (pathsegs == null || pathsegs.length < 2) {
		return null;
	    }
	    if (!"resource".equals(pathsegs[pathsegs.length-2])) {
		return null;
	    }
	    
	    // resource request
	    
	    Report2 report = getReport(parsed_url.getProperties());
	    if (report != null) {
		return report.getResourceManager().getResource(pathsegs[pathsegs.length-1]);
	    }
	    
	    // Same file-name lookup and cache as getFileResource, used when the URL names no
	    // registered report.
	    String filename = pathsegs[pathsegs.length-1];
        ReportResource resource = _file_resources.get(filename);
        if (resource != null) {
            return resource;
        }
        if (FileResource.fileExists(filename)) {
            resource = new FileResource(null, filename);
            _file_resources.put(filename, (FileResource)resource);
            return resource;
        }
        
        return null;
    }
	
	public ReportResource getResource(String url_string) {
	    String prefix = getBaseURL();
	    if (prefix == null) {
		return null;
	    }
	    // URLs outside the report base URL give null, so the parser constructor, which throws on
	    // such URLs, is not reached.
	    if (!url_string.startsWith(prefix)) {
		return null;
	    }
	    return getResource(new ReportUrlStringParser(prefix, url_string));
	}
	
    private ReportDispatchResult generateErrorPage(String title, String message1, String message2, String exception) {
        ErrorReport error_report = new ErrorReport(title, message1, message2, exception);
        return error_report.getResourceManager().getResource();
    }
    
	private String rebuildURL(String[] paths, Properties params) {
		// Builds the URL only for error messages. A path element is skipped when the buffer
		// already ends with that element plus a slash: with base ".../report/" and paths
		// ["report","action"] the result is ".../report/action". The first element added gets no
		// leading slash. Parameters follow as key=value pairs joined by '&', in the Properties'
		// own key order.
		StringBuilder buffer = new StringBuilder(getBaseURL());
		boolean first_path = true;
		for (String path : (paths != null ? paths : new String[0])) {
		    if (buffer.toString().endsWith(path + "/")) {
		        continue;
		    }
		    if (first_path) {
		        first_path = false;
		    } else {
		        buffer.append('/');
		    }
			buffer.append(path);
		}
		if (!params.isEmpty()) {
    		buffer.append('?');
            int num_params = 0;
    		for (Object key : params.keySet()) {
    		    if (num_params > 0) buffer.append('&');
    		    buffer.append(key);
    		    buffer.append('=');
                buffer.append(params.get(key));
                num_params++;
    		}
		}
		return buffer.toString();
	}
	
	/**
	 * The id is a list index. A deregistered, negative or too-large id gives null.
	 */
	public Report2 getReport(int report_id) {
	    if (report_id < 0 || report_id >= _reportsV2.size()) return null;
	    return _reportsV2.get(report_id);
	}
	
	public Report2 getReport(Properties params) {
		String report_id_param = params.getProperty(REPORT_ID_PARAM);
		if (report_id_param == null) {
			return null;
		}
		int report_id;
		try {
			report_id = Integer.parseInt(report_id_param);
		} catch (NumberFormatException e) {
			return null;
		}
		return getReport(report_id);
	}
	
    public int register(Report2 report) {
    	// The id equals the list size before the add, so ids run 0, 1, 2 in order of registration
    	// and match list positions.
    	int id = _reportsV2.size();
    	report.setId(id);
    	_reportsV2.add(report);
    	return id;
	}
    
    // removes report from manager
    public void deregister(Report2 report) {
        if (report != null) {
        	// The slot is set to null rather than removed, so the ids of later reports stay valid
        	// list indexes; getReport then gives null for this id, and register never hands it out
        	// again.
        	_reportsV2.set(report.getId(), null);
        }
    }
	
	private ArrayList<Report2> _reportsV2 = new ArrayList<Report2>();
	/**
	 * Cache of files served without a report, shared by both resource paths.
	 */
	private HashMap<String, FileResource> _file_resources = new HashMap<String, FileResource>();
	private Configuration _template_configuration = new Configuration();
	
	/**
	 * Built during class initialisation, after the instance fields it needs; the static fields
	 * declared below are not used by the constructor.
	 */
	private static ReportManager INSTANCE = new ReportManager();

	/**
	 * Query parameter that carries a report id from register back to getReport.
	 */
	public static String REPORT_ID_PARAM = "report_id";
	
	public static String REPORT_PATH = "report";
	private static String BASE_URL;
	
	public static boolean _debug_throwaway_templates = DebugProperties.getDebugState("ReportManager.nocacheTemplates");
	public static boolean _debug = DebugProperties.getDebugState("ReportManagers");
	
	// ReportManager-specific strings
	public static final String REPORT_DIR = "reports";
}
