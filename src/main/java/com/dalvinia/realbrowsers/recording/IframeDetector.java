package com.dalvinia.realbrowsers.recording;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.actions.SelectDefaultFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * Watches for iframe events and adjusts the current container to track whether or not we're currently in a frame.
 */
public class IframeDetector {

	public IframeDetector(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}
	
	
	/**
	 * Here we handle making frame adjustments on the fly whenever the user switches frames.
	 */
	public void handleEvent(RecordedBrowserEvent event) {
		
		// Steps are added only when the frame state changes. Further events in the same frame add
		// nothing.
		if ( event.iframe ) {
			if ( event.frame_element == null ) {	// The event occurred inside a frame which we don't have an element definition for. The best we can do is create
													// an element specification that selects the frame using the event's url as the key attribute.
				if ( !event.document_id.equals(_last_frame_id) ) {
					// A repeated document id in a row is treated as a duplicate event.
					String xpath = "//iframe[@src=\"" + event.url + "\"]";
					_builder.addStep( new SingleActionStep(new SelectFrameAction(new ElementXPathLocator(new FixedValueSource<>(DataSourceInitializer.createAutomaticContext(), xpath)))));
					_last_frame_id = event.document_id;
				}
			} else if ( _last_frame_id == null ) {	// We are entering a frame from the top document.
				_builder.addStep( new SingleActionStep(new SelectFrameAction(_builder.buildLocator(event.frame_element))) );
				// From here on, the frame is identified by the event's document id.
				_last_frame_id = event.document_id;
			} else if ( !_last_frame_id.equals(event.document_id) ) {	// We have switched from one frame to another frame.
				// TODO Implement this.
				Debug.log.out("RealBrowserTestcaseBuilder.makeFrameAdjustments() - UNIMPLEMENTED: need to switch to a DIFFERENT frame");
				
			}
		} else {
			if ( _last_frame_id != null ) {	// We're switching from being inside a frame to being in the top-most document.
				// Leaving a frame returns playback to the top document before later steps run.
				_builder.addStep( new SingleActionStep(new SelectDefaultFrameAction()) );
			}
			// Cleared so that the next frame event is treated as entering from the top document.
			_last_frame_id = null;
			
		}
	}
	
	
	private RealBrowserTestcaseBuilder _builder;
	/**
	 * null means the top document.
	 */
	private Long _last_frame_id = null;
}
