package com.dalvinia.repository;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Saves a WptRepository to a destination file, optionally through a
 * temporary file so that the existing file is not lost on failure.
 */
public class WptRepositorySaveOperation extends RepositorySaveOperation {
	public final WptRepository _repository;
	private File _destination;
	private final RepositorySaveCompletionOperation _onsave;
	private final iProcessListener _listener;
	public WptRepositorySaveOperation(final WptRepository repo,File destination,RepositorySaveCompletionOperation onsave,final iProcessListener listener){
		this._repository=repo;
		if(destination==null){
			destination=repo.getSource();
		}
		setDestination(destination);
		this._onsave=onsave;
		_listener = listener;
	}
	@Override
	public Repository getRepository(){
		return _repository;
	}

	/**
	 * Perform a save NOW. Note that this might take a long time to complete.
	 */

	@Override
	public void performSave() throws IOException{
		try{
			performSaveImpl();
		} catch (final InterruptedIOException iie){
			//Interruption is rethrown without logging.
			throw iie;
		} catch (final Throwable t){
			Debug.log.out("RepositorySaveOperation.performSave() - unable to complete save operation:", t);
			TrainerFile.rethrowSaveException(t);
		}
	}

	/**
	 * Perform a save AND NOTIFY ANY WAITING CLASSES of the save completion.
	 */
	@Override
	public void saveAndNotify() throws IOException{
		performSave();
		notifyRepositorySaved();
	}
	@Override
	public void notifyRepositorySaved(){
		if(_onsave!=null){
			_onsave.repositorySaved(_repository);
		}
	}

	/**
	 * Checks that the destination may be written, saves to the target file
	 * and moves it to the destination. On failure the target file is deleted.
	 */
	private void performSaveImpl() throws IOException {

		if(_destination.exists() && !_destination.canWrite()) {
			throw new IOException(TextFactory.getText("RepositorySaveOperation.err_unwritable",new Object[]{_destination}));
		}

		//Check if the destination repository is in read-only mode. If it is, it is refused.
		if(_destination.equals(_repository.getSource()) && !_repository.isWriteEnabled()) {
			throw new IOException(TextFactory.getText("RepositorySaveOperation.err_readonly_mode",new Object[]{_destination}));
		}

		final File target=getTarget();
		try{
			_repository.saveTrainerFile(target,_listener);
			safeRename(target,_destination);

		} catch (final Throwable t){
			//If the temporary file was used, we should remove the file.
			if(!target.equals(_destination)){
				Debug.log.out("RepositorySaveOperation.performSave() - save incomplete, reverting");
			}
			if(_listener!=null){
				_listener.update(new ProcessEvent(null,3,0,t.getMessage()));
			}
			if(!target.equals(_destination)){
				target.delete();
			}
			TrainerFile.rethrowSaveException(t);
		}
	}

	/**
	 * Returns the file the serializer should save the repository to.
	 * Depending on the behavior of the auto-backup-on-save system property
	 * and the existence of the file, this may be a temporary file used
	 * for sequencing the save operation or the given file itself.
	 */
	protected File getTarget() throws IOException {
		if(SystemProperties.getInstance().backupRepositoryOnSave() && _destination.exists()){
			// save to a temporary file next to the destination first, so the
			// existing file is kept until the save has succeeded
			//

			return File.createTempFile('~'+_destination.getName(),null,_destination.getParentFile());
		} else {
			// if the _destination file does not exist, there is nothing that could be
			// backed up, so we save to the file itself
			//

			return _destination;
		}
	}

	/**
	 * Moves the source file to the destination in a manner
	 * designed to prevent a loss of existing data on failure. If a
	 * file already exists at the given destination, that file is moved
	 * to a backup name, then the source file is moved into the
	 * destination's filename. If this operation succeeds, the backup is
	 * deleted.
	 *		- will throw an exception if unable to move file
	 */
	private static void safeRename(final File source,final File destination) throws IOException{
		File dest_backup;
		//If both source and destination are the same, then
		//file rename would fail - this is a safeguard for that
		if (source.equals(destination)){
			return;
		}

		// handle the case where no destination exists and perform a standard move
		if(!destination.exists()) {
			FileUtilities.moveDataFile(source,destination);
			return;
		}

		// handle the case where destination exists and we want to wrap the whole thing
		//  in a backup for safety
		//
		dest_backup = File.createTempFile(destination.getName(), null, destination.getParentFile());

		dest_backup.delete();

		// move destination to backup
		FileUtilities.moveDataFile(destination,dest_backup);

		// move temp repository on
		try {
			FileUtilities.moveDataFile(source,destination);
		} catch(final IOException ie) {
			// something horrible happened in the move of the file -- restore the original
			//  file from the backup and rethrow the error
			destination.delete();
			FileUtilities.moveDataFile(dest_backup,destination);
			throw ie;
		}

		// if we get this far, everything succeeded so let's not leave garbage around
		// and explode if don't have delete permission
		if(!dest_backup.delete()) {
			throw new IOException("Unable to remove backup "+dest_backup);
		}
	}


	@Override
	public void setDestination(final File destination) {
		if(destination==null){
			throw new IllegalArgumentException();
		}
		_destination=destination;
	}
	@Override
	public File getDestination() {
		return _destination;
	}
	@Override
	public RepositorySaveCompletionOperation getSaveCompletionOperation() {
		return _onsave;
	}
}
