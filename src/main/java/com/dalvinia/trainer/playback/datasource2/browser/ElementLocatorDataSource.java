/*
 * A compound browser data source that finds a DOM element during playback and writes text taken
 * from it. An ElementLocator finds the element through the execution context, and a
 * DOMElementToText turns it into a string. Both report their nested data sources for
 * getReferences, and both are rebuilt on deep replacement. The Selector constants return modified
 * copies instead of changing fields.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ElementLocatorDataSource implements Serializable, CompoundDataSource<RealBrowser> {
  public ElementLocatorDataSource(final ElementLocator locator, final DOMElementToText get_text) {
    _locator = locator; 
    _get_text = get_text; 
  }
  
  @Override
  public void write(final RealBrowser assembler) throws OutOfDataError {
    try 
    {
      // A failure to locate the element surfaces as TestcaseFailure and is rethrown as
      // OutOfDataError at 322.
      DOMElement element = ElementLocators.locate(_locator, assembler.getContext()); 
      assembler.getAssembler().write(_get_text.getText(assembler.getContext(), element).getBytes()); 
    }
    catch(TestcaseFailure e) 
    {
      throw new OutOfDataError(e); 
    }
  }

  @Override
  public Collection<DataSource<RealBrowser>> getReferences() {
    // Builds a new list on each call, with the locator's sources first and then the text
    // function's.
    Collection<DataSource<RealBrowser>> data_sources = new ArrayList<>(); 
    _locator.getDatasources(data_sources);
    _get_text.getDatasources(data_sources);
    return data_sources;
  }
  
  public DataSource<RealBrowser> replaceReferences(final DataSourceReplacementContext<RealBrowser> references) {
    // A direct replacement for this whole source takes precedence over anything nested.
    DataSource<RealBrowser> result = references.lookupReplacedValue(this); 
    if(result != this) return result; 
    // A new instance is built only when something nested is replaced. Otherwise this same object
    // is returned, so callers can detect "unchanged" by identity.
    if(references.hasDeepReplacementsFor(this))
    {
      result = new ElementLocatorDataSource(_locator.replaceReferences(references), _get_text.replaceReferences(references)); 
      // Records the rebuilt instance, so later lookups of this source in the same context return
      // it instead of building again.
      references.suggestReplacement(this, result); 
    }
    return result; 
  }
  
  @Override
  public DataSourceMetaData getMetaData() {
    return new DataSourceMetaData(); 
  }
  
  public String toString() {
    // Fills the translated description template with the locator and the text function.
    return TranslatableTemplate.format(getTemplateString(), LOCATOR.get(this), FN_TO_TEXT.get(this)); 
  }
  
  public static String getTemplateString() {
    return TextFactory.getText("ElementLocatorDatasourceEditor.description"); 
  }
  
  public static Selector<ElementLocatorDataSource,ElementLocator> LOCATOR = new Selector<ElementLocatorDataSource,ElementLocator>() {
    public ElementLocator get(final ElementLocatorDataSource e) { return e._locator; }
    // Returns a new instance with the new locator and the same text function.
    public ElementLocatorDataSource set(final ElementLocatorDataSource e, final ElementLocator t) { return new ElementLocatorDataSource(t,e._get_text); };
  }; 
  public final static Selector<ElementLocatorDataSource,DOMElementToText> FN_TO_TEXT = new Selector<ElementLocatorDataSource,DOMElementToText>() {
    public DOMElementToText get(final ElementLocatorDataSource e) { return e._get_text; }
    // Returns a new instance with the same locator and the new text function.
    public ElementLocatorDataSource set(final ElementLocatorDataSource e, final DOMElementToText f) { return new ElementLocatorDataSource(e._locator,f); };
  }; 

  private static final long serialVersionUID = -2030466538584893310L;
  private ElementLocator _locator; 
  private DOMElementToText _get_text; 
  
  /**
   * The default value locates by element id, with the id held in a user-initiated fixed value, and
   * reads the element's visible text.
   */
  public final static ElementLocatorDataSource NICE_DEFAULT_VALUE = new ElementLocatorDataSource(new ElementIdLocator(
                                                          new FixedValueSource<RealBrowser>(DataSourceInitializer.createUserInitiatedContext(), "")), 
                                                          GetDomElementText.TEXT); 
}
