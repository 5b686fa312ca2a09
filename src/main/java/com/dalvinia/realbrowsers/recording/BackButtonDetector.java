/*
 * Keeps its own copy of the browser history and a cursor into it, built from onCommitted
 * navigation events, to recognise back and forward presses. A forward_back navigation whose url
 * matches the entry just before or after the cursor becomes a Back or Forward step with metrics on
 * and moves the cursor. Any other top-level navigation is pushed as new history. Null is returned
 * when the event is no such press.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.util.ArrayList;
import java.util.List;

public class BackButtonDetector
{
    private List<String> _urls_visited = new ArrayList<>();
    /**
     * Index of the current page in _urls_visited; -1 while the list is empty.
     */
    private int _current_url = -1;
    
    public Step checkForBackButtonPress(RecordedBrowserEvent event)
    {
        if (!event.type.equals(BrowserEventType.onCommitted)) return null;
        //frame navigation can produce addtional onCommitted events
        if ("auto_subframe".equals(event.transitionType)) return null;
        
        Step new_step = null;
        // A forward_back event matching neither neighbour returns null and leaves the history as
        // it is.
        if (event.transitionQualifiers != null && event.transitionQualifiers.contains("forward_back"))
        {
            if (event.url.equals(getPreviousURL()))
            {
                new_step = new SingleActionStep(new BackAction());
                new_step.setMetricsEnabled(true);
                _current_url--;
            }
            else if (event.url.equals(getNextURL()))
            {
                new_step = new SingleActionStep(new ForwardAction());
                new_step.setMetricsEnabled(true);
                _current_url++;
            }
        }
        else
        {
            navigate(event);
        }
        return new_step;
    }
    
    private String getPreviousURL()
    {
        if (_current_url <= 0) return null;
        return _urls_visited.get(_current_url -1);
    }

    private String getNextURL()
    {
        // With history [a, b, c] and cursor 1, the previous url is a and the next is c.
        if (_current_url + 1 < _urls_visited.size()) return _urls_visited.get(_current_url + 1);
        return null;
    }
    
    private void navigate(RecordedBrowserEvent event)
    {
        //any navigation by the user after using the back button must clear the remaining items in the url stack. This is browser behavior.
        while (_current_url < _urls_visited.size() - 1)
        {
            _urls_visited.remove(_urls_visited.size() - 1);
        }
        _urls_visited.add(event.url);
        _current_url++;
    }

}
