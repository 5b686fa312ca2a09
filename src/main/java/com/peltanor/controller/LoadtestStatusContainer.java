/*
 * Builds the LoadtestStatus shown to clients from two sources. HeadlessController's progress
 * listener calls update with each running status, and the active stepped test plan calls
 * testPlanStepProgress once this container is added as its listener. Each change copies the
 * current status, edits the copy and passes it to setStatus, which notifies listeners only when it
 * differs.
 */
package com.peltanor.controller;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.util.DateUtil;
import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.client.LoadtestStatus;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;

public class LoadtestStatusContainer implements ILiveTestPlanListener
{	
    private MethodDispatcher _listener_manger = new MethodDispatcher(LoadtestStatusChangeListener.class);
    protected LoadtestStatusChangeListener _listener = (LoadtestStatusChangeListener)MethodDispatcher.getImplementation(_listener_manger);

    LoadtestStatus _status = new LoadtestStatus();
	
	public LoadtestStatusContainer()	{  }
		
    public LoadtestStatus getStatus()	{ return _status; }
    
    /**
     * Replacing the dispatcher drops every listener added so far, not only the status;
     * HeadlessController calls this from init.
     */
    public void reset() {
    	_listener_manger = new MethodDispatcher(LoadtestStatusChangeListener.class);
    	_listener = (LoadtestStatusChangeListener)MethodDispatcher.getImplementation(_listener_manger);
    	_status = new LoadtestStatus();   	
    }
    
    public void setStatus(LoadtestStatus status)    {
        if ( !status.equals(_status) ) {
            _status = status;
            _listener.statusChanged(status);
        }
    }
    
    public void update(ControllerStatus cstatus, LoadtestController controller) {
    	// Works on a copy so that unchanged fields such as step names carry over and setStatus can
    	// compare old and new.
    	LoadtestStatus status = new LoadtestStatus(_status);
        
    	// Outside RUNNING_TEST, both time texts are cleared.
    	if (cstatus.getState().equals(ControllerState.RUNNING_TEST)) {
    		// elapsed
    		
    		LoadtestResult result = controller.getTestResult();
        	if (result == null) 
        		status.setTimeElapsedText("");
        	else
        		status.setTimeElapsedText(DateUtil.toDurationString(result.getDuration(), 1));
        		
        	// duration
            TestDurationConfiguration config = controller.getTestDurationConfiguration();
            	
            if (config == null) 
            	status.setTimeDurationText("");
            else if (result == null) 
            	status.setTimeDurationText("");
            else {
    		    // When the test configuration gives no estimate, the playback duration from system
    		    // properties is used, read as minutes.
    		    Duration duration = config.getEstimatedDuration(result.getLoadProfile());
    		    if (duration == null)
    		    	duration = new Duration(SystemProperties.getInstance().getPlaybackDuration(), Duration.Unit.MINUTES);
    		    	
    		    status.setTimeDurationText(DateUtil.toDurationString(duration.toMilliSeconds(), 1));
            }
        }
        else {
    		status.setTimeElapsedText("");
    		status.setTimeDurationText("");        	
        }
    	
    	setStatus(status);
    }
    
    @Override
    public void testPlanStepProgress(EventType event_type, IHumanReadableTestPlanStep step) {
    	LoadtestStatus status = new LoadtestStatus(_status);

   		switch(event_type) {   		
   		case STEP_IN_PROGRESS: {
   			// Remaining time is the step's end offset from test start minus the time elapsed. For
   			// a step starting at 60000 ms and lasting 120000 ms, at 100000 ms into the test this
   			// gives 60000 + 120000 - 100000 = 80000 ms.
   			long time_to_next_step_ms = step.getStartTimeMillis() + step.getDurationMillis() +
   				(LoadtestController.getInstance().getStartTime() - System.currentTimeMillis());

   			// Anything under one second, including negative values once the step has overrun,
   			// shows an ellipsis instead of a duration.
   			if (time_to_next_step_ms < 1000)
   				status.setTimeToNextStepText("...");
   			else
   				status.setTimeToNextStepText(DateUtil.toDurationString(time_to_next_step_ms, 1));
    			    		    			
		    status.setCurrentStepName(step.getName());
   			break;
   		}
   		// Any other event type leaves the copy as it was before it is passed to setStatus.
   		case STEP_UPCOMMING:
   			status.setNextStepName(step.getName());
   			break;
   		}
       	
    	setStatus(status);
    }
    
    public void addLoadtestStatusChangeListener(LoadtestStatusChangeListener listener) {
       	_listener_manger.addTarget(listener);
    }
    
    public void removeLoadtestStatusChangeListener(LoadtestStatusChangeListener listener) {
    	_listener_manger.removeTarget(listener);
    }
}
