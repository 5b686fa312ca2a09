package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.openqa.selenium.JavascriptExecutor;

/**
 * Action that dumps the current DOM into a temporary file
 */
public class SaveDomAction implements BrowserAction
{
   public SaveDomAction(String description)
   {
      _description = description;
   }

   @Override
   public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
   {
      // nothing to do here
   }

   @Override
   public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
   {
      // Any problem is only printed and never fails the test case. A page that returns no HTML
      // saves no file.
      String dom = null;
      String url = execution_context.getBrowserInstance().getDriver().getCurrentUrl();
      try
      {
         System.out.println("attempting to extract DOM for "+getDescription(url));
         // Extract the outerHTML from the page
         String script = "return document.documentElement.outerHTML;";
         dom = (String)((JavascriptExecutor)execution_context.getBrowserInstance().getDriver()).executeScript(script);

         if (dom == null)
         {
            System.out.println("Unable to extract DOM (null)");
            return;
         }

         StringBuilder modified_dom = new StringBuilder(dom);
         
         // Add the BASE tag right after the HEAD tag
         int index = dom.indexOf("<head>");
         if (index < 0)
         {
            index = dom.indexOf("<HEAD>");
         }
         if (index >= 0)
         {
            // Construct the BASE tag that points to the current page
            String base_tag = "<base href=\""+url+"\"/>";

            // Insert the BASE tag text after the HEAD tag
            modified_dom.insert(index+"<head>".length(), base_tag);
            dom = modified_dom.toString();
         }

         // Each call writes a new DOMcapture-*.html file in the system temp directory.
         File file = File.createTempFile("DOMcapture-",".html");
         System.out.println("saving DOM to file: "+file.getAbsolutePath());
         FileOutputStream outstream = new FileOutputStream(file);
         try
         {
            outstream.write(dom.getBytes(StandardCharsets.UTF_8));
         }
         finally
         {
            outstream.close();
         }
      }
      catch (IOException ioe)
      {
         System.out.println("Unable to save DOM");
         ioe.printStackTrace();
         // The captured HTML is printed so that it is not lost when the file cannot be written.
         System.out.println("DOM: \n"+dom);
      }
   }

   @Override
   public void getDatasources(Collection<DataSource<RealBrowser>> sources)
   {
      // nothing to do here
   }

   @Override
   public void replaceDatasources(DataSourceReplacementContext references)
   {
      // nothing to do here
   }

   /**
    * Provide the action description.
    * 
    * @param url The current URL
    * @return the action descriptor.
    */
   private String getDescription(String url)
   {
      return _description + " ("+url+")";
   }

   /**
    * Provides the action description.
    * @return the action's description.
    */
   @Override
   public String toString()
   {
      return TextFactory.getText("SaveDomAction.event",_description);
   }

   private String _description;
   private static final long serialVersionUID = -3660848383991993481L;

}
