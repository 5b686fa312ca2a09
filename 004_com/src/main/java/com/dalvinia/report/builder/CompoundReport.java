/*
 * Models a report built from a tree of sections under one root section, and owns the resource
 * manager that maps resource names and IDs to their URLs. The constructor registers the report
 * with the report manager, creates the root section, and adds an index and a table-of-contents
 * section. It also links an entire-report data provider to the same resource manager. Subclasses
 * then add their own sections and may set a header and footer, which also records those templates
 * on the provider. File and logo links are resolved on demand: a file that is asked for but not
 * yet registered is registered then. initializeSharedDataProvider seeds the provider with file
 * resources, strings and links, then hands it down the section tree.
 */
package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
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
 * A report that is structured with multiple sections.
 */
public abstract class CompoundReport implements Report2 {

  /**
   * 
   * @param name is the name of the report.
   */
  protected CompoundReport(String name) {
    ReportManager.getInstance().register(this);
    _name = name;
    
    // The root section must exist before the addSection calls below, because they add to it.
    _root_section = new RootSection(this);

    _context = new ReportContext(this);
        
    _index = new ReportIndex();

    // Field initializers run before the constructor body, so _resource_manager is already set here
    // and the provider shares the report's own resource manager.
    _report_data_provider = new EntireReportDataProvider(this, _resource_manager);
    _report_data_provider.setParent(new NullDataProvider());
    
    // The index and table of contents are always the first two children of the root; sections that
    // subclasses add come after them.
    addSection(new IndexSection(this.getRootSection()));
    addSection(new TableOfContentsSection(this.getRootSection()));
    
    // May be null, in which case getLogoLink falls back to the bundled logo.png.
    _logo_path = SystemProperties.getInstance().getReportCustomLogoPath();
  }
  
  /**
   * Gets the default section of the report.
   * @return the default section of the report.
   */
  @Override
  public abstract ReportSection getDefaultSection();

  /**
   * Gets the report key name.
   * @return the report key name.
   */
  @Override
  public abstract String getReportKey();

  public RootSection getRootSection() {
    return _root_section;
  }

  /**
   * Adds a section to the report.
   * @param section the section to be added to the report.
   */
  protected void addSection(ReportSection section) {
    _root_section.addSection(section);
  }
  
  /**
   * The header must not be null, since its template name is read at once; a compound section
   * passes a null template name, because CompoundSection.getTemplateName returns null.
   */
  protected void setHeaderSection(ReportSection header) {
    _root_section.setHeader(header);
    
    _report_data_provider.setHeaderTemplate(header.getTemplateName());
  }

  protected void setFooterSection(ReportSection footer) {
    _root_section.setFooter(footer);
    
    _report_data_provider.setFooterTemplate(footer.getTemplateName());
  }

  /**
   * Return the report ID
   * @return the report ID
   */
  @Override
  public int getId() {
    return _id;
  }
  
  /**
   * Sets the report ID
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
    // Requires a resource registered under the name Summary; the lookup is by name, not by ID.
    return getResourceManager().getResourceByName("Summary").getFullUrl();
  }

  public String getUrl(ReportSection section) {
    // getResource tries the value as an ID first, then as a resource name.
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
   * Sets the visibility of the report's sections.
   * @param visible_sections indicates which sections of the report should be shown.
   * @return true if at least one section visibility was changed.
   */
  public boolean setSectionsVisible(ArrayList<Object> visible_sections) {
    // A null list leaves every section as it is and reports no change.
    if (visible_sections == null) {
      return false;
    }
    // The walk starts at the root, so the root's own ID must be in the list or the root itself is
    // hidden as well.
    return setSectionsVisible(getRootSection(), visible_sections);
  }
  
  public void saveState(PropertyMap properties) {
    _root_section.saveState(properties);
  }
  public void restoreState(PropertyMap properties) {
    _root_section.restoreState(properties);
  }
  
  /**
   * Sets the visibility of a section of the report and of its sub-sections.
   * @param section is the section which can be set to hidden or visible.
   * @param visible_sections indicates which sections of the report should be shown.
   * @return true if the visibility of the section or of any sub-section was changed.
   */
  private boolean setSectionsVisible(ReportSection section, ArrayList<Object> visible_sections) {
    // A section ends up shown exactly when its ID is in the list; contains uses equals, so entries
    // must be Strings equal to section IDs. Example: with the list holding only "summary", a
    // hidden "summary" section is shown and a shown "errors" section is hidden, so both set
    // changed to true.
    boolean changed = false;
    
    String section_id = section.getId();
    if (visible_sections.contains(section_id)) {
      // show the section
      if (!section.isShownInParent()) {
        section.setShowInParent(true);
        changed |= true;
      }
    } else {
      // hide the section
      if (section.isShownInParent()) {
        section.setShowInParent(false);
        changed |= true;
      }
    }
    
    if (!(section instanceof CompoundSection)) {
      
      return changed;
    }
  
    CompoundSection compound = (CompoundSection) section;
    // Children are always visited, even when their parent has just been hidden, so the whole
    // subtree matches the list afterwards.
    for (ReportSection sub_section : compound.getSectionList()) {
      boolean sub_changed = setSectionsVisible(sub_section, visible_sections);
      if (sub_changed) {
        changed |= sub_changed;
      }
    }
  
    return changed;
  }
  
  @Override
  public ReportIndex getIndex() {
    return _index;
  }

  /**
   * Resolution order: a resource registered under this ID or name; otherwise a file found on the
   * classpath, which is registered here; otherwise the name itself is returned unchanged as the
   * link.
   */
  public String getFileLink(String name) {
    ReportResource resource = getResourceManager().getResource(name);
    if (resource == null) {
      if (!FileResource.fileExists(name)) {
        Debug.log.out("ReportSection.getFileLink() - unkown file resource requested: " + name);
        
        // unknown file: give back the name itself as the link
        return name;
      }
      // The new resource is named after the base filename without its extension, so "report.css"
      // is registered under the name "report".
      resource = new FileResource(this, name);

      getResourceManager().registerResource(resource);

      Debug.log.out(
        "ReportSection.getFileLink() - unregistered file encountered : " +
          name + " (automatically registering, but the file should be added to the report file list)"
        );
    }

    String url =  resource.getUrl();
    return url;
  }
  
  /**
   * With a custom path the logo is registered under the name custom-logo and backed by that file;
   * without one, the bundled logo.png is used.
   */
  public String getLogoLink() {
    String name;
    if (_logo_path == null) {
      name = "logo.png";
    } else {
      name = "custom-logo";
    }
    ReportResource resource = getResourceManager().getResource(name);
    // Registration happens only on the first call; after that, the existing custom-logo resource
    // is reused, so a later setCustomLogo with another path does not change the file behind it.
    if (resource == null) {
      if (_logo_path == null) {
        resource = new FileResource(this, name);
      } else {
        resource = new FileResource(this, name, new File(_logo_path));
      }

      getResourceManager().registerResource(resource);
    }
    return resource.getUrl();
  }

  public void setCustomLogo(String path) {
    // Only a path that exists on disk is kept; null or a missing file resets the report to the
    // bundled logo.
    if ((path != null) && (new File(path).exists())) {
      _logo_path = path;
    } else {
      _logo_path = null;
    }
  }

  public String getFooterText() {
    // The same formatted text is stored as footer.message in initializeSharedDataProvider.
    String text = TextFactory.getText(
        "Report.footer_message",
        new Object[] {
            SystemProperties.getInstance().getWebsiteURL(), 
            SystemProperties.getInstance().getSoftwareVersion().toString()
        }
      );
    return text;
  }
  
  public ReportContext getMetricRenderingContext() {
    return _context;
  }

  /**
   * Gets the default chart size.
   */
  @Override
  public Dimension getDefaultChartSize() {
    return _chart_size;
  }

  public void setDefaultChartSize(Dimension chart_size) {
    _chart_size = chart_size;
    // Clearing the cached tag makes the next getChartTagStart rebuild it with the new size.
    _chart_tag_start = null;
  }
  
  public String getChartTagStart() {
    if (_chart_tag_start == null) {
      // Multiplying by 1.0 leaves the size unchanged; the casts only turn the double width and
      // height into ints.
      int view_width = (int) (1.0 * _chart_size.getWidth());
      int view_height = (int) (1.0 * _chart_size.getHeight());
      
      // With the default 730x400 size this yields an img tag with width 730 and height 400 that
      // ends just after src=", so the caller appends the image URL and then getChartTagEnd.
      _chart_tag_start = "<img width=\"" + view_width + "\" height=\"" + view_height + "\" class=\"chart-image\" style=\"display: block; margin: 0 auto;\" src=\"";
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
   * The top-level metric strings are seeded as empty values, and the final call passes the
   * provider down the section tree so that each section can add its own shared values.
   */
  public void initializeSharedDataProvider() {
    _report_data_provider.registerFileResource("screencast-link-left.png");
    _report_data_provider.registerFileResource("screencast-link-right.png");
    _report_data_provider.registerFileResource("macros.ftl");

    _report_data_provider.registerFileResource("Header.ftl");
    _report_data_provider.registerFileResource("Footer.ftl");
    _report_data_provider.registerFileResource("report.css");

    _report_data_provider.registerFileResource("modernized-Header.ftl");
    _report_data_provider.registerFileResource("modernized-Footer.ftl");
    _report_data_provider.registerFileResource("modernized-report.css");
    _report_data_provider.registerFileResource("modernized-macros.ftl");
    _report_data_provider.registerFileResource("chart-centering.css");
    _report_data_provider.registerFileResource("print.css");
    _report_data_provider.registerFileResource("export.gif");
    _report_data_provider.registerFileResource("help.gif");
    
    _report_data_provider.registerFileResource("goalfail.gif");
    _report_data_provider.registerFileResource("pass.gif");      
    _report_data_provider.registerFileResource("fail.gif");
    _report_data_provider.registerFileResource("question.png");     
    _report_data_provider.registerFileResource("chart-placeholder.png");     

    _report_data_provider.addString("footer.message",
        TextFactory.getText(
            "Report.footer_message",
            new Object[] {
                SystemProperties.getInstance().getWebsiteURL(),
                SystemProperties.getInstance().getSoftwareVersion().toString()
            }
          )
      );

    // report summary values that allows value interpolation
    _report_data_provider.addString("software-version", SystemProperties.getInstance().getSoftwareVersion().toString());
    _report_data_provider.addString("top-level-metrics.start-time", "");
    _report_data_provider.addString("top-level-metrics.duration", "");
    _report_data_provider.addString("top-level-metrics.completed-pages", "");
    _report_data_provider.addString("top-level-metrics.total-hits", "");
    _report_data_provider.addString("top-level-metrics.peak-hits-sec", "");
    _report_data_provider.addString("top-level-metrics.peak-transfer-speed", "");     
    _report_data_provider.addString("top-level-metrics.peak-cases-min", "");
    _report_data_provider.addString("top-level-metrics.total-pages-failed", "");
    
    // top level report visualizations
    _report_data_provider.addLink("perfgoals-vid", getRootSection().getPermlink("perfgoals-vid"));
    _report_data_provider.addLink("userlevel-vid", getRootSection().getPermlink("userlevel-vid"));
    _report_data_provider.addLink("waitingusers-vid", getRootSection().getPermlink("waitingusers-vid"));
    _report_data_provider.addLink("usercap-vid", getRootSection().getPermlink("usercap-vid"));
    _report_data_provider.addLink("bandwidth-vid", getRootSection().getPermlink("bandwidth-vid"));
    
    // report logo
    _report_data_provider.addLink("report-logo", getRootSection().getLogoLink());
     
    // This runs last, after the report-wide resources, strings and links are in place.
    _root_section.initializeSharedDataProvider(_report_data_provider);
  }
  
  // ================================================================================
  // data
  // ================================================================================
  private ReportResourceManager _resource_manager = new ReportResourceManager();
  
  private int _id;
  private String _name;
  private RootSection _root_section;
  private ReportGuiEventListener _gui_event_listener;
  private ReportIndex _index;
  private ReportContext _context;
  /**
   * Default chart size is 730 by 400 pixels.
   */
  private Dimension _chart_size = new Dimension((int)(730),(int)(400));
  private String _logo_path;
  /**
   * Null means the tag has not been built for the current chart size.
   */
  private String _chart_tag_start = null;
  private EntireReportDataProvider _report_data_provider;
}
