/*
 * Opens a repository from its own file under a progress monitor, counting progress in bytes read.
 * Each read callback checks for cancellation, which comes out as InterruptedException. Read and
 * class-loading failures come out wrapped in InvocationTargetException, the forms that callers of
 * an IRunnableWithProgress expect.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.progress.CancelledOperationException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SingleRepositoryLoader implements IRunnableWithProgress {

	private final WptRepository _repository;

	public SingleRepositoryLoader(WptRepository repository) {
		Assert.isNotNull(repository);
		_repository = repository;
	}

	public void run(final IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		File file = _repository.getFile();
		int total_work = IProgressMonitor.UNKNOWN;
		// Work is counted in bytes. A file longer than Integer.MAX_VALUE falls back to UNKNOWN, so
		// a 3 GB file shows indeterminate progress.
		long file_length = file.length();
		if (file_length <= Integer.MAX_VALUE) {
			total_work = (int) file_length;
		}
		monitor.beginTask(TextFactory.getText("SingleRepositoryLoader.task",
				new Object[] { _repository.getShortName() }), total_work);
		try {
			_repository.open(file, new FileInputProgressListener() {
				
				public void bytesRead(int bytes_read, int offset, long total) {
					if (monitor.isCanceled()) {
						// Thrown out of the read callback to stop the open, then caught below and
						// turned into an InterruptedException.
						throw new CancelledOperationException();
					}
					monitor.worked(bytes_read);
				}
			});
		} catch (CancelledOperationException ce) {
			InterruptedException wrap_ie = new InterruptedException(ce.getLocalizedMessage());
			wrap_ie.initCause(ce);
			throw wrap_ie;
		} catch (IOException io) {
			throw new InvocationTargetException(io);
		} catch (ClassNotFoundException cnf) {
			throw new InvocationTargetException(cnf);
		}
		monitor.done();
	}

}
