/*
 * Exposes live browser page state as a data source, one constant per kind of state. write switches
 * on the constant and copies that state as bytes into the RealBrowser's assembler. A
 * TestcaseFailure from the driver is rethrown as OutOfDataError. Replacement only asks the context
 * for a substitute of the constant itself.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public enum BrowserSources implements DataSource<RealBrowser> {
  TITLE, URL, PAGE_SOURCE, TEXT_ON_PAGE; 

  @Override
  public void write(final RealBrowser assembler) throws OutOfDataError {
    try 
    {
      switch(this) {
        case TITLE:
          assembler.getAssembler().write(assembler.getDriver().getTitle().getBytes()); 
          return; 
        case URL:
          assembler.getAssembler().write(assembler.getDriver().getCurrentUrl().getBytes()); 
          return; 
        case PAGE_SOURCE:
          assembler.getAssembler().write(assembler.getDriver().getPageSource().getBytes()); 
          return; 
        case TEXT_ON_PAGE:
          // The page text is read from the first body element only. If there is none, or its text
          // is null, nothing is written and no error is raised.
          String text = null; 
          List<WebElement> elements = assembler.getDriver().findElements(By.tagName("body"));
          if(elements.size() > 0)
          {
            text = elements.get(0).getText(); 
          }
          if(text != null)
          {
            assembler.getAssembler().write(text.getBytes()); 
          }
          return; 
        default:
          break; 
      }
    }
    catch(TestcaseFailure tf) 
    {
      throw new OutOfDataError(tf); 
    }
    // Every constant returns from its own case, so this is reached only by a constant that has no
    // case in the switch.
    throw new UnsupportedOperationException("unreachable code"); 
  }
  
  public DataSource<RealBrowser> replaceReferences(final DataSourceReplacementContext<RealBrowser> references) {
    return references.lookupReplacedValue(this); 
  }
  
  @Override
  public DataSourceMetaData getMetaData() {
    return new DataSourceMetaData(); 
  }
  
  public String toString() {
    // The display label is a translated text keyed by the constant name, for example
    // "BrowserSources.TITLE".
    return TextFactory.getText("BrowserSources." + super.toString()); 
  }
}
