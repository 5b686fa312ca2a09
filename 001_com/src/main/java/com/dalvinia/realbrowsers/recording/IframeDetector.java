/*
 * Turns the iframe flag on each recorded event into frame-switching steps on the shared builder,
 * so playback enters a frame before events that happened inside it and leaves it afterwards. The
 * id of the document last switched into makes a run of events from one frame add a single select
 * step. Events must arrive in recording order, since each choice compares against the previous
 * event.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.actions.SelectDefaultFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

public class IframeDetector
{
    private RealBrowserTestcaseBuilder _builder;
    
    /**
     * Document id of the frame last selected, or null while recording is in the top-level
     * document.
     */
    private Long _last_frame_id = null;

    public IframeDetector(RealBrowserTestcaseBuilder builder)
    {
        _builder = builder;
    }
    
    public void handleEvent(RecordedBrowserEvent event)
    {
        if ( event.iframe)
        {
            if (event.frame_element == null)
            {
                //No frame element was recorded, so locate the frame by its src attribute.
                if (!event.document_id.equals(_last_frame_id))
                {
                    // Matches the iframe whose src equals the event url; for url a.html the path
                    // is //iframe[@src="a.html"].
                    String xpath = "//iframe[@src=\"" + event.url + "\"]";
                    _builder.addStep(new SingleActionStep(new SelectFrameAction(new ElementXPathLocator(new FixedValueSource<String>(
                            DataSourceInitializer.createAutomaticContext(), xpath)))));
                    _last_frame_id = event.document_id; //step will fail if frame couldn't be selected
                }
            } 
            else if (_last_frame_id == null)
            {
                // Uses the builder's locator for the recorded frame element, and only when no
                // frame is selected yet.
                _builder.addStep(new SingleActionStep(new SelectFrameAction(_builder.buildLocator(event.frame_element))));
                _last_frame_id = event.document_id;
            }
            else if (!_last_frame_id.equals(event.document_id))
            {
                Debug.log.out("RealBrowserTestcaseBuilder.makeFrameAdjustments() - UNIMPLEMENTED: need to switch to a DIFFERENT frame");
            }
        }
        else
        {
            // The return step is added once per exit, because the id is reset to null right after.
            if (_last_frame_id != null)
            {
                _builder.addStep(new SingleActionStep(new SelectDefaultFrameAction()));
            }
            _last_frame_id = null;
        }

    }

}
