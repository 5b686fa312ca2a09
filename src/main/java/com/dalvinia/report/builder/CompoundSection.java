package com.dalvinia.report.builder;

import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.util.PropertyMap;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstract {@link ReportSection} containing further sections of a report
 */
public abstract class CompoundSection extends ReportSection {
  /**
   * An object representing a section of the report that contains nested sections.
   * @param parent is the parent section of this section.
   * @param id is the ID of the section.
   */
  public CompoundSection(ReportSection parent, String id) {
    super(parent, id);
  }

  /**
   * Adds a section to this section.
   * @param section the section to be added.
   */
  public void addSection(ReportSection section)  {
    _sections.add(section);
  }

  @Override
  protected String getTemplateName() {
    return null;
  }
  
  public List<ReportSection> getSectionList() {
    return _sections;
  }
  
  /**
   * Gets the sub-section by searching for the section ID.
   * @param id is the ID of the section to find.
   * @return the found section or null if not found.
   */
  public ReportSection getSection(String id) {
    if (id.equals(_id)) {
      return this;
    }
    
    for (ReportSection section : _sections) {
      if (section.getId().equals(id)) {
        return section;
      }
      
      if (section instanceof CompoundSection) {
        CompoundSection compound_section = (CompoundSection) section;
        
        ReportSection found_section = compound_section.getSection(id);
        if (found_section != null) {
          return found_section;
        }
      }
    }
    
    return null;
  }
  
  public ReportSection getSectionByName(String name) {
    for (ReportSection section : _sections) {
      if (section.getName().equals(name)) {
        return section;
      }
      
      if (section instanceof CompoundSection) {
        CompoundSection compound_section = (CompoundSection) section;
        
        ReportSection found_section = compound_section.getSectionByName(name);
        if (found_section != null) {
          return found_section;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Renders the sub-sections to the writer used to produce the report file.
   * @param include_header_footer indicates whether to render the header and footer sections.
   * @param writer is the Writer used to create the compiled report file.
   */
  @Override
  public void render(ReportSectionDataProvider provider, Writer writer, Paginator paginator, boolean include_header_footer)
      throws IOException, TemplateException {

    if (include_header_footer) {
      getRootSection().getHeader().render(null, writer, paginator, false);
    }
    
    // render summary content
    if (hasContent()) {
      super.render(provider, writer, paginator, false);
    }
    
    // render child sections
    for (ReportSection section : _sections) {
      if (section.isShownInParent()) {
        section.render(null, writer, paginator, false);
      }
    }
    
    if (include_header_footer) {
      getRootSection().getFooter().render(null, writer, paginator, false);
    }
  }
  
  @Override
  public void saveState(PropertyMap properties) {
    super.saveState(properties);
    for (ReportSection section : _sections) {
      section.saveState(properties);
    }
  }
  
  @Override
  public void restoreState(PropertyMap properties) {
    super.restoreState(properties);
    for (ReportSection section : _sections) {
      section.restoreState(properties);
    }
  }

  /**
   * Initializes the compound section and its sections with values that are shared across all sections.
   * @param provider
   */
  @Override
  public void initializeSharedDataProvider(ReportDataProvider provider) {
    super.initializeSharedDataProvider(provider);
    
    for (ReportSection section : _sections) {
      section.initializeSharedDataProvider(provider);
    }
  }

  /**
   * Initializes the section provider, marking it as compound and listing the shown sub-sections.
   * @param provider 
   */
  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider)  {    
    super.initializeDataProvider(provider);
    provider.setCompound(true);
    for (ReportSection section : _sections) {
      if (section.isShownInParent()) {
        provider.addSubSection(section.getId());
      }
    }
  }

  private ArrayList<ReportSection> _sections = new ArrayList<>();
}
