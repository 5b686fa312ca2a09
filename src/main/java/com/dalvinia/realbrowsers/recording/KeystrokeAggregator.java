package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.locators.xpath.RawXPathBuilder;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

/**
 * During recording we may wish to replace keystrokes with high-level events. This class aggregates consecutive keypresses
 * on the same element into a single text entry step.
 */
public class KeystrokeAggregator {

	public KeystrokeAggregator(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}
	
	
	/**
	 * Here we handle aggregating keystrokes.
	 */
	public void handleEvent(RecordedBrowserEvent event) {
		// Every non-keypress event ends the current run, including events on other elements.
		if ( BrowserEventType.keypress.equals(event.type) ) {
			processKeyPress(event);
		} else {
			finalizeAggregatedKeys(event);
		}
	}
	
	
	private void processKeyPress(RecordedBrowserEvent event) {
		
		if ( _first_aggretation_event != null ) {
			// If we are working on different element from one we recorded an event from, we finalize that event so we can start aggregating keys for the new element.
			RecordedElementId recorded_element_id = new RecordedElementId(_first_aggretation_event, _first_aggretation_event.target_element);
			RecordedElementId newly_recorded_element_id = new RecordedElementId(event, event.target_element);
			// When the element changes, the pending text is flushed first. A keypress trigger is
			// neither a change nor a click, so the step is always emitted here.
			if ( !recorded_element_id.equals(newly_recorded_element_id) ) {
				finalizeAggregatedKeys(event);
			}
		}
		
		if ( _first_aggretation_event == null ) {
			_first_aggretation_event = event;
			// The run stays anchored to its first keypress. That event decides both the target
			// element and where the step is inserted.
			_aggregated_keys = event.pressed_key;
		} else {
			_aggregated_keys += event.pressed_key;
		}
	}
	
	
	/**
	 * Finalize a keyboard aggregation with the given event.
	 * 
	 * @param event A new event received by the CDP recording mechanism.
	 */
	private void finalizeAggregatedKeys(RecordedBrowserEvent event) {
		if ( _first_aggretation_event == null ) {
			return;
		}
		
		// If the trigger event is a "change" event then we don't need to add an additional event to the testcase
		if ( BrowserEventType.change.equals(event.type) ) {
			// The run is discarded and no text-entry step is produced.
			_aggregated_keys = null;
			_first_aggretation_event = null;
			return;
		}
		
		// If the trigger event is a click on the same element the keystrokes were aggregated for, the aggregated keys are dropped.
		if ( BrowserEventType.click.equals(event.type) ) {
			// Here elements are compared by raw XPath, not by RecordedElementId as in
			// processKeyPress.
			String clicked_xpath = new RawXPathBuilder().getXPath(event.target_element).getXPath();
			String key_xpath = new RawXPathBuilder().getXPath(_first_aggretation_event.target_element).getXPath();
			if ( clicked_xpath.equals(key_xpath) ) {
				_aggregated_keys = null;
				_first_aggretation_event = null;
				return;
			}
		}
		
		// Inserted at the position of the first keypress, so the step comes before any steps added
		// while typing was in progress.
		Step step = new SingleActionStep(new EnterTextAction(_builder.buildLocator(_first_aggretation_event.target_element), _aggregated_keys));
		_builder.insertStep(_first_aggretation_event, step);
		// Both fields are reset together; a null first event means no run is pending.
		_aggregated_keys = null;
		_first_aggretation_event = null;
	}
	
	
	
	private RealBrowserTestcaseBuilder _builder;
	private String _aggregated_keys = null;
	private RecordedBrowserEvent _first_aggretation_event = null;
}
