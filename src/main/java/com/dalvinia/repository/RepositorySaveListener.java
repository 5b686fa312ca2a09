/*
 * Notified when saves are scheduled and completed, with the save-queue count, and when each save
 * starts.
 */
package com.dalvinia.repository;

public interface RepositorySaveListener {

    public void saveScheduled(int number_in_save_queue);

    public void saveStarted(WptRepository repository);
    
    public void saveCompleted(int number_in_save_queue);
}
