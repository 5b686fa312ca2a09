/*
 * Waits for a JavaScript alert and answers it by dismissing, accepting, or typing text and
 * accepting, as set by the AlertResponse. performAction polls for the alert every
 * DEFAULT_POLL_PERIOD milliseconds until the wait duration runs out, and answers the first alert
 * it finds. In interactive replay it pauses one second before answering, and one more second
 * before accepting typed text. After answering it switches the driver back to the default content
 * and returns. If no alert appears in time, the step fails with a message that includes the wait
 * duration.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;

import java.util.Collection;

import org.openqa.selenium.Alert;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.NoAlertPresentException;

public class HandleAlertAction extends BaseBrowserAction
{
   /**
    * No text source is set; these responses are meant for DISMISS or ACCEPT.
    */
   public HandleAlertAction(AlertResponse response)
   {
      _response = response;
      _text_to_type = null;
   }

   /**
    * Giving a text source always means typing it and then accepting.
    */
   public HandleAlertAction(DataSource text_to_type)
   {
      _response = AlertResponse.TYPE_AND_ACCEPT;
      _text_to_type = text_to_type;
   }

   @Override
   public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
   {
      Duration wait_duration = getWaitDuration();
      // With the 5-second default, end_time is now plus 5000 ms, and at a 100 ms poll the loop
      // makes about 50 attempts.
      long end_time = System.currentTimeMillis() + wait_duration.toMilliSeconds();
      while (System.currentTimeMillis() < end_time )
      {
         try
         {
            // Throws NoAlertPresentException while no alert is open, which the catch below treats
            // as "try again".
            Alert alert = execution_context.getBrowserInstance().getDriver().switchTo().alert();
   
            if (execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE))
            {
               // In interactive replay the one-second pause leaves the alert visible long enough
               // for a watcher to see it.
               Thread.sleep(1000);
            }
            
            switch (_response)
            {
               case DISMISS:
                  alert.dismiss();
                  break;
               case ACCEPT:
                  alert.accept();
                  break;
               case TYPE_AND_ACCEPT:
                  // The text is resolved only when an alert is actually present.
                  String text = execution_context.getValueAsString(_text_to_type);
                  try
                  {
                     // Dialogs that do not accept input throw ElementNotInteractableException,
                     // which becomes a translated TestcaseFailure.
                     alert.sendKeys(text);
                  }
                  catch (ElementNotInteractableException enie)
                  {
                     throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.cannot_type_text_to_dialog"));
                  }
                  if (execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE))
                  {
                     Thread.sleep(1000);
                  }
                  alert.accept();
                  break;
            }
            // switch back to the default content
            execution_context.getBrowserInstance().getDriver().switchTo().defaultContent();
            // Returns only after answering; every other path either polls again or ends in a
            // failure.
            return;   // success
         }
         catch (NoAlertPresentException ape)
         {
            // nothing to do
         }
         // The sleep runs only when no alert was found; an interrupt propagates as
         // InterruptedException.
         Thread.sleep(DEFAULT_POLL_PERIOD);
      }
      // Reached once the deadline passes without an alert.
      throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.alert_not_found", wait_duration.toString()));
   }

   @Override
   public String toString()
   {
      return TextFactory.getText("HandleAlertAction.event");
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
    * When no wait duration is stored, a new Duration is built from the 5-second default.
    */
   public Duration getWaitDuration()
   {
      if (_wait_duration == null)
      {
         return new Duration(DEFAULT_WAIT_PERIOD);
      }
      return _wait_duration;
   }

   public AlertResponse getResponse()
   {
      return _response;
   }
   
   public DataSource getTextToType()
   {
      return _text_to_type;
   }

   /**
    * Sets the response and its text source together, so they stay consistent with each other.
    */
   public void setResponse(AlertResponse response, DataSource text_to_type)
   {
      _response = response;
      _text_to_type = text_to_type;
   }
   
   public enum AlertResponse
   {
      DISMISS,
      ACCEPT,
      TYPE_AND_ACCEPT
   };

   private DataSource _text_to_type;
   private Duration _wait_duration;
   private AlertResponse _response = AlertResponse.DISMISS;
   private boolean _optional = false;
   /**
    * Public and not final, so other code can change the poll interval in milliseconds for every
    * instance.
    */
   public static long DEFAULT_POLL_PERIOD = 100L; // default milliseconds

   /**
    * Used by getWaitDuration whenever no wait duration is stored.
    */
   private static Duration DEFAULT_WAIT_PERIOD = new Duration(5L, Duration.Unit.SECONDS);
   private static final long serialVersionUID = 5202310768741441610L;

}
