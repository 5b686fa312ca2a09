/*
 * Groups child sections under one section and keeps them in insertion order. Children are found by
 * depth-first search and rendered after the section's own content. Every state save, state restore
 * and shared-provider call reaches the section itself first and then each child. With no template
 * of its own by default, a compound section renders its own content only when hasContent() reports
 * some.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.util.PropertyMap;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public abstract class CompoundSection extends ReportSection
{
  public CompoundSection(ReportSection parent, String id)
  {
    super(parent, id);
  }
  
  public void addSection(ReportSection section)
  {
    _sections.add(section);
  }

  protected String getTemplateName()
  {
    return null;
  }

  public List<ReportSection> getSectionList()
  {
    return _sections;
  }

  /**
   * Matches this section's own id first, then searches the children in order and descends into
   * compound children. The first match wins, and null means no section in this subtree has the id.
   */
  public ReportSection getSection(String id)
  {
    if ( id.equals(_id) ) {
      return this;
    }

    for ( ReportSection section : _sections ) {
      if ( section.getId().equals(id) ) {
        return section;
      }
      else if ( section instanceof CompoundSection ) {
        CompoundSection compound_section =
          (CompoundSection) section;
        ReportSection found_section =
          compound_section.getSection(id);
        if ( found_section != null ) {
          return found_section;
        }
      }
    }
    return null;
  }

  /**
   * Unlike getSection, this section's own name is not tested, only the names of its descendants.
   */
  public ReportSection getSectionByName(String name)
  {
    for ( ReportSection section : _sections ) {
      if ( section.getName().equals(name) ) {
        return section;
      }
      else if ( section instanceof CompoundSection ) {
        CompoundSection compound_section =
          (CompoundSection) section;
        ReportSection found_section =
          compound_section.getSectionByName(name);
        if ( found_section != null ) {
          return found_section;
        }
      }
    }
    return null;
  }
  
  /**
   * Header and footer are drawn only around the outermost call. Children always get false, so a
   * nested compound section does not repeat them. Children hidden in their parent are skipped, and
   * each child is passed a null provider.
   */
  public void render(
    ReportSectionDataProvider p,
    Writer out,
    Paginator paginator,
    boolean add_header_footer
  ) throws IOException, TemplateException
  {
    if ( add_header_footer ) {
      getRootSection().getHeader().render(null, out, paginator, false);
    }
    if ( hasContent() ) {
      super.render(p, out, paginator, false);
    }
    for ( ReportSection section : _sections ) {
      if ( section.isShownInParent() ) {
        section.render(null, out, paginator, false);
      }
    }
    if ( add_header_footer ) {
      getRootSection().getFooter().render(null, out, paginator, false);
    }
  }

  public void saveState(PropertyMap properties)
  {
    super.saveState(properties);
    
    for ( ReportSection section : _sections ) {
      section.saveState(properties);
    }
  }

  public void restoreState(PropertyMap properties)
  {
    super.restoreState(properties);
    
    for ( ReportSection section : _sections ) {
      section.restoreState(properties);
    }
  }

  public void initializeSharedDataProvider(ReportDataProvider provider)
  {
    super.initializeSharedDataProvider( provider );
    
    for ( ReportSection section : _sections ) {
      section.initializeSharedDataProvider( provider );
    }
  }
  
  /**
   * Marks the provider as compound and lists the ids of the visible children in list order.
   */
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider( provider );
    provider.setCompound( true );
    
    for ( ReportSection section : _sections ) {
      if ( section.isShownInParent() ) {
        provider.addSubSection( section.getId() );
      }
    }
  }
  
  private ArrayList<ReportSection> _sections =
    new ArrayList<ReportSection>();
}
