/*
 * Builds the table-of-contents page of an exported report. It registers the tree menu's script,
 * stylesheet and images, then walks the section tree from the root into a flat list of TocNode
 * entries. That list goes to the template as "nodes" and to the data provider as JavaScript calls
 * under "TocNodeList". The list is built once and cached, and the selected node is fixed at that
 * moment, so registerData sets the default section before it first builds the list.
 */
package com.dalvinia.report.export;

import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TableOfContentsSection extends ReportSection
{

  /**
   * Flat, pre-order list of entries. It is null until the first getNodes call, then reused by both
   * registerData and initializeDataProvider.
   */
  private ArrayList<TocNode> _nodes;
  /**
   * Section whose node is marked selected; it is read only while the list is being built.
   */
  private ReportSection _selected_section;

  public TableOfContentsSection(ReportSection parent)
  {
    super(parent, ID);
    // Registers each script, stylesheet and image the tree menu uses with the report's resource
    // manager.
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu.js"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu.css"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-close.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-empty.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-endline.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-endminus.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-endplus.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-item.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-minicon.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-open.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-passline.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-rectminus.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-rectplus.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-tieline.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-tieminus.gif"));
    getReport().getResourceManager().registerResource(new FileResource(getReport(), "export/treemenu-tieplus.gif"));
  }

  protected String getTemplateName()
  {
    return "export/toc.html";
  }

  public boolean isNavigable()
  {
    return false;
  }

  public boolean isShownInParent()
  {
    return false;
  }

  protected void registerData(HashMap report_data)
  {
    super.registerData(report_data);
    // This must precede getNodes: if initializeDataProvider built the list first, this field would
    // still be null and no node would be marked selected.
    _selected_section = getReport().getDefaultSection();
    report_data.put("nodes", getNodes());
  }

  private List<TocNode> getNodes()
  {
    if (_nodes == null)
    {
      _nodes = new ArrayList<TocNode>();
      addNodes(getRootSection(), 0);
    }
    return _nodes;
  }

  private void addNodes(ReportSection section, int depth)
  {
    // A non-navigable section is left out together with its whole subtree, since recursion stops
    // here; this also keeps the contents page itself out of the list.
    if (!section.isNavigable())
      return;
    StringBuffer title = new StringBuffer(section.getTitle());
    // Depth becomes leading spaces, so a section two levels below the root gets two spaces before
    // its title.
    for (int i = 0; i < depth; i++)
      title.insert(0, " "); // indent by nesting level

    TocNode node = new TocNode(title.toString(), section.getId(), section.getDescription());
    if (section.isExpandedByDefault())
      node.setExpansion(TocNode.EXPANDED);
    if (section == _selected_section)
      node.setSelected(true);
    _nodes.add(node);

    // Children are visited right after their parent at depth plus one, which gives a pre-order
    // list that follows the tree.
    depth++;
    if (section instanceof CompoundSection)
      for (Iterator iter = ((CompoundSection) section).getSectionList().iterator(); iter.hasNext();)
        addNodes((ReportSection) iter.next(), depth);
  }

  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);
    provider.setHeaderFooterRenderingEnabled(false);
    List<String> node_lines = new ArrayList<String>();
    for (Iterator iter = getNodes().iterator(); iter.hasNext();)
    {
      TocNode node = (TocNode) iter.next();
      node_lines.add(node.toJavascriptString());
    }

    provider.addStringList("TocNodeList", node_lines);
  }

  private static final String ID = "toc";
}
