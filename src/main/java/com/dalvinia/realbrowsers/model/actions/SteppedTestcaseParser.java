/*
 * Turns a plain-text script of numbered-free lines such as Go to "home". into a SteppedTestcase.
 * readText splits the text into lines and hands each one to the generic parse helper with
 * STEP_PARSERS. Each step parser recognises one sentence form and calls the same helper on
 * DATASOURCE_PARSERS and ELEMENT_LOCATORS for its parts. All three lists are filled once in static
 * initialisers and are only read while parsing. A mismatch at any level surfaces as
 * UnsupportedOperationException, so a single bad fragment rejects the whole text.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.locators.ByTextLocator;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SteppedTestcaseParser
{
  public static SteppedTestcase readText(String contents)
  {
    // Runs of CR and LF count as one separator, so CRLF endings and blank lines between steps
    // leave no empty entries. A leading line break still yields an empty first entry, which is
    // skipped below.
    String[] lines = contents.split("[\\n\\r]++");
    
    List<Step> result = new ArrayList<Step>();
    
    for(String line : lines)
    {
      if(line.isEmpty())
        continue;
      
      // parse() never returns null. It throws on the first line it does not recognise, so one bad
      // line rejects the whole text.
      Step step = parse(STEP_PARSERS, line);
      if(step!=null)
        result.add(step);
    }
    
    // The testcase is built only after every line has parsed, so a failing line never leaves a
    // partly filled testcase.
    SteppedTestcase tc = new SteppedTestcase();
    for(Step s : result)
    {
      tc.addStep(s);
    }
    
    return tc;
  }
  
  private interface Parser<T>
  {
    public T parse(String line);
  }
  
  /**
   * Parsers are tried in list order and the first non-null result wins. If every parser declines,
   * the line is reported as unrecognised.
   */
  private static <T> T parse(List<Parser<T>> parsers, String line)
  {
    for(Parser<T> parser : parsers)
    {
      T result = parser.parse(line);
      if(result != null)
        return result;
    }
    
    throw new UnsupportedOperationException("Didn't recognize: " + line);
  }
  
  /**
   * Each entry returns null when the line doesn't fit its own pattern, which lets the helper move
   * on to the next entry.
   */
  private static List<Parser<Step>> STEP_PARSERS = new ArrayList<Parser<Step>>();
  static
  {
    STEP_PARSERS.add(
        new Parser<Step>()
        {
          // Keywords are case-sensitive, so go to is rejected. Because matches() must consume the
          // whole line, the lazy group still stretches to the last period. For example, Go to
          // "a.b". gives the group "a.b" with its quotes, and the final period ends the step.
          private final Pattern pattern = Pattern.compile("\\s*+Go\\s++to\\s++(.+?)\\.\\s*+");
          
          @SuppressWarnings({"rawtypes", "unchecked"})
          @Override
          public Step parse(String line)
          {
            Matcher m = pattern.matcher(line);
            
            if(!m.matches())
              return null;
            
            // The only data-source parser takes quoted text, so an unquoted target such as Go to
            // home. throws here.
            DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
            
            return new SingleActionStep(new GotoUrlAction(ds));
          }
          
        });
    STEP_PARSERS.add(
        new Parser<Step>()
        {
          // In Type "x" on element with id "user". the lazy first group stops at the first on
          // element with, giving "x" and id "user". Typed text that itself contains that phrase is
          // split at its first occurrence.
          private final Pattern pattern = Pattern.compile("\\s*+Type\\s++(.+?)\\s++on\\s++element\\s++with\\s++(.+?)\\.\\s*+");
          
          @SuppressWarnings({"rawtypes", "unchecked"})
          @Override
          public Step parse(String line)
          {
            Matcher m = pattern.matcher(line);
            
            if(!m.matches())
              return null;
            
            DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
            
            // The locator text must exactly match one locator form, such as id "user" or button
            // text "OK"; otherwise the helper throws.
            ElementLocator el = SteppedTestcaseParser.parse(ELEMENT_LOCATORS, m.group(2));
            
            return new SingleActionStep(new EnterTextAction(el, ds));
          }
          
        });
    STEP_PARSERS.add(
        new Parser<Step>()
        {
          // For example, Click on element with button text "Save". yields a click through a
          // ByTextLocator whose value is Save.
          private final Pattern pattern = Pattern.compile("\\s*+Click\\s++on\\s++element\\s++with\\s++(.+?)\\.\\s*+");
          
          @Override
          public Step parse(String line)
          {
            Matcher m = pattern.matcher(line);
            
            if(!m.matches())
              return null;
            
            ElementLocator el = SteppedTestcaseParser.parse(ELEMENT_LOCATORS, m.group(1));
            
            return new SingleActionStep(new ClickElementAction(el));
          }
          
        });
  }
  
  private static List<Parser<DataSource>> DATASOURCE_PARSERS = new ArrayList<Parser<DataSource>>();
  static
  {
    DATASOURCE_PARSERS.add(
        new Parser<DataSource>()
        {
          // Values must be double-quoted, non-empty and free of inner quotes. For example, "abc"
          // yields the fixed value abc, while abc or "" is rejected.
          private final Pattern pattern = Pattern.compile("\"([^\"]++)\"");
          
          @Override
          public DataSource parse(String line)
          {
            Matcher m = pattern.matcher(line);
            
            if(!m.matches())
              return null;
            
            // The captured text is used as given, without trimming or escape handling.
            return new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), m.group(1));
          }
        });
  }
  
  private static List<Parser<ElementLocator>> ELEMENT_LOCATORS = new ArrayList<Parser<ElementLocator>>();
  static
  {
    // Locator patterns allow no leading or trailing spaces, but the step patterns' lazy groups
    // already exclude the spaces around the locator.
    ELEMENT_LOCATORS.add(
        new Parser<ElementLocator>()
        {
          // Matches locator text such as id "user". The quoted part is parsed as a data source.
          private final Pattern pattern = Pattern.compile("id\\s++(.+?)");
          
          @SuppressWarnings({"rawtypes", "unchecked"})
          @Override
          public ElementLocatorWithSingleDatasource parse(String line)
          {
            Matcher m = pattern.matcher(line);
            
            if(!m.matches())
              return null;
            
            DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
            
            return new ElementIdLocator(ds);
          }
        });
    ELEMENT_LOCATORS.add(
        new Parser<ElementLocator>()
        {
          // This requires the words button and text in that order, each followed by whitespace, so
          // button "OK" is not recognised.
          private final Pattern pattern = Pattern.compile("button\\s++text\\s++(.+?)");
          
          @SuppressWarnings({"rawtypes", "unchecked"})
          @Override
          public ElementLocatorWithSingleDatasource parse(String line)
          {
            Matcher m = pattern.matcher(line);
            
            if(!m.matches())
              return null;
            
            DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
            
            return new ByTextLocator(ds);
          }
        });
  }
  
}
