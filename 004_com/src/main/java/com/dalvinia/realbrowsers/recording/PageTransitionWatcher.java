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

/**
 * Add compound steps when a new page is loaded.
 */
public class PageTransitionWatcher {
	
	public PageTransitionWatcher(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}
	
	
	public void handleEvent(RecordedBrowserEvent event) {		
		// The last step is checked before the event type, so any event right after a
		// DoNothingAction is ignored.
		Step last_step = _builder.getLastStep();
		
		if ( last_step instanceof SingleActionStep && last_step.getAction() instanceof DoNothingAction ) {	// No page transition directly after a DoNothingAction.
			return;
		}
		
		// Extension pages never start a compound step.
		if ( BrowserEventType.onLoad.equals(event.type) && !event.url.startsWith("chrome-extension:") ) {
			// A reload with the same URL and title adds nothing. A title change on the same URL
			// does add a step.
			if ( event.url.equals(_last_url) && Objects.equals(event.title, _last_title) ) {
				return;
				
			}
			CompoundStep new_step = new CompoundStep();
			setStepTitle(new_step, event);
			_builder.stageCompoundStep( new_step );
			_last_url = event.url;
			// These are updated only when a step is actually staged.
			_last_title = event.title;
		}
	}
	
	
	
	/**
	 * Set the custom description on the new compound step.
	 * 
	 * @param new_step The new compound step.
	 * @param event The event that triggered the compound step's creation.
	 */
	private void setStepTitle(Step new_step, RecordedBrowserEvent event) {
		
		// The title of the document is the cleanest way to identify a transition (some sites have many URLs that point to the same document),
		// but it might not exist so we need deal with the URL as well.
		String title;
		// Numbering is keyed on the title. Pages with the same title share a counter even when
		// their URLs differ.
		if ( event.title != null ) {
			title = event.title;
		} else {
			title = event.url;
		}
		
		TitleCounter counter = _title_to_step_map.get(title);
		if ( counter == null ) {
			counter = new TitleCounter(new_step);
			_title_to_step_map.put(title, counter);
			new_step.setCustomDescription( title );
			
		} else {
			// On the second occurrence, the first step is renamed after the fact. Example: "Home"
			// becomes "Home [1]" and the new step gets "Home [2]"; later ones get [3], [4].
			if ( counter._number == 1 ) {
				String new_title = getNumberedTitle (title, 1);
				try {
					final SteppedTestcaseModificationBuilder testcase_modification = _builder.getTestcase().newModificationBuilder();
					SteppedTestcaseModificationBuilder step_modification = testcase_modification.find(counter._first_step);
					step_modification.modify(new Modification<Step>() {
						@Override
						public Step modify(Step step) {
							// The step is copied and swapped in through the testcase modification
							// rather than edited in place.
							Step new_step = SerializationUtils.copy(step);
							new_step.setCustomDescription(new_title);
							return new_step;
						}
					});
					_builder.getTestcase().commit(testcase_modification);
				} catch (IllegalArgumentException e) {}
				// The rename runs at most once per title, because _number is above 1 from here on.
				counter._first_step = null;
			}
			
			counter._number++;
			new_step.setCustomDescription( getNumberedTitle(title, counter._number) );
		}
	}
	
	
	private String getNumberedTitle(String title, int number) {
		return title + " [" + number + "]";
	}
	
	
	class TitleCounter {
		TitleCounter(Step first_step) {
			_first_step = first_step;
		}
		
		int _number = 1;
		Step _first_step;
	}
	
	private RealBrowserTestcaseBuilder _builder;
	
	/**
	 * Kept for the life of the watcher, so numbering spans the whole recording.
	 */
	private Map<String, TitleCounter> _title_to_step_map = new HashMap<String, TitleCounter>();
	private String _last_url = null;
	private String _last_title = null;
}
