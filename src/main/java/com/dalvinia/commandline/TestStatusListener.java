/*
 * Prints load test process events to standard error as one-line messages, adding percent finished
 * and the LoadtestController's active user count for running and stopping events. A message is
 * skipped when its type and text match the previous event's.
 */
package com.dalvinia.commandline;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;

class TestStatusListener implements iProcessListener
{
	@Override
	public void update(ProcessEvent event) 
	{
		LoadtestController controller = LoadtestController.getInstance();

		String message = null;
		switch (event.getType())
		{
		case ProcessEvent.RUNNING:
			message = "Running:" + event.getPercentFinished() + "%" + " (" + controller.getActiveUsers() + " active users)";
			break;
		case ProcessEvent.STOPPING:
			message = "Stopping:" + event.getPercentFinished() + "%" + " (" + controller.getActiveUsers() + " active users)";
			break;
		case ProcessEvent.STARTING:
			message = "Starting...";
			break;
		case ProcessEvent.ERROR:
			message = "Test error: " + event.getMessage();
			break;
		case ProcessEvent.STATUS:
			message = "Status message: " + event.getMessage();
			break;
		default:
			message = "Update: " + event.getType() + "; " + event.getPercentFinished() + "; " + event.getMessage();
		}

		// Two RUNNING events at 40% with the same user count print once; a change in either the
		// type or the text prints again.
		if (event.getType() != _old_type || !_old_message.equals(message))
		{
			System.err.println(message);
		}
		
		_old_type = event.getType();
		_old_message = message;
	}
	
	/**
	 * Every built message is non-empty, so starting from an empty string lets the first event
	 * always print.
	 */
	private String _old_message = "";
	private int _old_type = 1;
}
