/*
 * Turns a stream of recorded browser events into the steps of a SteppedTestcase. processEvent
 * stores each event in the recording and sends events from the recording start page to
 * processRecordingPageEvent. It maps other click, change, navigation, window and verify events to
 * single-action steps, and insertStep passes the event to the think-time, iframe and metrics
 * helpers before adding the step. The helpers receive this builder when they are constructed. A
 * compound step staged with stageCompoundStep is added just before the next non-compound step, and
 * later steps are appended inside it.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ReturnToPreviousWindowAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.SwitchToNewWindowAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.ElementClickableCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementExistsCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementSelectedCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementVisibleCondition;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparisons;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.realbrowsers.recording.events.InputType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.realbrowsers.recording.events.VerifyType;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.BrowserDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomAttributeText;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomElementText;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collections;

public class RealBrowserTestcaseBuilder 
{
	private ThinkTimeRecorder              _think_time_recorder;
	private BackButtonDetector             _back_button_detector          = new BackButtonDetector();
	private IframeDetector                 _iframe_detector;
	private MetricsEnabler                 _metrics_enabler               = new MetricsEnabler();
	private KeystrokeAggregator            _key_aggregator;
	/**
	 * Set once a goto-URL step has been produced, by the start page's "go" button or by a
	 * committed navigation. After that, a plain "link" transition no longer becomes a goto step.
	 */
	private boolean                        _first_navigation_recorded     = false;
	
	private PageTransitionWatcher          _page_transition_watcher;
	
	/**
	 * URL typed into the start page's user_site field. It stays null until that field changes, and
	 * "go" does nothing while it is null.
	 */
	private String                         _starting_url                  = null;
	/**
	 * URL of the most recent onBeforeNavigate event. It is preferred over the committed URL when a
	 * goto step is built.
	 */
	private String                         _onbeforenavigate_url          = null;
	
	private RealBrowserRecording           _recording                     = new RealBrowserRecording();
	private SteppedTestcase                _testcase;
	
	/**
	 * Last non-compound step that went through addStep, returned by getLastStep; null before any
	 * step is added.
	 */
	private Step                           _last_step_added               = null;
	
	/**
	 * Compound step waiting to be added; addStep adds it just before the next step.
	 */
	private Step                           _staged_compound_step          = null;
	/**
	 * Id of the compound step that receives later steps. Nothing here resets it, so once a
	 * compound step has been added, every later step goes inside the most recently added one.
	 */
	private StepID                         _current_compound_step_id      = null;
	
	/**
	 * Debug flags are read once, when the class loads.
	 */
	protected static boolean _debug_events     = DebugProperties.getDebugState("RealBrowserTestcaseBuilder.debug_event");
	protected static boolean _debug_page_state = DebugProperties.getDebugState("RealBrowserTestcaseBuilder.debug_page_state");
	
	
	public RealBrowserTestcaseBuilder() 
	{
		// The testcase starts with an empty step list, and the recording is attached so the
		// testcase carries every raw event.
		_testcase = new SteppedTestcase(new ArrayList<Step>(), null);
		_testcase.setRecording(_recording);
		
		_think_time_recorder            = new ThinkTimeRecorder(this);
		_key_aggregator                 = new KeystrokeAggregator(this);
		_iframe_detector                = new IframeDetector(this);
		_page_transition_watcher        = new PageTransitionWatcher(this);
	}

	
	/**
	 * Each event is recorded first, then may yield at most one step, which is inserted at the end.
	 * An UnsupportedEventException from the key aggregator or the step mapping is logged and
	 * produces no step.
	 */
	public void processEvent(RecordedBrowserEvent event)
	{
		Step new_step = null;

		if (_debug_events)  Debug.log.out("RealBrowserTestcaseBuilder.processEvent(): " + event.event_source);

		// Stored before any filtering, so start-page events are kept in the recording too.
		_recording.addEvent(event);
		
		// Events from the recording start page are handled separately.
		if (event.url != null && event.url.endsWith("RealBrowserRecording.html"))
		{
			processRecordingPageEvent(event);
			return;
		}
		
		// The page transition watcher sees every non-start-page event, outside the try, so its
		// exceptions are not caught by the handler below.
		_page_transition_watcher.handleEvent(event);
		
		try
		{
			// The key aggregator sees every event before it is mapped to a step.
			_key_aggregator.handleEvent(event);
			
			if (_debug_page_state && event.transitionType != null)
			{
				Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - event.type=" + event.type);
				Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - transitionType=" + event.transitionType);
				if (event.transitionQualifiers!=null && event.transitionQualifiers.size() > 0)
				{
					for (String qualifier: event.transitionQualifiers)
					{
						Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - transitionQualifiers=" + qualifier);
					}
				}
			}

			
			switch (event.type)
			{
			case click:
			{
				// Clicks and changes on invisible elements produce no step.
				if (event.getElement().isVisible()) new_step = processClickEvent(event);
				break;
			}
			
			case change:
			{
				if (event.getElement().isVisible()) new_step = processChangeEvent(event);
				break;
			}

			case onBeforeNavigate:
			{
				// Remembered for when we get the onCommitted event.
				_onbeforenavigate_url = event.url;
				break;
			}
	
			case onCommitted:
			{
				// First, check for the back button.
				new_step = _back_button_detector.checkForBackButtonPress(event);
				
				// If we didn't see a back button, then process navigation events.
				if (new_step == null)
				{
					// The metrics enabler is told about the URL only when the commit was not a
					// back-button press.
					_metrics_enabler.urlCompleted(event.url);
					
					boolean has_server_redirect = false;
					boolean has_client_redirect = false;
					
					// transitionQualifiers may be null, which counts as neither kind of redirect.
					if (event.transitionQualifiers != null)
					{
						for (String qualifier: event.transitionQualifiers)
						{
							if ("server_redirect".equals(qualifier))
								has_server_redirect   = true;
							else if ("client_redirect".equals(qualifier))
								has_client_redirect   = true;
						}
					}
					
					// A navigation becomes a "goto URL" step when the user typed it (or a similar transition type),
					// when it is the first link followed, or when it is a client redirect.  Server redirects are skipped.
					// The URL from the preceding onBeforeNavigate event is preferred over the committed one.
					boolean is_user_typed_transition = event.transitionType.equals("typed") || event.transitionType.equals("auto_bookmark") || event.transitionType.equals("generated") || event.transitionType.equals("keyword") || event.transitionType.equals("keyword_generated") || event.transitionType.equals("reload") || event.transitionType.equals("start_page");
					// For example, a "link" commit after the first goto was recorded, with no
					// client_redirect, yields no step; a "typed" commit carrying server_redirect
					// yields none either.
					boolean is_first_link              = !_first_navigation_recorded && event.transitionType.equals("link");
					if ( !has_server_redirect &&   (   is_first_link
							                        || is_user_typed_transition
							                        || has_client_redirect
							                       )
				       )    
					{
						String url = _onbeforenavigate_url;
						// Falls back to the committed URL when no onBeforeNavigate was seen.
						if (_onbeforenavigate_url == null) url = event.url;
						
						// The URL is stored as bytes in the platform default charset.
						new_step = new SingleActionStep(new GotoUrlAction(new FixedValueSource(url.getBytes())));
						
						// Steps from navigations are created with metrics enabled.
						new_step.setMetricsEnabled(true);
						
						_first_navigation_recorded = true;
					}
	
					break;
				}  
				break;
			}
	
				
			case back:
				// An explicit back event always yields a BackAction, apart from the back-button
				// detection done on onCommitted.
				new_step = new SingleActionStep(new BackAction());
				break;
			
			case open_window:
				new_step = new SingleActionStep(new SwitchToNewWindowAction());
				break;
				
			case close_window:
				new_step = new SingleActionStep(new ReturnToPreviousWindowAction());
				break;
				
			case add_verify:
			{
				// verify_type is a string matched against VerifyType constant names. An unmatched
				// type is logged below and yields no step.
				if (event.verify_type.equals(VerifyType.page_title.name()))
				{
					// Compares the page title with the title captured in the event, using a
					// user-initiated context.
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ComparisonCondition(BinaryComparisons.EQUAL, BrowserSources.TITLE, new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.title)) ) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.page_url.name()))
				{
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ComparisonCondition(BinaryComparisons.EQUAL, BrowserSources.URL, new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.url)) ) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.element_text.name()))
				{
					String element_text = event.target_element.text;
					
					// If the element has no readable text but it does have a value,
					// then verify the element's value attribute instead.
					
					if ((element_text==null || element_text.length()==0) && event.target_element.value != null && event.target_element.value.length()>0)
					{
						new_step = new SingleActionStep(
						           new VerifyAction(
						        	   new ComparisonCondition(BinaryComparisons.EQUAL, new BrowserDataSource(DataSourceInitializer.createUserInitiatedContext(), new ElementLocatorDataSource(buildLocator(event.target_element), new GetDomAttributeText(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "value"))) ), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.getElement().value)) ) 
				        		);		
					}
					else
					{
						new_step = new SingleActionStep(
								   new VerifyAction(
									   new ComparisonCondition(BinaryComparisons.EQUAL, new BrowserDataSource(DataSourceInitializer.createUserInitiatedContext(), new ElementLocatorDataSource(buildLocator(event.target_element), GetDomElementText.TEXT) ), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), element_text)) ) 
						        		);		
					}
				}
				else if (event.verify_type.equals(VerifyType.element_exists.name()))
				{
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ElementExistsCondition(buildLocator(event.target_element)) ) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.element_visible.name()))
				{
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ElementVisibleCondition(buildLocator(event.target_element)) ) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.element_clickable.name()))
				{
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ElementClickableCondition(buildLocator(event.target_element)) ) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.selection_on_page.name()))
				{
					// CONTAINS against all text on the page, so the selected text may appear
					// anywhere.
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ComparisonCondition(BinaryComparisons.CONTAINS, BrowserSources.TEXT_ON_PAGE, new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text))
				               ) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.selection_in_element.name()))
				{
					// The selected text must occur within the element's text; the next case
					// requires the element's text to equal it exactly.
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ComparisonCondition(BinaryComparisons.CONTAINS, new ElementLocatorDataSource(buildLocator(event.target_element), GetDomElementText.TEXT), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text))
				            		) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.selection_equals_element.name()))
				{
					new_step = new SingleActionStep(
				               new VerifyAction(
				            	   new ComparisonCondition(BinaryComparisons.EQUAL, new ElementLocatorDataSource(buildLocator(event.target_element), GetDomElementText.TEXT), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text))
				            		) 
				        		);		
				}
				else if (event.verify_type.equals(VerifyType.field_value.name()))
				{
					// Compares the element's live value attribute with the value captured when the
					// verify was added.
					new_step = new SingleActionStep(
			                                new VerifyAction(
			                                   new ComparisonCondition(BinaryComparisons.EQUAL, new ElementLocatorDataSource(buildLocator(event.target_element), new GetDomAttributeText(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "value"))), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.getElement().value))
					                           ) 
					        		 );		
				}
				else if (event.verify_type.equals(VerifyType.field_selected.name()) || event.verify_type.equals(VerifyType.field_not_selected.name()) )
				{
					// One condition type serves both cases; for field_not_selected it is inverted.
					ElementSelectedCondition cond = new ElementSelectedCondition(buildLocator(event.target_element));
					cond.setInverted(event.verify_type.equals(VerifyType.field_not_selected.name())) ;
					
					new_step = new SingleActionStep(
			                                new VerifyAction(cond) 
					        		 );		
				}
				else
				{
					Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - Unsupported verification type: " + event.verify_type);
				}
				break;
			}
			default:
				break;
			}				
		}
		catch (UnsupportedEventException e)
		{
			// The exception is always thrown before new_step is assigned, so new_step remains null
			// and nothing is inserted.
			Debug.log.out("RealBrowserTestcaseBuilder.processChangeEvent() - unable to build step for event:\n"+e.getEvent(), e);
		}
		
		// Only a non-null step is inserted; ignored event types leave it null.
		if (new_step != null) insertStep(event, new_step);
		
	}



	// Handles events from the recording start page.
	private void processRecordingPageEvent(RecordedBrowserEvent event)
	{
		// Change and click are checked independently; other start-page events are only recorded.
		if (event.type.equals(BrowserEventType.change))
		{
			// The user changed the starting URL.  Remember it for later.
			String name = event.target_element.attributes.get("name");
			// Only the field named user_site sets the starting URL; its latest value wins.
			if ("user_site".equals(name))   _starting_url = event.target_element.value;
		}
		
		if (event.type.equals(BrowserEventType.click))
		{
			String id   = event.target_element.attributes.get("id");
			
			if ("go".equals(id))
			{
				// Clicking "go" before a URL has been entered adds no step and leaves the
				// first-navigation flag unset.
				if (_starting_url == null) return;
				
				if (!_starting_url.startsWith("http"))
				{
					_starting_url = "http://" + _starting_url;
				}
				
				insertStep(event, new SingleActionStep(new GotoUrlAction(new FixedValueSource(_starting_url.getBytes()))));
				
				// If we add a "goto URL" action to the recording, then we don't need the listener to generate one.
				_first_navigation_recorded = true;
			}
		}
		
		
	}
	
	
	/**
	 * The think-time, iframe and metrics helpers handle the event before the step is added, and
	 * the metrics enabler also receives the new step. The step is tagged with the event id, added
	 * through addStep, and then highlighted for the user.
	 */
	void insertStep(RecordedBrowserEvent event, Step new_step)
	{
		_think_time_recorder.handleEvent(event);
		_iframe_detector.handleEvent(event);
		_metrics_enabler.handleEvent(event, new_step);
		
		new_step.setRecordedEventId(event.getId());
		
		addStep(new_step);
		
		_testcase.bringUserAttentionToSteps(Collections.singleton(new_step));
	}

	
	/**
	 * A click on an OPTION becomes a SelectOptionAction on its parent element, chosen by the
	 * option's text with an automatic context. Any other element, SELECT included, becomes a plain
	 * click.
	 */
	private SingleActionStep processClickEvent(RecordedBrowserEvent event) 
	{
		if (ElementTag.OPTION.equals(event.getElement().getTagName()))
		{
            return new SingleActionStep( new SelectOptionAction(buildLocator(event.target_element.parentElement), new FixedValueSource(DataSourceInitializer.createAutomaticContext(), event.target_element.text)) );
		}
		else if (ElementTag.SELECT.equals(event.getElement().getTagName()))
		{
		    return new SingleActionStep( new ClickElementAction(buildLocator(event.target_element)) );
		}
		else
		{
			return new SingleActionStep( new ClickElementAction(buildLocator(event.target_element)) );
		}
	}

	
	/**
	 * A text input becomes EnterTextAction with its current value. A single-select becomes a
	 * selection of its selected option's text. Multi-selects and all other elements return null,
	 * so they yield no step.
	 */
	private Step processChangeEvent(RecordedBrowserEvent event)  throws UnsupportedEventException
	{
		if (InputType.isTextInput(event.getElement()))
		{
			return new SingleActionStep( new EnterTextAction(buildLocator(event.target_element), event.getElement().value) );
		}
		else if (ElementTag.SELECT.equals(event.getElement().getTagName()))
		{
			if (event.getElement().hasAttribute("multiple"))   return null;
			else
			{
				return new SingleActionStep( new SelectOptionAction(buildLocator(event.target_element), new FixedValueSource(DataSourceInitializer.createAutomaticContext(), event.getElement().getSelectedOption().text)) );
			}
		}
		else
		{
			return null;
		}
	}
	
	
	// Walks up the parent chain until an element with non-empty text is found.
	private String findNonBlankElementText(Element element)
	{
		String text             = element.text;

		Element current_element = element;
		
		while ((text == null || text.length() == 0) && current_element.parentElement != null)
		{
			current_element = current_element.parentElement;
			text = current_element.text;
		}
		
		// Returns "" when no element up the chain has text.
		if (text == null) text = "";
		return text;
	}


	ElementLocator buildLocator(Element element)
	{
		// Takes the first suggested locator, so suggestLocators must return at least one; get(0)
		// on an empty list throws IndexOutOfBoundsException.
		return LocatorSuggestions.suggestLocators(element).get(0);
	}
	

	public SteppedTestcase getTestcase() { return _testcase; }

	
	public void finishRecording() 
	{
		// Only the metrics enabler needs to be told that recording has ended.
		_metrics_enabler.finishRecording();
	}

	
	/**
	 * Replaces any staged step that has not yet been added; the staged step is added by the next
	 * addStep call.
	 */
	public void stageCompoundStep(Step compound_step)
	{
		_staged_compound_step = compound_step;
	}
	
	
	public void addStep(Step step)
	{
		// The staged compound step is added even when the incoming step is itself compound and
		// gets rejected below.
		if (_staged_compound_step != null)
		{
			_testcase.addStep(_staged_compound_step);
			
			_current_compound_step_id = _staged_compound_step.toStepID();
			
			// Clear the staged step so it is added only once
			_staged_compound_step = null;
		}
		
		if (step instanceof CompoundStep)
		{
			Debug.log.out("RealBrowserTestcaseBuilder.addStep() - compound steps should be staged, not added.");
		}
		else
		{
			if (_current_compound_step_id == null)
			{
				_testcase.addStep(step);
			}
			else
			{
				// Finds the current compound step by id in a modification builder, appends a
				// one-element Steps to it, and commits the change to the testcase.
				SteppedTestcaseModificationBuilder testcase_modification = _testcase.newModificationBuilder();
				
				SteppedTestcaseModificationBuilder compound_step_modification = testcase_modification.find(_current_compound_step_id);
		
				compound_step_modification.modifyStructure(Modifications.append(Steps.toSteps(Collections.singleton(step))));
	
				_testcase.commit(testcase_modification);
			}
			
			// Updated only for non-compound steps that were actually added.
			_last_step_added = step;
		}
	}
	
	
	public boolean hasSteps()
	{
		// Requires at least one top-level step. An empty testcase reports false.
		if (_testcase.getChildSteps().size() > 0)   return true;
		else                                        return false;
	}


	public Step getLastStep() 
	{
		return _last_step_added;
	}
}
