/*
 * Picks an option in an HTML select element, reading the option string from a data source when the
 * step runs. The interpretation setting decides whether that string is matched as an index,
 * visible text or value, and AUTOMATIC allows all three in that order. Each selection helper turns
 * any exception into false, so performAction just chains them and raises a translated
 * TestcaseFailure when no allowed match succeeds. The OPTION and INTERPRETATION selectors expose
 * the source and the interpretation on a step for generic editing.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class SelectOptionAction extends ElementAction
{
   public SelectOptionAction()
   {
      // With no locator given, the action gets an example id locator as a placeholder.
      this(ElementIdLocator.createExampleLocator());
   }

   public SelectOptionAction(ElementLocator locator)
   {
      super(locator);
      // A new action selects the fixed text "option1" until a different source is set.
      _source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createUserInitiatedContext(),"option1");
   }

   public SelectOptionAction(ElementLocator locator, DataSource<RealBrowser> source)
   {
      super(locator);
      _source = source;
   }

   @Override
   protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
   {
      WebElement web_element = element.getWebElement();
      // Selenium's Select wrapper throws if the element is not a select tag, and that exception is
      // not caught here.
      Select select = new Select(web_element);
      String option_text = execution_context.getValueAsString(_source);
      // The || chain short-circuits in index, text, value order. Under AUTOMATIC the string "2" is
      // first tried as index 2 and, if that works, no text or value match is attempted; "Red"
      // fails parseInt, so it falls through to visible text and then to value.
      if ((interpretAt(Interpretation.INDEX) && selectByIndex(select, option_text))
      || (this.interpretAt(Interpretation.TEXT)  && selectByVisibleText(select, option_text))
      || (this.interpretAt(Interpretation.VALUE)  && selectByValue(select, option_text))
     )
         return;
      // Reached only when every interpretation allowed by the setting has failed.
      throw new TestcaseFailure(TextFactory.getText("SelectOptionAction.not_found",option_text));
   }

   /**
    * Any exception from Selenium, such as no option having that text, becomes false so that the
    * caller can try the next interpretation.
    */
   private static boolean selectByVisibleText(Select select, String option_text)
   {
      try
      {
         select.selectByVisibleText(option_text);
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * True when the requested interpretation is the configured one or the configured one is
    * AUTOMATIC.
    */
   private boolean interpretAt(Interpretation interpretation)
   {
      if (getInterpretation() != interpretation
       && getInterpretation() != Interpretation.AUTOMATIC)
         return false;
      return true;
   }

   private static boolean selectByIndex(Select select, String option_text)
   {
      try
      {
         // Non-numeric text throws NumberFormatException, which is caught below; the number is
         // passed to Selenium's index lookup as given.
         select.selectByIndex(Integer.parseInt(option_text));
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Matches the option's value attribute; a failure to match returns false in the same way as the
    * other helpers.
    */
   private static boolean selectByValue(Select select, String option_text)
   {
      try
      {
         select.selectByValue(option_text);
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   public DataSource<RealBrowser> getSource()
   {
      return _source;
   }

   /**
    * A null interpretation, which only setInterpretation(null) can cause here, is replaced by TEXT
    * and stored. A new action starts as AUTOMATIC.
    */
   public Interpretation getInterpretation()
   {
      if (_interpretation == null)
      {
         _interpretation = Interpretation.TEXT;
      }
      return _interpretation;
   }

   public void setInterpretation(Interpretation interpretation)
   {
      this._interpretation = interpretation;
   }

   @Override
   public void getDatasources(Collection<DataSource<RealBrowser>> sources)
   {
      sources.add(_source);
   }

   @Override
   public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references)
   {
      // The superclass replaces the locator's references first, then the option source is replaced
      // in the same way.
      super.replaceDatasources(references);
      _source = _source.replaceReferences(references);
   }

   @Override
   public String toString()
   {
      Object option = _source;
      // Both the source and the locator text are cut to 40 characters so the step description
      // stays short.
      return TranslatableTemplate.format(StepDescriptor.SELECT_OPTION.getTranslatableTemplate(),StringUtils.limit(option.toString(),40),StringUtils.limit(this.getLocator().toString(),40));
   }

   private DataSource<RealBrowser> _source = null;
   private Interpretation _interpretation = Interpretation.AUTOMATIC;
   private static final long serialVersionUID = 5983510594236866760L;

   /**
    * Reads and writes the private field directly, so no getter or setter logic runs; a step whose
    * action is not a SelectOptionAction throws ClassCastException.
    */
   public static Selector<Step, DataSource<RealBrowser>> OPTION = new Selector<Step, DataSource<RealBrowser>>()
      {
         @Override
         public DataSource<RealBrowser> get(Step e)
         {
            SingleActionStep step = (SingleActionStep)e;
            SelectOptionAction action = (SelectOptionAction)step.getAction();
            return action._source;
         }

         @Override
         public Step set(Step e, DataSource<RealBrowser> t)
         {
            SingleActionStep step = (SingleActionStep)e;
            SelectOptionAction action = (SelectOptionAction)step.getAction();
            action._source = t;
            return e;
         }
      };

   /**
    * get goes through getInterpretation, so editors see TEXT rather than null.
    */
   public static Selector<Step, Interpretation> INTERPRETATION = new Selector<Step, Interpretation>()
      {
      @Override
      public Interpretation get(Step e)
      {
         SingleActionStep step = (SingleActionStep)e;
         SelectOptionAction action = (SelectOptionAction)step.getAction();
         return action.getInterpretation();
      }

      @Override
      public Step set(Step e, Interpretation t)
      {
         SingleActionStep step = (SingleActionStep)e;
         SelectOptionAction action = (SelectOptionAction)step.getAction();
         action.setInterpretation(t);
         return e;
      }
      };

   public static enum Interpretation
   {
      /**
       * How the option text is matched; AUTOMATIC tries index, text and value in turn.
       */
      INDEX, TEXT, VALUE, AUTOMATIC;

      @Override
      public String toString()
      {
         // The label is looked up under "SelectOptionAction." plus the constant name, for example
         // "SelectOptionAction.INDEX".
         return TextFactory.getText("SelectOptionAction."+super.toString());
      }
   };
}
