/*
 * Builds the report's table of contents, a navigation tree rendered by a JavaScript tree menu
 * whose script, stylesheet and images are registered as file resources when the section is
 * created. The tree nodes come from a single depth-first walk from the root section, which is
 * cached after the first call and given to the template both as a TocNode list and as a list of
 * JavaScript statements in the data provider. The section keeps itself out of navigation and out
 * of its parent, and its provider turns off header and footer rendering.
 */
package com.dalvinia.report.export;

import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableOfContentsSection extends ReportSection
{
    public TableOfContentsSection(ReportSection parent)
    {
        super(parent, ID);
        
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu.js" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu.css" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-close.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-empty.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-endline.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-endminus.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-endplus.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-item.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-minicon.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-open.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-passline.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-rectminus.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-rectplus.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-tieline.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-tieminus.gif" )) ;
        getReport().getResourceManager().registerResource( new FileResource( getReport(), "export/treemenu-tieplus.gif" )) ;
    }

    @Override
    protected String getTemplateName()
    {
        return "export/toc.html";
    }

    /**
     * Since addNodes skips non-navigable sections, this keeps the table of contents from listing
     * itself when the walk reaches it.
     */
    @Override
    public boolean isNavigable()
    {
    	return false;
    }

    @Override
    public boolean isShownInParent()
    {
    	return false;
    }

    /**
     * The default section is recorded here so that addNodes can mark it as selected, but only if
     * the node list has not already been built before this call.
     */
    @Override
    protected void registerData( HashMap report_data )
    {
        super.registerData( report_data );

        _selected_section = getReport().getDefaultSection();
        report_data.put( "nodes", getNodes() );
    }

    /**
     * Built only once, so sections added or changed after the first call do not appear.
     */
    private List<TocNode> getNodes()
    {
    	if ( _nodes == null )
    	{
    		_nodes = new ArrayList<TocNode>();
    		addNodes( getRootSection(), 0 );
    	}
    	
   		return _nodes;
    }

    /**
     * A non-navigable section is skipped together with its whole subtree, because the recursion
     * stops there. Depth becomes leading spaces in the title: a section at depth 2 titled
     * "Summary" gives the name "  Summary". Children are visited in getSectionList order, so the
     * list is in depth-first pre-order.
     */
    private void addNodes( ReportSection section, int depth )
    {
    	if ( !section.isNavigable() )
    		return;

    	StringBuffer title = new StringBuffer( section.getTitle() );
    	for ( int i=0; i<depth; i++ )
    		title.insert( 0, " " );

    	TocNode node = new TocNode( title.toString(), section.getId(), section.getDescription() );
    	if ( section.isExpandedByDefault() )
			node.setExpansion( TocNode.EXPANDED );
    	// Compared by identity, so only the same section object counts as selected.
    	if ( section == _selected_section )
    		node.setSelected( true );

    	_nodes.add( node );
    	depth++;

    	if ( section instanceof CompoundSection )
    	{
    		for ( ReportSection subsection : ((CompoundSection)section).getSectionList() )
    			addNodes( subsection, depth );
    	}
    }

    /**
     * Switches off the header and footer that the superclass switched on, and adds one JavaScript
     * statement per node under "TocNodeList".
     */
    @Override
    protected void initializeDataProvider( ReportSectionDataProvider provider )
    {
        super.initializeDataProvider( provider );
        provider.setHeaderFooterRenderingEnabled( false );

        List<String> node_lines = new ArrayList<String>();
        for ( TocNode node : getNodes() )
            node_lines.add( node.toJavascriptString() );
        provider.addStringList( "TocNodeList", node_lines );
    }

    private ArrayList<TocNode> _nodes;
    private ReportSection _selected_section;
    private final static String ID = "toc";
}
