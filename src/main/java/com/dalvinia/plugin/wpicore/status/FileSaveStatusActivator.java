package com.dalvinia.plugin.wpicore.status;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.WptRepository;

import org.eclipse.swt.widgets.Display;

/**
 * Performs Status View state management, listens to save progress events used to control if the UI is displayed.
 * Delays switching from this view after a certain amount of time. <br \>
 * Manages adding and removing the status panel for files opening and saving.
 *
 * @see StatusView
 */
public class FileSaveStatusActivator implements RepositorySaveListener {


	FileSaveStatusActivator( StatusView file_save_status ){
		_status_view = file_save_status;
		// add to progress manager
		RepositoryManager.getInstance().addSaveProgressListener( this );
	}

	void dispose() {
		// remove from progress manager
		RepositoryManager.getInstance().removeSaveProgressListener( this );
	}


	@Override
	synchronized public void saveCompleted(int count) {
		// Non-positive counts are ignored, so the counters only grow until the delayed reset.
		if( count <= 0 ){ return; }
		_completed += count;
		_status_view._file_save_panel.fileCountUpdated();
	}

	/**
	 * If all scheduled saves have completed, switches the status view back to the
	 * memory panel after a delay, unless more saves are scheduled meanwhile.
	 * @param display see getDisplay()
	 */
	void updateViewVisibility( Display display ) {
		// Snapshot compared inside the timer to detect saves scheduled during the delay.
		// fileCountUpdated calls this while holding this object's lock.
		final int last_scheduled = _scheduled;
		if( last_scheduled == _completed ){
			// Delay switching to the other panel (only running operation)
			display.timerExec( IDLE_SWITCH_VIEW_DELAY_MS, new Runnable(){
				@Override
				public void run() {
					// Runs on the UI thread after the delay. Holding this lock keeps the counters
					// from changing between the check and the reset.
					synchronized (FileSaveStatusActivator.this) {
						// Abort if new files scheduled since this timer startup.
						if( last_scheduled != _scheduled ) return;
						if( ! _status_view.isDisposed() ){
							// Locks the view as saveStarted does, so the panel is not disposed and
							// nulled while currentlySaving runs.
							synchronized (_status_view) {
								_status_view.switchToMemory();
								if( _status_view._file_save_panel != null ) {
									_status_view._file_save_panel.dispose();
									_status_view._file_save_panel = null;
								}
							}
						}
						// Both counters restart at zero, so the next batch reports its own totals.
						_scheduled = 0;
						_completed = 0;
					}
				}} );
		}
	}

	@Override
	public void saveScheduled(int count) {
		if( count <= 0 ){ return; }
		synchronized (this) {
			_scheduled += count;
		}
		// syncExec makes the caller wait until the UI thread has switched panels, so
		// _file_save_panel exists before fileCountUpdated below.
		if( ! _status_view.isTopControl( FileSaveStatusPanel.class ) ){
			getDisplay().syncExec( new Runnable(){
				@Override
				public void run() {
					_status_view.switchToFileSave();
				}} );
		}
		synchronized (this) {
			_status_view._file_save_panel.fileCountUpdated();
		}
	}


	private Display getDisplay() {
		return _status_view.getSite().getShell().getDisplay();
	}

	@Override
	public void saveStarted(WptRepository repo) {
		// Uses the view's lock, not this object's, matching the timer that disposes the panel.
		synchronized (_status_view) {
			_status_view._file_save_panel.currentlySaving( repo );
		}
	}

	int _scheduled = 0;
	int _completed = 0;
	final StatusView _status_view;
	/**
	 * 10000 ms, so the save panel stays visible for ten seconds after the last save completes.
	 */
	private static final int IDLE_SWITCH_VIEW_DELAY_MS = 10000;
}
