package com.dalvinia.plugin.wpicore.editors;

/**
 * Closes a load test result's editor on the display thread once the result is removed.
 */
class ResultsClosedRunner implements Runnable
{
   ResultsClosedRunner(BaseTestResultEditor editor)
   {
      _editor = editor;
   }

   public void run()
   {
      _editor.testResultsClosed();
   }

   private final BaseTestResultEditor _editor;
}
