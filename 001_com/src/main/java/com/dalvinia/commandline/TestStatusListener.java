/*
 * Turns load test process events into one-line status messages on standard error, choosing the
 * text by event type. Progress messages also include the controller's current active user count. A
 * message is printed only when its type or text differs from the previous event's, so repeated
 * identical updates are suppressed.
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
        String        message    = "";
        int           type       = event.getType();
        LoadtestController controller = LoadtestController.getInstance();

        if (type == 0)
          {
            message = "Starting...";

          }
        else if (type == 1)
          {
            message = "Running:" + event.getPercentFinished() + "% (" + controller.getActiveUsers() + " active users)";

          }
        else if (type == 2)
          {
            message = "Stopping:" + event.getPercentFinished() + "% (" + controller.getActiveUsers() + " active users)";

          }
        else if (type == 3)
          {
            message = "Test error: " + event.getMessage();

          }
        else if (type == 4)
          {
            message = "Status message: " + event.getMessage();

          }
        else
          {
            message = "Update: " + event.getType() + "; " + event.getPercentFinished() + "; " + event.getMessage();
          }

        // Every branch builds a non-empty message, so the first event always differs from the
        // initial "" and is printed. Two consecutive "Running" events at 40% with the same user
        // count print only once.
        if ((type != _old_type) || (! _old_message.equals(message)))
            System.err.println(message);

        _old_type    = type;
        _old_message = message;
      }

    private String _old_message = "";
    private int    _old_type    = 1;
  }
