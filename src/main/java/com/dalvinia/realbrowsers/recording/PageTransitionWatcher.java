/*
 * Turns top-level page loads into titled compound steps staged on the builder, one for each new
 * page. Extension pages, repeat loads of the same url and title, and every event while the
 * builder's last step is a DoNothingAction are ignored. A step is titled with the page title, or
 * the url when there is none. A map of counters numbers repeated titles, and the second use of a
 * title also renames the first step through a committed testcase modification, so both carry
 * numbers.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.DoNothingAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PageTransitionWatcher
{

    private RealBrowserTestcaseBuilder _builder;
    /**
     * One counter per title, kept for the whole session, so numbering goes on even when repeats
     * are far apart.
     */
    private Map<String, TitleCounter> _title_to_step_map = new HashMap<String, TitleCounter>();
    private String _last_url = null;
    private String _last_title = null;

    public PageTransitionWatcher(RealBrowserTestcaseBuilder builder)
    {
        _builder = builder;
    }
    
    public void handleEvent(RecordedBrowserEvent event)
    {
        Step last_step = _builder.getLastStep();
        // While the builder's latest step wraps a DoNothingAction, all events are skipped, page
        // loads included.
        if ((last_step instanceof SingleActionStep) && (((SingleActionStep)last_step).getAction() instanceof DoNothingAction)) return;
        if (BrowserEventType.onLoad.equals(event.type))
        {
            //this page load is not a step
            if (event.url.startsWith("chrome-extension:"))  return;
            //the same page loaded twice in a row needs only one step
            if (event.url.equals(_last_url) && Objects.equals(event.title, _last_title)) return;
            CompoundStep untitled_run_step = new CompoundStep();
            setStepTitle(untitled_run_step, event);
            _builder.stageCompoundStep(untitled_run_step);
            // Updated only after staging, so the repeat check compares against the last staged
            // page.
            _last_url = event.url;
            _last_title = event.title;
        }
    }
    private void setStepTitle(Step step, RecordedBrowserEvent event)
    {
        String title;
        if (event.title != null)
        {
            title = event.title;
        }
        else
        {
            title = event.url;
        }
        // Loading Home three times gives Home, which becomes Home [1] when the second load is
        // titled Home [2], and then Home [3].
        TitleCounter existing_title_counter = _title_to_step_map.get(title);
        if (existing_title_counter == null)
        {
            TitleCounter title_counter = new TitleCounter(step);
            _title_to_step_map.put(title, title_counter);
            step.setCustomDescription(title);
        }
        else
        {
            if (existing_title_counter._number == 1)
            {
                //the previously occuring step gets an updated title
                final String new_title = getNumberedTitle(title, 1);
                // The first step is found in the testcase and replaced by a serialized copy with
                // the numbered description, and the change takes effect when the modification is
                // committed.
                SteppedTestcaseModificationBuilder modification = _builder.getTestcase().newModificationBuilder();
                modification.find(existing_title_counter._first_step).modify(new Modification<Step>()
                {
                    @Override
                    public Step modify(Step original_step)
                    {
                        Step new_step = SerializationUtils.copy(original_step);
                        new_step.setCustomDescription(new_title);
                        return new_step;
                    }
                });
                _builder.getTestcase().commit(modification);
                // Renaming happens only while the count is 1, so this reference is not read again
                // for this title.
                existing_title_counter._first_step = null;  //no longer needed 
            }
            existing_title_counter._number++;
            step.setCustomDescription(getNumberedTitle(title, existing_title_counter._number));           
        }
    }
    private String getNumberedTitle(String title, int number)
    {
        return title + " [" + number + "]";
    }
    /**
     * Count of steps seen under one title, holding the first step until a second occurrence
     * renames it.
     */
    class TitleCounter
    {
        int _number = 1;
        Step _first_step;

        TitleCounter(Step first_step)
        {
            _first_step = first_step;
        }
    }

}
