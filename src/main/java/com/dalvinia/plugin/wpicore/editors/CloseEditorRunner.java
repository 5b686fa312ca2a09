package com.dalvinia.plugin.wpicore.editors;

/**
 * Closes an editor on the display thread.
 */
class CloseEditorRunner implements Runnable
{
   CloseEditorRunner(BaseRepositoryEditor editor)
   {
      _editor = editor;
   }

   public void run()
   {
      _editor.close();
   }

   private final BaseRepositoryEditor _editor;
}
