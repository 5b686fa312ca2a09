/*
 * Reads one value from the live browser session in a RealBrowser and writes it as bytes into that
 * browser's assembler. The value is the page title, the current URL, the page source or the
 * visible text of the body element. Each write reads the driver at call time, so it reflects
 * whatever page is loaded then, and a TestcaseFailure raised while writing is rethrown as
 * OutOfDataError.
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

public enum BrowserSources implements DataSource<RealBrowser>
{
   TITLE,
   URL,
   PAGE_SOURCE,
   TEXT_ON_PAGE,
   ;
   
   @Override
   public void write(RealBrowser assembler)
      throws OutOfDataError
   {
      try
      {
         switch(this)
         {
            case TITLE:
               // getBytes() encodes with the platform default charset, so non-ASCII text depends
               // on the JVM's default.
               assembler.getAssembler().write(assembler.getDriver().getTitle().getBytes());
               break;
            case URL:
               assembler.getAssembler().write(assembler.getDriver().getCurrentUrl().getBytes());
               break;
            case PAGE_SOURCE:
               assembler.getAssembler().write(assembler.getDriver().getPageSource().getBytes());
               break;
            case TEXT_ON_PAGE:
               String text = null;
               // Only the first body element is used; if the page has none, or its text is null,
               // nothing is written and no error is raised.
               List<WebElement> elements = assembler.getDriver().findElements(By.tagName("body"));
               if (elements.size() > 0)
                  text = elements.get(0).getText();
               if (text != null)
                  assembler.getAssembler().write(text.getBytes());
               break;
            default:
               throw new UnsupportedOperationException("unreachable code");
         }
      }
      catch(TestcaseFailure tf)
      {
         throw new OutOfDataError(tf);
      }
   }

   @Override
   public DataSource<RealBrowser> replaceReferences(DataSourceReplacementContext<RealBrowser> references)
   {
      // The constant carries no fields, so the context decides whether it is kept or swapped for
      // another source.
      return references.lookupReplacedValue(this);
   }

   @Override
   public DataSourceMetaData getMetaData()
   {
      return new DataSourceMetaData();
   }
   
   @Override
   public String toString()
   {
      // The display text is looked up by key, e.g. TEXT_ON_PAGE uses the key
      // BrowserSources.TEXT_ON_PAGE.
      return TextFactory.getText("BrowserSources."+super.toString());
   }
}
