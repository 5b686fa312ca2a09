/*
 * Defines the base for one node in a tree of report sections, which renders itself through a
 * FreeMarker template and resolves links to resources registered with the report. Each section
 * reaches the report, and that report's resource manager, by walking its parent chain up to the
 * root. Rendering takes a data provider, the default one being built once and cached, and
 * optionally wraps the template output in the root's header and footer. Subclasses supply the
 * template name and can add template data or provider entries through two hook methods. The
 * show-in-parent flag can be saved to and restored from a property map under a key built from the
 * report key and section id.
 */
package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.util.PropertyMap;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.NoSuchElementException;

public abstract class ReportSection
{
    /**
     * Registers the section itself as a content resource and keeps the id the manager hands back,
     * which may differ from the name; with no report, the plain name serves as the id.
     */
    public ReportSection( ReportSection parent, String name )
    {
        _parent = parent;
        _name = name;

        Report2 report = getReport();
        if ( report != null )
            _id = report.getResourceManager().registerResource( new ReportContentResource( report, this, name ) );
        else
            _id = name;
    }

    /**
     * Only names whose assigned id differs from the name are recorded, so getResourceId falls back
     * to the name for every other resource.
     */
    protected String registerResource( ReportResource resource )
    {
        String id = getResourceManager().registerResource( resource );
        if ( id.equals( resource.getName() ) )
            return id;

        _name_to_id_map.put( resource.getName(), id );
        return id;
    }

    /**
     * Accepts either a resource id or a resource name: the id lookup is tried first and the name
     * lookup only when it finds nothing.
     */
    public ReportResource getResource( String name_id )
    {
        ReportResource resource = getResourceManager().getResource( name_id );
        if ( resource == null )
            resource = getResourceManager().getResourceByName( name_id );
        
        return resource;
    }

    public boolean hasResource( String id )
    {
        if ( getResource( id ) == null )
            return false;
        
        return true;
    }

    /**
     * Translates a name registered through registerResource into its assigned id, returning the
     * name unchanged when no differing id was recorded.
     */
    public String getResourceId( String name )
    {
        String id = _name_to_id_map.get( name );
        if ( id != null )
            return id;

        return name;
    }

    public ReportSection getParent()
    {
        return _parent;
    }

    /**
     * Each call delegates to the parent, so the chain must reach a section that answers this
     * itself; a section whose parent is null throws NullPointerException here.
     */
    public RootSection getRootSection()
    {
        return getParent().getRootSection();
    }

    protected CompoundReport getReport()
    {
        return getRootSection().getReport();
    }

    private ReportResourceManager getResourceManager()
    {
        return getRootSection().getReport().getResourceManager();
    }

    public String getTitle()
    {
        return null;
    }

    public String getHeading()
    {
        return getTitle();
    }

    public String getName()
    {
        return _name;
    }

    public String getId()
    {
        return _id;
    }

    public String getDescription()
    {
        return null;
    }

    protected abstract String getTemplateName();

    /**
     * A section has content exactly when it names a template; a null template name means render
     * has nothing to process.
     */
    public boolean hasContent()
    {
        if ( getTemplateName() == null )
            return false;

        return true;
    }

    public boolean isNavigable()
    {
        return _navigable;
    }

    public void setNavigable( boolean navigable )
    {
        _navigable = navigable;
    }

    public boolean isShownInParent()
    {
        return _show_in_parent;
    }

    public void setShowInParent( boolean visible )
    {
        _show_in_parent = visible;
    }

    public boolean isExpandedByDefault()
    {
        return false;
    }

    public void saveState( PropertyMap properties )
    {
        properties.setBoolean( getFullPropertyName( PROP_SHOW_IN_PARENT ), isShownInParent() );
    }

    /**
     * The prefix "reportKey.id." is built on first use and cached, so a later change to the id is
     * not reflected; for example, report key "r1" and id "toc" give "r1.toc.show" for
     * PROP_SHOW_IN_PARENT.
     */
    protected String getFullPropertyName( String local_prop_name )
    {
        if ( _base_property_name == null )
            _base_property_name = new StringBuilder( String.valueOf( getReport().getReportKey() ) ).append( "." ).append( getId() ).append( "." ).toString();

        return new StringBuilder( String.valueOf( _base_property_name ) ).append( local_prop_name ).toString();
    }

    /**
     * A missing property leaves the current flag untouched instead of resetting it to a default.
     */
    public void restoreState( PropertyMap properties )
    {
        boolean visible;

        try
        {
            visible = properties.getBoolean( getFullPropertyName( PROP_SHOW_IN_PARENT ) );
        }
        catch ( NoSuchElementException e )
        {
            return;
        }

        setShowInParent( visible );
    }

    public String getText( String name )
    {
        return TextFactory.getText( name );
    }

    /**
     * Makes text non-breaking in HTML, for example "Total time" becomes "Total&nbsp;time".
     */
    public String getNBText( String name )
    {
        return TextFactory.getText( name ).replace( " ", "&nbsp;" );
    }

    public String getFileLink( String name )
    {
        return getReport().getFileLink( getResourceId( name ) );
    }

    public String getLogoLink()
    {
        return getReport().getLogoLink();
    }
    
    public String getFooterText() {
        return getReport().getFooterText();
    }
    
    public String getPermlink( String name )
    {
        return SystemProperties.getInstance().getPermlink( name );
    }

    /**
     * Builds the tag by appending the resource URL and a closing "\"/>" to the report's chart tag
     * start; an unknown name is logged and returned as it stands, so the output still contains
     * something visible.
     */
    public String getChartTag( String name )
    {
        ReportResource resource = getResourceManager().getResource( getResourceId( name ) );
        if ( resource != null )
            return new StringBuilder( String.valueOf( getReport().getChartTagStart() ) ).append( resource.getUrl() ).append( "\"/>" ).toString();

        Debug.log.out( new StringBuilder( "ReportSection.getChartLink() - unknown chart link requested: " ).append( name ).toString() );
        return name;
    }

    public String getExportLink( String name )
    {
        ReportResource resource = getResourceManager().getResource( getResourceId( name ) );
        if ( resource != null )
            return resource.getUrl();

        Debug.log.out( new StringBuilder( "ReportSection.getExportLink() - unknown export link requested: " ).append( name ).toString() );
        return name;
    }

    public String getHelpLink( String name )
    {
        return new StringBuilder( String.valueOf( SystemProperties.getInstance().getOnlineManualLinkPrefix() ) ).append( name ).toString();
    }

    public String getSectionLink( Object key )
    {
    	return ReportSectionLinkRenderer.INSTANCE.render( new ReportSectionLinkMetric( key ), new ReportContext( getReport() ) );    	
    }

    public String getSectionLinkText()
    {
    	return getTitle();
    }

    /**
     * A null provider falls back to the cached default from getDataProvider. The header and footer
     * are drawn only when the caller asks for them and the provider allows it, and they are
     * rendered with add_header_footer false so they do not wrap themselves again. Subclass data is
     * added through registerData after the standard keys, so it can replace "dp", "section" or
     * "paginator".
     */
    public void render( ReportSectionDataProvider provider, Writer writer, Paginator paginator, boolean add_header_footer ) throws IOException, TemplateException
    {
        if ( provider == null )
            provider = getDataProvider();

        if ( add_header_footer && provider.isHeaderFooterRenderingEnabled() )
            getRootSection().getHeader().render( null, writer, paginator, false );

        Template template = ReportManager.getInstance().getReportTemplate( getTemplateName() );
        HashMap report_data = new HashMap();

        report_data.put( "dp", provider );
        report_data.put( "section", this );
        report_data.put( "paginator", paginator );
        registerData( report_data );

        template.process( report_data, writer );

        if ( add_header_footer && provider.isHeaderFooterRenderingEnabled() )
            getRootSection().getFooter().render( null, writer, paginator, false );
    }

    protected void registerData( HashMap report_data )
    {
    }

    public void initializeSharedDataProvider( ReportDataProvider shared_provider )
    {
    }

    /**
     * Created once per section with the report's provider as parent, so lookups the section
     * provider cannot answer can go to the report level; later calls return the same instance.
     */
    public ReportSectionDataProvider getDataProvider()
    {
        if ( _provider == null )
        {
            ReportSectionDataProvider provider = new ReportSectionDataProvider();
            provider.setParent( getReport().getReportDataProvider() );
            initializeDataProvider( provider );
            _provider = provider;
        }

        return _provider;
    }

    /**
     * Title, heading and description are added only when non-null, so templates see no entry
     * instead of a null value. Header and footer rendering is switched on here, and an override
     * can switch it off after calling super.
     */
    protected void initializeDataProvider( ReportSectionDataProvider provider )
    {
        provider.setTemplateName( getTemplateName() );
        if ( getTitle() != null )
            provider.addString( "title", getTitle() );
        if ( getHeading() != null )
            provider.addString( "heading", getHeading() );
        if ( getDescription() != null )
            provider.addString( "description", getDescription() );
        provider.setHeaderFooterRenderingEnabled( true );
    }

    private String _base_property_name = null;
    private boolean _navigable = true;
    private boolean _show_in_parent = true;
    protected ReportSection _parent = null;
    private String _name;
    protected String _id;
    /**
     * Holds only registered names whose manager-assigned id differs from the name.
     */
    private HashMap<String, String> _name_to_id_map = new HashMap<String, String>();
    private ReportSectionDataProvider _provider = null;
    public static final String PROP_SHOW_IN_PARENT = "show";
}
