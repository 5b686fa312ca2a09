/*
 * Switches the browser driver to the window named by a data source value that is resolved when the
 * step runs. An empty name switches to a new window through the browser instance instead of by
 * name. A missing window ends the step with a TestcaseFailure that names the window. The name
 * source is reported for data-source collection and replaced when references are rebound.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.NoSuchWindowException;

public class SelectWindowAction extends BaseBrowserAction
{
   public SelectWindowAction(DataSource name)
   {
      _window_name = name;
   }

   @Override
   public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
   {
      String window_name = execution_context.getValueAsString(_window_name);
      try
      {
         // The empty string is reserved to mean a newly opened window rather than a window name.
         if (window_name.equals(""))
         {
            execution_context.getBrowserInstance().switchToNewWindow();
         }
         else
         {
            // Selenium's window() accepts either a window name or a window handle.
            execution_context.getBrowserInstance().getDriver().switchTo().window(window_name);
         }
      }
      catch (NoSuchWindowException nswe)
      {
         // Selenium's exception is replaced by a failure message that names the window that was
         // asked for.
         throw new TestcaseFailure("Window '"+window_name+"' was not found");
      }
   }

   @Override
   public void getDatasources(Collection<DataSource<RealBrowser>> sources)
   {
      sources.add(_window_name);
   }

   @Override
   public void replaceDatasources(DataSourceReplacementContext references)
   {
      // The returned source replaces the field, so references are rebound here and not inside the
      // old source.
      _window_name = _window_name.replaceReferences(references);
   }

   public DataSource getSource()
   {
      return _window_name;
   }

   @Override
   public String toString()
   {
      return TextFactory.getText("SelectWindowAction.event",_window_name);
   }

   private DataSource _window_name;
   private static final long serialVersionUID = 5202310768741441610L;

}
