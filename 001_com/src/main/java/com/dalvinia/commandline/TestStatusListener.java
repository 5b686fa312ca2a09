package com.dalvinia.commandline;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;

class TestStatusListener implements iProcessListener
  {
    @Override
    public void update(ProcessEvent t)
      {
        // Types 0 to 4 get fixed labels; any other type prints its raw type, percentage and
        // message.
        String        message    = "";
        int           type       = t.getType();
        LoadtestController controller = LoadtestController.getInstance();

        if (type == 0)
          {
            message = "Starting...";

          }
        else if (type == 1)
          {
            message = "Running:" + t.getPercentFinished() + "% (" + controller.getActiveUsers() + " active users)";

          }
        else if (type == 2)
          {
            message = "Stopping:" + t.getPercentFinished() + "% (" + controller.getActiveUsers() + " active users)";

          }
        else if (type == 3)
          {
            message = "Test error: " + t.getMessage();

          }
        else if (type == 4)
          {
            message = "Status message: " + t.getMessage();

          }
        else
          {
            message = "Update: " + t.getType() + "; " + t.getPercentFinished() + "; " + t.getMessage();
          }

        // A line is printed only when the type or the text changes, so repeated identical progress
        // updates print once.
        if ((type != _old_type) || (! _old_message.equals(message)))
            System.err.println(message);

        _old_type    = type;
        _old_message = message;
      }

    private String _old_message = "";
    /**
     * These start as type 1 with an empty message; every built message is non-empty, so the first
     * event always prints.
     */
    private int    _old_type    = 1;
  }
