/*
 * Collapses consecutive keypress events on one element into a single enter-text step. Keys build
 * up in a string next to the first event of the run. Any non-keypress event, or a keypress on a
 * different element, closes the run. Closing inserts the step through the builder at the first
 * event's position, or, for a change event or a click on the same element, drops the keys without
 * a step.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.locators.xpath.RawXPathBuilder;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

public class KeystrokeAggregator
{
    private RealBrowserTestcaseBuilder _builder;
    /**
     * Null whenever no run is open; set and cleared together with the first event.
     */
    private String _aggregated_keys = null;
    private RecordedBrowserEvent _first_aggretation_event = null;

    public KeystrokeAggregator(RealBrowserTestcaseBuilder builder)
    {
        _builder = builder;
    }
    
    public void handleEvent(RecordedBrowserEvent event)
    {
        if (BrowserEventType.keypress.equals(event.type))
        {
            processKeyPress(event);
        }
        else
        {
            finalizeAggregatedKeys(event);
        }
    }
    
    private void processKeyPress(RecordedBrowserEvent event)
    {
        if (_first_aggretation_event != null)
        {
            RecordedElementId first_element_id = new RecordedElementId(_first_aggretation_event, _first_aggretation_event.target_element);
            RecordedElementId event_element_id = new RecordedElementId(event, event.target_element); 
            // Element identity comes from a RecordedElementId built from each event and its
            // target; a mismatch flushes the old run before this key starts a new one.
            if (!(first_element_id.equals(event_element_id)))
            {
                finalizeAggregatedKeys(event);
            }
        }
        
        // Checked again because the flush above may have just cleared the run.
        if (_first_aggretation_event == null)
        {
            _first_aggretation_event = event;
            _aggregated_keys = event.pressed_key;
        }
        else
        {
            _aggregated_keys = _aggregated_keys + event.pressed_key;
        }
    }


    private void finalizeAggregatedKeys(RecordedBrowserEvent event)
    {
        if (_first_aggretation_event == null) return;
        if (BrowserEventType.change.equals(event.type))
        {
            // a change event discards the aggregated keys
            _aggregated_keys = null;
            _first_aggretation_event = null;
            return;
        }
        else if (BrowserEventType.click.equals(event.type))
        {
            // a click on the element the keys were typed into discards the aggregated keys
            String click_xpath = new RawXPathBuilder().getXPath(event.target_element).getXPath();
            // Click and typing targets are compared by their raw XPath; a click on any other
            // element falls through and produces the step.
            String enter_xpath = new RawXPathBuilder().getXPath(_first_aggretation_event.target_element).getXPath();
            if (click_xpath.equals(enter_xpath))
            {
                _aggregated_keys = null;
                _first_aggretation_event = null;
                return;
            }
        }
        SingleActionStep text_step = new SingleActionStep(new EnterTextAction(_builder.buildLocator(_first_aggretation_event.target_element), _aggregated_keys));
        // Inserted relative to the first keypress event, so the step's place is tied to where
        // typing began rather than to the event that closed the run.
        _builder.insertStep(_first_aggretation_event, text_step);
        _aggregated_keys = null;
        _first_aggretation_event = null;
    }
}
