/*
 * A DOMElementToText that returns one attribute of a located element. The attribute's name comes
 * from a nested data source that is evaluated at playback time. It reports that source for
 * reference collection and rebuilds itself around the replaced source.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;
import java.util.Collection;

public class GetDomAttributeText implements DOMElementToText, Serializable {
  public GetDomAttributeText(final DataSource<RealBrowser> attribute_name) {
    _attribute_name = attribute_name; 
  }
  
  @Override
  public void getDatasources(final Collection<DataSource<RealBrowser>> data_sources) {
    // Contributes exactly one reference, the data source that gives the attribute name.
    data_sources.add(_attribute_name);
  }
  
  public GetDomAttributeText replaceReferences(final DataSourceReplacementContext<RealBrowser> references) {
    // Always returns a new instance, even when the name source is not replaced.
    return new GetDomAttributeText(_attribute_name.replaceReferences(references)); 
  }
  
  @Override
  public String getText(final SteppedTestcaseExecutionContext context, final DOMElement element) throws TestcaseFailure {
    // The name is resolved to a string through the context on every call. Selenium's getAttribute
    // returns null when the element has no such attribute.
    return element.getWebElement().getAttribute(context.getValueAsString(_attribute_name)); 
  }

  private DataSource<RealBrowser> _attribute_name; 
  
  public static Selector<GetDomAttributeText,DataSource<RealBrowser>> ATTRIBUTE_NAME = new Selector<GetDomAttributeText,DataSource<RealBrowser>>() {
    public DataSource<RealBrowser> get(final GetDomAttributeText e) { return e._attribute_name; }
    // The new instance is built from t alone, since the attribute name is the only field.
    public GetDomAttributeText set(final GetDomAttributeText e, final DataSource<RealBrowser> t) { return new GetDomAttributeText(t); };
  }; 

  public String toString() {
    // Fills the translated description template with the attribute-name source.
    return TranslatableTemplate.format(getTemplateString(), _attribute_name); 
  }
  
  public static String getTemplateString() {
    return TextFactory.getText("GetDomAttributeText.description"); 
  }
  
  private static final long serialVersionUID = -2298556738427808596L;
}
