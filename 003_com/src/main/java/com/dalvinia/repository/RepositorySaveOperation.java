/*
 * Writes one WptRepository to a destination file and then runs an optional completion callback.
 * saveAndNotify calls performSave, which wraps performSaveImpl so that any failure other than an
 * InterruptedIOException is logged and passed to TrainerFile.rethrowSaveException. The
 * implementation checks that the target can be written, writes either to a '~'-prefixed temporary
 * file beside the destination or straight to it, and swaps the result into place. Only then does
 * the repository's source become the destination.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileUtilities;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

public class RepositorySaveOperation {

	public RepositorySaveOperation(WptRepository repository,
			File destination,
			RepositorySaveCompletionOperation on_save_operation,
			iProcessListener listener) {
		_repository = repository;
		// With a null destination the repository's own file is used; if that is also null,
		// setDestination throws IllegalArgumentException.
		if (destination == null)
			destination = repository.getFile();
		setDestination(destination);
		_onsave = on_save_operation;
		_listener = listener;
	}

	public void performSave() throws IOException {
		// catch unexpected/unchecked (runtime) errors coming from save
		try {
			performSaveImpl();
		}
		catch (InterruptedIOException iioe) {
			// rethrown unchanged
			throw iioe;
		}
		catch (Throwable run_time_exception) {
			Debug.log.out(
					"RepositorySaveOperation.performSave() - unable to complete save operation:",
					run_time_exception);
			TrainerFile.rethrowSaveException(run_time_exception);
		}
	}

	public void saveAndNotify() throws IOException {
		performSave();
		// The callback runs only when performSave returns without throwing.
		notifyRepositorySaved();
	}

	public void notifyRepositorySaved() {
		if (_onsave != null)
			_onsave.repositorySaved(_repository);
	}

	private void performSaveImpl() throws IOException {
		String error_msg;
		if (_destination.exists() && !_destination.canWrite()) {
			error_msg = TextFactory.getText("RepositorySaveOperation.err_unwritable",
					_destination);
			throw new IOException(error_msg);
		}
		
		// Read-only mode blocks saving over the repository's own file, but saving to a different
		// file is still allowed.
		if (_destination.equals(_repository.getFile())
				&& !_repository.isWriteEnabled()) {
			error_msg = TextFactory.getText("RepositorySaveOperation.err_readonly_mode",
			                                _destination);
			throw new IOException(error_msg);
		}
	
		File temp = getTarget();

		try {
			_repository.saveTrainerFile(temp, _listener);
			safeRename(temp, _destination);
			// The source moves to the destination only after the write and the rename have both
			// succeeded.
			_repository.setSource(_destination);
		}
		catch (Throwable re) {
			if (!temp.equals(_destination))
				Debug.log.out("RepositorySaveOperation.performSave() - save incomplete, reverting");
			if (_listener != null)
				_listener.update(new ProcessEvent(null, 3, 0, re.getMessage()));
			// When the data was written in place, temp is the destination itself and is left on
			// disk.
			if (!temp.equals(_destination))
				temp.delete();
			TrainerFile.rethrowSaveException(re);
		}
	}

	protected File getTarget() throws IOException {
		File temp;
		// A temporary file is used only when backup-on-save is enabled and the destination already
		// exists; otherwise the destination is written directly.
		if (SystemProperties.getInstance().backupRepositoryOnSave() && _destination.exists()) {
			// Backup repository on save
			char tilda = '~';
			temp = File.createTempFile(tilda + _destination.getName(), null,
					                         _destination.getParentFile());
		}
		else {
			temp = _destination;
		}
		return temp;
	}
	
    private static void safeRename(File from, File to)
	throws IOException {
        // The direct-write case needs no rename.
        if (from.equals(to))
            return;
        if (!to.exists()) {
            FileUtilities.moveDataFile(from, to);
            return;
            }
        // createTempFile reserves a unique name in the target directory, and the file is deleted
        // so the move can create it.
        File backup = File.createTempFile(to.getName(), null, to.getParentFile());
        backup.delete();
        FileUtilities.moveDataFile(to, backup);
        try {
            FileUtilities.moveDataFile(from, to);
            }
        catch (IOException ioe) {
            to.delete();
            FileUtilities.moveDataFile(backup, to);
            throw ioe;
        }
        // A backup that cannot be deleted is reported as a failure even though the new file is
        // already in place.
        if (!backup.delete())
            throw new IOException("Unable to remove backup " + backup);
    }

	public void setDestination(File destination) {
		if (destination == null)
			throw new IllegalArgumentException();
        _destination = destination;
    }

	public File getDestination() {
		return _destination;
	}

	public RepositorySaveCompletionOperation getSaveCompletionOperation() {
		return _onsave;
	}


	public final WptRepository _repository;
	private File _destination;
	private final iProcessListener _listener;
	private final RepositorySaveCompletionOperation _onsave;
}
