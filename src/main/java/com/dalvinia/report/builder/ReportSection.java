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

/**
 * The ReportSection abstract class is a base class for contributed chunks of content to the a report
 * that can render themselves.  Report sections are always of a given type.  They render to HTML, albeit
 * it may not be the fully rendered content, because templates may form 'wrappers' around a given section.
 *
 */
public abstract class ReportSection
{
   /**
    * Construct a ReportSection with the given name
    */
   public ReportSection(ReportSection parent, String name)
   {
      // Parent and name must be set before getReport(), which walks the parent chain. In a
      // RootSection the report field is still unset during this constructor, so the id falls back
      // to the name.
      _parent = parent;
      _name = name;
      Report2 report = getReport();
      if (report != null)
         _id = report.getResourceManager().registerResource(new ReportContentResource(report, this, name));
      else
         _id = name;
   }

   /**
    * Register a resource into the report that this section will render.  If the Id returned by the
    * manager differs from the resource's Name, the Name is remembered so that it can be mapped
    * to the proper Id later.
    */
   protected String registerResource(ReportResource resource)
   {
      // The local map only records names whose id differs, for example after a numeric suffix or
      // an extension was added.
      String id = getResourceManager().registerResource(resource);
     
      if (id.equals(resource.getName()))
         return id;
      _name_to_id_map.put(resource.getName(), id);
      return id;
   }

   /**
    * Return the resource with the given Id or Name.
    * If the id is a direct resource match, then use that, otherwise, try to map the name to a resource.
    */
   public ReportResource getResource(String name_id)
   {
      ReportResource resource = getResourceManager().getResource(name_id);
      if (resource == null)
         resource = getResourceManager().getResourceByName(name_id);
      
      return resource;
   }

   public boolean hasResource(String id)
   {
      return getResource(id) == null ? false: true;
   }

   /** Based on the provided resoruce Name, return the associated Id for it */   
   public String getResourceId(String name)
   {
      // Names not registered through this section come back unchanged.
      String id = _name_to_id_map.get(name);
      if (id != null)
         return id;
      return name;
   }

   /**
    * Get the parent section for this section
    */
   public ReportSection getParent()
   {
      return _parent;
   }

   /**
    * Get the top level section of this section's location within a report by walking up the
    * chain of parents.
    */
   public RootSection getRootSection()
   {
      // Every non-root section needs a parent chain ending at a RootSection; a null parent here
      // throws.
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
   
   /**
    * Get the title of this particular Report section.
    */
   public String getTitle() { return null; }

   public String getHeading() { return getTitle(); }

   public String getName() { return _name; }
   
   public String getId() { return _id; }

   /**
    * This method is not required by classes implementing report sections.
    */
   public String getDescription() { return null; }
   
   /**
    * Get the template used in rendering this Section.
    */
   protected abstract String getTemplateName();
   
   /**
    * A section has content only when it names a template.
    */
   public boolean hasContent() 
   {
	   if(getTemplateName() == null)
		   return false;
	   else
		   return true;
   } 

   public boolean isNavigable()
   {
      return _navigable;
   }

   public void setNavigable(boolean navigable)
   {
      _navigable = navigable;
   }


   /**
    * Tell if this section should be part of the parent's detail.
    * By default, the section shows up in it's parent's content. 
    * 
    * The Section's visibility can be set by calling setShowInParent()
    */
   public boolean isShownInParent()
   {
      return _show_in_parent;
   }
   
   /**
    * Allow this section to be shown in the context of its parent.
    */
   public void setShowInParent(boolean visible)
   {
      _show_in_parent = visible;
   }

   /**
    * Tell whether this section should be initially expanded in the TOC.
    * Default is to be collapsed initially.
    */
   public boolean isExpandedByDefault()
   {
      return false;
   }


   // Properties control
   
   public static final String PROP_SHOW_IN_PARENT = "show";


   /**
    * Save any configuration bits that need to be preserved.
    * 
    * By default, this writes PROP_SHOW_IN_PARENT.
    * 
    * This method is symmetric 1:1 with the behavior of restoreState
    */
   public void saveState(PropertyMap properties)
   {
      properties.setBoolean(getFullPropertyName(PROP_SHOW_IN_PARENT), isShownInParent());
   }

   /**
    * Fetch the full property base name.
    * 
    * The full property Name consists of the report key, the section Id and the local name, separated by periods.
    */
   protected String getFullPropertyName(String local_prop_name)
   {
      // Cached on first use, so the report key and id at that moment are fixed afterwards. For
      // example, key "R1" and id "Summary.html" give "R1.Summary.html.show".
      if (_base_property_name == null)
      {
         _base_property_name = getReport().getReportKey() + "." + getId() + ".";
      }

      return _base_property_name + local_prop_name;
   }


   /**
    * Rehydrate the configuration that needs to be preserved, i.e. whether the section is shown in its parent.
    * 
    * This method is symmetric 1:1 with the behavior of saveState().
    */
   public void restoreState(PropertyMap properties)
   {
      
      // A missing property leaves the current visibility unchanged rather than resetting it.
      boolean visible;
      try
      {
         visible = properties.getBoolean(getFullPropertyName(PROP_SHOW_IN_PARENT));
      }
      catch (NoSuchElementException e)
      {
         // if it's not set, then ignore it, default is to leave it unchanged
         return;
      }
      setShowInParent(visible);
   }
   
   /**
    * Get particular text Value from the text factory engine.
    */
   public String getText(String name)
   {
      return TextFactory.getText(name);
   }


   /**
    * Get pre-processed text that has all spaces from the text factory replaced with "&nbsp;" entities. 
    */
   public String getNBText(String name)
   {
      // Only spaces are replaced; other characters are not HTML-escaped.
      return TextFactory.getText(name).replace(" ","&nbsp;");
   }
   
   /**
    * Get the filesystem accessible link for the given resource Name.
    */
   public String getFileLink(String name)
   {
      return getReport().getFileLink(getResourceId(name));
   }

   /**
    * Fetch the logo link of the report.
    */
   public String getLogoLink()
   {
      return getReport().getLogoLink();
   }
   
   /**
    * Fetch the footer text that should be rendered in the Footer of the rendered page.
    */
   public String getFooterText()
   {
      return getReport().getFooterText();
   }
   
   /**
    * Fetch the permlink for a particular Value based on it's key.
    */
   public String getPermlink(String name)
   {
      return SystemProperties.getInstance().getPermlink(name);
   }
   
   
   /** Return a replacement link for the named chart */
   public String getChartTag(String name)
   {
      // The name is mapped to this section's recorded id first, and the manager then tries it as
      // an id and as a name.
      ReportResource resource = getResourceManager().getResource(getResourceId(name));
      if (resource != null)
         return getReport().getChartTagStart() + resource.getUrl() + "\"/>";
      else
      {
         Debug.log.out("ReportSection.getChartLink() - unknown chart link requested: " + name);
         // An unknown name is logged and returned as plain text instead of failing the render.
         return name;
      }
   }
   

   /** Return a replacement link for the named export */
   public String getExportLink(String name)
   {
      ReportResource resource = getResourceManager().getResource(getResourceId(name));
      if (resource != null)
         return resource.getUrl();
      else
      {
         Debug.log.out("ReportSection.getExportLink() - unknown export link requested: " + name);
         return name;
      }
   }


   /**
    * Get a link to the keyed online help article.
    * The name (key) passed in corresponds to an article
    */
   public String getHelpLink(String name)
   {
      // The key is appended to the prefix as is, without encoding.
      return SystemProperties.getInstance().getOnlineManualLinkPrefix() + name;
   }
   
   
   /**
    * Try to turn the provided Key (which may be a report section) into a Link that can be embedded within 
    * another section.
    * 
    * If the key is a Report Section, then return that, or return the section that has the key provided.
    */
   public String getSectionLink(Object key)
   {
      // The key may be a section or an index key; the renderer resolves which.
      return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric(key), new ReportContext(getReport()));
   }

   public String getSectionLinkText()
   {
      return getTitle();
   }
   
   /**
    * Render the section to the provided Writer, using the given data provider or this section's own
    * provider when none is given, optionally surrounded by the root section's header and footer.
    */
   public void render(ReportSectionDataProvider provider, Writer writer, Paginator paginator, boolean add_header_footer) throws IOException, 
         TemplateException
   {
      // Any provider passed in replaces this section's own provider for both the template data and
      // the header/footer check.
      if (provider == null)
         provider = getDataProvider();

      // Header and footer render with false so they do not wrap themselves again. Both require the
      // root's header and footer to be set.
      if (add_header_footer && provider.isHeaderFooterRenderingEnabled())
         getRootSection().getHeader().render(null, writer, paginator, false);

      // The template comes from this section's getTemplateName(), not from the provider's template
      // name.
      Template template = ReportManager.getInstance().getReportTemplate(getTemplateName());
      
      // Templates see "dp", "section" and "paginator". registerData() runs afterwards and may add
      // or overwrite keys.
      HashMap report_data = new HashMap();
      report_data.put("dp", provider);
      report_data.put("section", this);
      report_data.put("paginator", paginator);
      registerData(report_data);
      template.process(report_data, writer);
      
      if (add_header_footer && provider.isHeaderFooterRenderingEnabled())
         getRootSection().getFooter().render(null, writer, paginator, false);
   }
   
   
   /**
    * Initialize the DataProvider form the ReportDataProvider that our report is tied to.
    * By default this does nothing.
    */
   public void initializeSharedDataProvider(ReportDataProvider provider)
   {
   }
   
   /**
    * Return the data provider of this section, creating and initializing it on first use.
    */
   public ReportSectionDataProvider getDataProvider()
   {
      // Created once and cached, so later changes to title, heading or description are not picked
      // up. The parent provider is set before initialization so subclasses can use shared report
      // data.
      if (_provider == null)
      {
	      ReportSectionDataProvider provider = new ReportSectionDataProvider();
	      provider.setParent(getReport().getReportDataProvider());
	      initializeDataProvider(provider);
	      _provider = provider;
      }
      return _provider;
   }
   
   /**
    * Initialize the dataprovider for this report section.
    * This call sets the template name and adds the title, heading and description variables.
    */
   protected void initializeDataProvider(ReportSectionDataProvider provider)
   {
      // Header/footer rendering is enabled by default; overriding subclasses can call this and
      // then change it.
      provider.setTemplateName(getTemplateName());
      if (getTitle() != null)
         provider.addString("title", getTitle());
      if (getHeading() != null)
         provider.addString("heading", getHeading());
      if (getDescription() != null)
         provider.addString("description", getDescription());
      provider.setHeaderFooterRenderingEnabled(true);
	}
   
   /**
    * Register data for rendering in template.
    * Default implementation does nothing.
    */
   protected void registerData(HashMap report_data)
   {
      //noop
   }

   private String _base_property_name = null;
   
   private boolean _navigable = true;
   private boolean _show_in_parent = true;
   
   protected ReportSection _parent = null;
   private String _name;
   protected String _id;
   /**
    * Holds only the names whose registered id differed from the name.
    */
   private HashMap<String, String> _name_to_id_map = new HashMap<String, String>();

   private ReportSectionDataProvider _provider = null;

}
