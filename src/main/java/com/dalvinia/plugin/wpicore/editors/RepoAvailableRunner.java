package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.repository.Repository;

/**
 * Hands an editor the repository that finished opening, on the display thread.
 */
class RepoAvailableRunner implements Runnable
{
   RepoAvailableRunner(BaseRepositoryEditor editor, Repository repository)
   {
      _editor = editor;
      _repository = repository;
   }

   public void run()
   {
      _editor.repositoryAvailable(_repository);
   }

   private final BaseRepositoryEditor _editor;
   private final Repository _repository;
}
