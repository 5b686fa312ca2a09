/*
 * Single-constant DOMElementToText that returns the visible text of the located element's web
 * element. It has no data sources of its own, so reference collection adds nothing and replacement
 * returns the constant unchanged.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

public enum GetDomElementText implements DOMElementToText, Serializable {
  TEXT; 

  @Override
  public void getDatasources(final Collection<DataSource<RealBrowser>> data_sources) {
    ; 
  }
  
  public GetDomElementText replaceReferences(final DataSourceReplacementContext<RealBrowser> references) {
    return this; 
  }
  
  @Override
  public String getText(final SteppedTestcaseExecutionContext context, final DOMElement t) {
    // Uses Selenium's getText, which gives the rendered text of the element.
    return t.getWebElement().getText(); 
  }
  
  public String toString() {
    // The display label is translated text keyed by the constant name, for example
    // "GetDomElementText.TEXT".
    return TextFactory.getText("GetDomElementText." + super.toString()); 
  }
  
  private static final long serialVersionUID = -2298556738427808596L;
}
