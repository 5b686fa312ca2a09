/*
 * Builds a report as a tree of sections under one RootSection, and ties that tree to the
 * resources, index, rendering context and template data provider that the rendered pages share.
 * The constructor registers the report with ReportManager and creates those shared objects. It
 * also adds the index and table-of-contents sections before any subclass constructor body runs,
 * and subclasses then add their own sections and set header and footer. Visibility, saved state
 * and shared template data are pushed through the section tree recursively. File and logo
 * resources are registered lazily, the first time a lookup misses.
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

public abstract class CompoundReport implements Report2
{
  protected CompoundReport(String name)
  {
    ReportManager.getInstance().register(this);
    _name = name;
    _root_section = new RootSection(this);
    _context = new ReportContext(this);
    _index = new ReportIndex();

    // _resource_manager is set by its field initializer, which runs before this constructor body,
    // so the provider receives a live manager rather than null.
    _report_data_provider = new EntireReportDataProvider( this, _resource_manager );

    _report_data_provider.setParent( new NullDataProvider() );
    
    // Index and table of contents are added here, before any subclass constructor adds its own
    // sections.
    ReportSection index_section = new IndexSection( this._root_section );
    addSection( index_section );
    
    TableOfContentsSection tocSection = new TableOfContentsSection( this.getRootSection() );
    addSection( tocSection );
    
    // May be null; getLogoLink uses it to choose between the bundled logo and a custom one.
    _logo_path = SystemProperties.getInstance().getReportCustomLogoPath();
  }

  public abstract ReportSection getDefaultSection();

  public abstract String getReportKey();

  public RootSection getRootSection()
  {
    return _root_section;
  }

  protected void addSection(ReportSection section)
  {
    _root_section.addSection(section);
  }

  /**
   * The header is dereferenced for its template name, so null is not accepted; the footer setter
   * below pairs section and template the same way.
   */
  protected void setHeaderSection(ReportSection header)
  {
    _root_section.setHeader(header);
    _report_data_provider.setHeaderTemplate( header.getTemplateName() );
  }
  
  protected void setFooterSection(ReportSection footer)
  {
    _root_section.setFooter(footer);
    _report_data_provider.setFooterTemplate( footer.getTemplateName() );
  }
  
  public int getId() {
    return _id;
  }

  public void setId(int id) {
    _id = id;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Requires a resource registered under the name "Summary", since the lookup result is
   * dereferenced without a check.
   */
  public String getURL()
  {
    return
      getResourceManager()
      .getResourceByName("Summary")
      .getFullUrl();
  }

  /**
   * Resources are keyed by section id, so the section must already be registered with the resource
   * manager when its URL is asked for.
   */
  public String getUrl(ReportSection section)
  { 
    return getResourceManager()
      .getResource(section.getId())
      .getUrl();
  }

  public String getFullUrl(ReportSection section)
  { 
    return getResourceManager()
      .getResource(section.getId())
      .getFullUrl();
  }

  public ReportGuiEventListener getGuiEventListener()
  {
    return _gui_event_listener;
  }

  public void setGuiEventListener(ReportGuiEventListener listener)
  {
    _gui_event_listener = listener;
  }

  public ReportResourceManager getResourceManager()
  {
    return _resource_manager;
  }
  
  /**
   * Returns false for a null list without touching any section; otherwise returns true only if at
   * least one section's flag changed.
   */
  public boolean setSectionsVisible(ArrayList<Object> visible_sections)
  {
    if ( visible_sections == null ) {
      return false;
    }

    return setSectionsVisible( getRootSection(), visible_sections);
  }

  public void saveState(PropertyMap properties)
  {
    _root_section.saveState(properties);
  }
  
  public void restoreState(PropertyMap properties)
  {
    _root_section.restoreState(properties);
  }
  
  /**
   * Walks the whole tree depth-first from the given section, and the root's own id is tested too.
   * A section is shown exactly when its id is in the list, so the list must name every section to
   * keep. For example, with the list ["summary"], a hidden "summary" section is shown,
   * setShowInParent(false) is called on every other shown section, and the result is true.
   */
  private boolean setSectionsVisible(
    ReportSection section, ArrayList<Object> visible_sections)
  {
    boolean changed = false;
    String section_id = section.getId();
    if ( visible_sections.contains(section_id) ) {
      if ( ! section.isShownInParent() ) {
        section.setShowInParent(true);
        changed = true;
      }
    }
    else {
      if ( section.isShownInParent() ) {
        section.setShowInParent(false);
        changed = true;
      }
    }

    // Children are visited even when their parent is hidden, so their flags follow the list on
    // their own.
    if ( section instanceof CompoundSection ) {
      CompoundSection compound_section = (CompoundSection) section;
      for ( ReportSection sub_section : compound_section.getSectionList() ) {
        boolean sub_changed = setSectionsVisible(
          sub_section, visible_sections);
        if ( sub_changed ) {
          changed = true;
        }
      }
    }

    return changed;
  }

  public ReportIndex getIndex()
  {
    return _index;
  }

  /**
   * Looks the name up among registered resources. If it is absent but a file with that name exists
   * in the configuration location, a FileResource is registered on the fly and its URL returned. A
   * name with neither a resource nor a file is logged and returned unchanged, so the page gets the
   * raw name as its link.
   */
  public String getFileLink(String name)
  {
    ReportResource resource =
      getResourceManager().getResource(name);
    if ( resource == null ) {
      if ( ! FileResource.fileExists(name) ) {
        Debug.log.out(
          "ReportSection.getFileLink() - " +
          "unkown file resource requested: " + name);
        return name;
      }

      resource = new FileResource(this, name);
      getResourceManager().registerResource(resource);
      Debug.log.out(
        "ReportSection.getFileLink() - unregistered file encountered : " + name
        + " (automatically registering, but the file should be added to the report file list)" );
    }

    return resource.getUrl();
  }

  /**
   * Uses the bundled "logo.png" when no custom path is set, otherwise a resource named
   * "custom-logo" that reads the file at _logo_path. The resource is created and registered only
   * when the lookup misses.
   */
  public String getLogoLink()
  {
    String name;
    if ( _logo_path == null ) {
      name = "logo.png";
    }
    else {
      name = "custom-logo";
    }
    
    ReportResource resource =
      getResourceManager().getResource(name);
    if ( resource == null ) {
      if ( _logo_path == null ) {
        resource = new FileResource(this, name);
      }
      else {
        resource = new FileResource(this, name, new File(_logo_path));
      }
      getResourceManager().registerResource(resource);
    }
    
    return resource.getUrl();
  }

  public void setCustomLogo(String path)
  {
    // A null path, or one that does not exist on disk, falls back to the bundled logo rather than
    // keeping a broken path.
    if ( (path == null) || ! (new File(path)).exists() ) {
      _logo_path = null;
    }
    else {
      _logo_path = path;
    }
  }
  
  /**
   * Fills the localized footer message with the website URL and software version;
   * initializeSharedDataProvider builds the same text for the templates.
   */
  public String getFooterText()
  {
    return TextFactory.getText(
      "Report.footer_message",
      new Object[] {
        SystemProperties.getInstance().getWebsiteURL(),
        SystemProperties.getInstance().getSoftwareVersion().toString()} );
  }
  
  public ReportContext getMetricRenderingContext()
  {
    return _context;
  }

  public Dimension getDefaultChartSize()
  {
    return _chart_size;
  }

  public void setDefaultChartSize(Dimension chart_size)
  {
    _chart_size = chart_size;
    // Clearing the cached tag makes the next getChartTagStart rebuild it with the new size.
    _chart_tag_start = null;
  }

  /**
   * _chart_size must be set before the first call, or reading its width throws a
   * NullPointerException. For a 600x400 size the tag begins '<img width="600" height="400"' and
   * ends with 'src="', so callers append the image URL and then getChartTagEnd().
   */
  public String getChartTagStart() {
    // The tag is cached on first call, until setDefaultChartSize clears it.
    if ( _chart_tag_start == null ) {
      final int displayWidth  = (int) _chart_size.getWidth();
      final int displayHeight = (int) _chart_size.getHeight();
      _chart_tag_start = "<img width=\"" 
          + displayWidth + "\" height=\"" + displayHeight + "\" " 
          + "class=\"chart-image\" style=\"display: block; margin: 0 auto;\" src=\"";
    }
    return _chart_tag_start;
  }

  /**
   * Closes the src attribute and the img element opened by getChartTagStart.
   */
  public String getChartTagEnd() {
    return "\"/>";
  }
  
  public EntireReportDataProvider getReportDataProvider() {
    return _report_data_provider;
  }
  
  /**
   * Fills the provider that all pages share. It adds static files first, then text strings, empty
   * top-level metric strings, video permalinks and the logo link. Last, the root section's
   * recursive call adds each section's own shared data. Call it after the section tree is built,
   * because that last step only reaches sections already added.
   */
  public void initializeSharedDataProvider()
  {
    _report_data_provider.registerFileResource("screencast-link-left.png");
    _report_data_provider.registerFileResource("screencast-link-right.png");
    _report_data_provider.registerFileResource("macros.ftl");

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
    
    _report_data_provider.addString(
      "footer.message",
      TextFactory.getText(
        "Report.footer_message",
        new Object[] {
          SystemProperties.getInstance().getWebsiteURL(),
          SystemProperties.getInstance().getSoftwareVersion().toString()} ) );
    _report_data_provider.addString(
      "software-version",
      SystemProperties.getInstance().getSoftwareVersion().toString() );
    
    // The top-level metric strings start out empty here.
    _report_data_provider.addString("top-level-metrics.start-time", "");
    _report_data_provider.addString("top-level-metrics.duration", "");
    _report_data_provider.addString("top-level-metrics.completed-pages", "");
    _report_data_provider.addString("top-level-metrics.total-hits", "");
    _report_data_provider.addString("top-level-metrics.peak-hits-sec", "");
    _report_data_provider.addString("top-level-metrics.peak-transfer-speed", "");
    _report_data_provider.addString("top-level-metrics.peak-cases-min", "");
    _report_data_provider.addString("top-level-metrics.total-pages-failed", "");
    
    // Each video link is the root section's permlink for the same id.
    _report_data_provider.addLink(
      "perfgoals-vid", getRootSection().getPermlink("perfgoals-vid"));
    _report_data_provider.addLink(
      "userlevel-vid", getRootSection().getPermlink("userlevel-vid"));
    _report_data_provider.addLink(
      "waitingusers-vid", getRootSection().getPermlink("waitingusers-vid"));
    _report_data_provider.addLink(
      "usercap-vid", getRootSection().getPermlink("usercap-vid"));
    _report_data_provider.addLink(
      "bandwidth-vid", getRootSection().getPermlink("bandwidth-vid"));
    
    _report_data_provider.addLink( "report-logo", getRootSection().getLogoLink() );
    
    _root_section.initializeSharedDataProvider(_report_data_provider);
  }
  
  private RootSection _root_section;
  /**
   * Created at declaration, so it exists before the constructor body uses it.
   */
  private ReportResourceManager _resource_manager = new ReportResourceManager();
  private int _id;
  private String _name;
  private ReportGuiEventListener _gui_event_listener;
  private ReportIndex _index;
  private ReportContext _context;
  /**
   * Null until setDefaultChartSize is called; getChartTagStart reads it.
   */
  private Dimension _chart_size;
  private String _logo_path;
  /**
   * Cached start of the chart img tag; null means it must be rebuilt from _chart_size.
   */
  private String _chart_tag_start = null;
  
  private EntireReportDataProvider _report_data_provider;
}
