package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.export.IndexSection;
import com.dalvinia.report.export.TableOfContentsSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.report.provider.NullDataProvider;
import com.dalvinia.util.PropertyMap;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

/**
 * This defines the framework for a nested hierarchy of report sections.  Sections can
 * export content to their children.  
 */
public abstract class CompoundReport implements Report2 {
	private RootSection _root_section;
	private int _id;
	private ReportGuiEventListener _gui_event_listener;

	protected CompoundReport(String report_name) {
		// The report is registered before any field below is set, so at that point its name, root
		// section, context and data provider are still null.
		ReportManager.getInstance().register(this);
		_name = report_name;
		_root_section = new RootSection(this);
		_context = new ReportContext(this);
		_index = new ReportIndex();

		// _resource_manager is already non-null here because Java runs field initializers before
		// the constructor body.
		_report_data_provider = new EntireReportDataProvider(this, _resource_manager);
		_report_data_provider.setParent(new NullDataProvider());

		// The index and table of contents are always the root's first two children, since subclass
		// constructors can add sections only after this one returns.
		addSection(new IndexSection(getRootSection()));
		addSection(new TableOfContentsSection(getRootSection()));

		// get configurable settings
		_chart_size = LoadtestAnalysisSettings.getDefaultSettings().getChartSize();
		// Unlike setCustomLogo, this path is not checked for existence. A non-null path selects
		// the "custom-logo" resource in getLogoLink.
		_logo_path = SystemProperties.getInstance().getReportCustomLogoPath();
	}
	
	@Override
	public abstract ReportSection getDefaultSection();
	
	/**
	 * Returns the 'type' of reports that this class is used to generate.
	 * 
	 * <p>The report key is used internally to differentiate the results of requests to
	 *  insert a report into the report database or getting a report object with a given
	 *  name or id.
	 */
	@Override
	public abstract String getReportKey();
	
	public RootSection getRootSection() {
		return _root_section;
	}
	protected void addSection(ReportSection section) {
		_root_section.addSection(section);
	}
	protected void setHeaderSection(ReportSection header) {
		_root_section.setHeader(header);
		// The header is dereferenced, so it must be non-null. The root section and the data
		// provider are updated together so they name the same template.
		_report_data_provider.setHeaderTemplate(header.getTemplateName());
	}
	protected void setFooterSection(ReportSection footer) {
		_root_section.setFooter(footer);
		_report_data_provider.setFooterTemplate(footer.getTemplateName());
	}

	/**
	 * All report objects have a database assigned id, which they are free to ignore, but must support getting
	 * and setting.
	 * 
	 * @return returns the id in the database this object has been assigned.
	 */
	@Override
	public int getId() {
		return _id;
	}
	
	/**
	 * Sets the database assigned id of this report.
	 */
	@Override
	public void setId(int id) {
		_id = id;
	}
	@Override
	public String getName() {
		return _name;
	}
	@Override
	public String getURL() {
		// This relies on a resource named "Summary" having been registered with the resource
		// manager.
		return getResourceManager().getResourceByName("Summary").getFullUrl();
	}
	public String getUrl(ReportSection section) {
		return getResourceManager().getResource(section.getId()).getUrl();
	}
	public String getFullUrl(ReportSection section) {
		return getResourceManager().getResource(section.getId()).getFullUrl();
	}
	
	@Override
	public ReportGuiEventListener getGuiEventListener() {
		return _gui_event_listener;
	}
	@Override
	public void setGuiEventListener(ReportGuiEventListener listener) {
		_gui_event_listener = listener;
	}
	
	@Override
	public ReportResourceManager getResourceManager() {
		return _resource_manager;
	}
	
	
	/**
	 * A null list changes nothing and returns false. Otherwise the root itself is checked too, so
	 * it is hidden unless its own id is in the list.
	 */
	public boolean setSectionsVisible(ArrayList<Object> section_ids) {
		if (section_ids == null) {
			return false;
		}
		return setSectionsVisible(getRootSection(), section_ids);
	}

	public void saveState(PropertyMap properties_out) {
		_root_section.saveState(properties_out);
	}
	public void restoreState(PropertyMap properties_in) {
		_root_section.restoreState(properties_in);
	}

	/**
	 * Set the sections of the given report to the visibility specified.  The visible list specifies the id of
	 * each section that should be visible (include all parent sections).  Any section not in this list will be 
	 * set invisible.
	 * 
	 * @param visible section ids that should be visible, all others should be hidden.
	 * @return true if the visibility of any section was changed.
	 */
	private boolean setSectionsVisible(ReportSection section, ArrayList<Object> visible) {
		// Ids are matched with equals, so the list must hold values of the same type that getId
		// returns. Every descendant is visited, so a listed child under an unlisted parent is
		// still set visible.
		boolean changed = false;
		if (visible.contains(section.getId())) {
			if (! section.isShownInParent()) {
				section.setShowInParent(true);
				changed = true;
			}
		} else {
			if (section.isShownInParent()) {
				section.setShowInParent(false);
				changed = true;
			}
		}
		if (section instanceof CompoundSection) {
			for (ReportSection cs : ((CompoundSection)section).getSectionList()) {
				// The recursive call runs before the assignment, so every child is updated.
				// Writing "changed = changed || ..." would skip the remaining children after the
				// first change.
				if (setSectionsVisible(cs, visible)) {
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * Index to search through report content
	 */
	@Override
	public ReportIndex getIndex() {
		return _index;
	}
	
	
	/**
	 * Returns the path where this resource can be found relative to the HTML folder.
	 * If html elements are added directly and must be registered, it will be added
	 * to the report's resource manager.
	 * 
	 * TODO - may want to allow sections to 'register' static files explicitly instead of allowing
	 * anything to be accessed through here.  
	 */
	public String getFileLink(String filename) {
		ReportResource resource = getResourceManager().getResource(filename);
		if (resource == null) {
			// The existence check looks under the config file location, not at the path as given.
			// An unknown file falls through and its name comes back unchanged as the link.
			if (! FileResource.fileExists(filename)) {
				Debug.log.out("ReportSection.getFileLink() - unkown file resource requested: " + filename);
				return filename;
			} else {
				// the file resource is created here, because it is easier if wrapped with
				// automatic creation & caching.
				resource = new FileResource(this, filename);
				getResourceManager().registerResource(resource);
				Debug.log.out("ReportSection.getFileLink() - unregistered file encountered : " + filename + " (automatically registering, but the file should be added to the report file list)");
			}
		}
		return resource.getUrl();
	}
	
	public String getLogoLink() {
		// Once a logo resource is registered under this id it is reused. A different custom path
		// set later is not picked up while "custom-logo" is already registered.
		String logo_id;
		if (_logo_path == null) {
			logo_id = "logo.png";
		} else {
			logo_id = "custom-logo";
		}
		ReportResource resource = getResourceManager().getResource(logo_id);
		if (resource == null) {
			if (_logo_path == null) {
				resource = new FileResource(this, logo_id);
			} else {
				resource = new FileResource(this, logo_id, new File(_logo_path));
			}
			getResourceManager().registerResource(resource);
		}
		return resource.getUrl(); 
	}
	
	/**
	 * This configures the report to include a custom logo to replace the default logo with
	 * the given one.  If the logo specified did not exist, then the default one is used instead.
	 * 
	 * @param logo_path The path to the image to use as a logo.  A null value or the path of a 
	 * 					non-existent file will result in the default logo being used.
	 */
	public void setCustomLogo(String logo_path) {
		if (logo_path != null && new File(logo_path).exists()) {
			_logo_path = logo_path;
		} else {
			_logo_path = null;
		}
	}
	
	/**
	 * Return the footer text that should display on all reports, built from the
	 * website URL and the software version.
	 */
	public String getFooterText() {
    	return TextFactory.getText("Report.footer_message",
    					  SystemProperties.getInstance().getWebsiteURL(),
    					  SystemProperties.getInstance().getSoftwareVersion().toString());
	}
	
	
	public ReportContext getMetricRenderingContext() {
		return _context;
	}

	/**
	 * Return the preferred default size for charts.
	 */
	@Override
	public Dimension getDefaultChartSize() {
		return _chart_size;
	}
	public void setDefaultChartSize(Dimension size) {
		_chart_size = size;
		_chart_tag_start = null;
	}
	public String getChartTagStart() {
		// The tag is built once and cached until setDefaultChartSize clears it.
		// Sizes are truncated to ints. For example, 600.0 by 400.0 gives <img height="400"
		// width="600" src=".
		if (_chart_tag_start == null) {
			_chart_tag_start = "<img height=\"" + (int)_chart_size.getHeight() + "\" width=\"" + (int)_chart_size.getWidth() + "\" src=\"";
		}
		return _chart_tag_start;
	}
	public String getChartTagEnd() {
		return "\"/>";
	}
	
	public EntireReportDataProvider getReportDataProvider() {
		return _report_data_provider;
	}
	
	/**
	 * Put some common items into the data provider.  These are mostly things that would apply to all report
	 * sections.
	 */
	public void initializeSharedDataProvider() {
		// Make sure that anything which is a direct web resource is in the resources list!
		// TODO - change this to use the ReportIndex to get all of them.
		_report_data_provider.registerFileResource("screencast-link-left.png");
		_report_data_provider.registerFileResource("screencast-link-right.png");
		
		_report_data_provider.registerFileResource("macros.ftl");
		_report_data_provider.registerFileResource("Header.ftl");
		_report_data_provider.registerFileResource("Footer.ftl");
		_report_data_provider.registerFileResource("report.css");
		_report_data_provider.registerFileResource("print.css");
		_report_data_provider.registerFileResource("export.gif");
		_report_data_provider.registerFileResource("help.gif");
		_report_data_provider.registerFileResource("goalfail.gif");
		_report_data_provider.registerFileResource("pass.gif");
		_report_data_provider.registerFileResource("fail.gif");
		_report_data_provider.registerFileResource("question.png");
		
		// TODO - change these to resource tags instead of hardcoding them.
		_report_data_provider.addString("footer.message", TextFactory.getText("Report.footer_message",
		  SystemProperties.getInstance().getWebsiteURL(), SystemProperties.getInstance().getSoftwareVersion().toString()));
		_report_data_provider.addLink("perfgoals-vid", getRootSection().getPermlink("perfgoals-vid")); // TODO - unhardcode
		_report_data_provider.addLink("userlevel-vid", getRootSection().getPermlink("userlevel-vid")); // TODO - unhardcode
		_report_data_provider.addLink("waitingusers-vid", getRootSection().getPermlink("waitingusers-vid")); // TODO - unhardcode
		_report_data_provider.addLink("usercap-vid", getRootSection().getPermlink("usercap-vid")); // TODO - unhardcode
		_report_data_provider.addLink("bandwidth-vid", getRootSection().getPermlink("bandwidth-vid")); // TODO - unhardcode
		_report_data_provider.addLink("report-logo", getRootSection().getLogoLink());
		// The root section's sections are initialized only after the shared entries above have
		// been added.
		_root_section.initializeSharedDataProvider(_report_data_provider);
	}
	
	private ReportResourceManager _resource_manager = new ReportResourceManager();
	private String _name;

    private ReportIndex _index;
    private ReportContext _context;
	private Dimension _chart_size;  // the default pixel size of charts.
	private String _logo_path;
	private String _chart_tag_start = null;
	
	private EntireReportDataProvider _report_data_provider;
}
