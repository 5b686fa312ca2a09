package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.UploadFileManager;

/**
 * A data source which emits the path of the folder which houses uploaded files
 *
 */
public class FilePathDataSource extends AbstractDataSource<RealBrowser> {
	public FilePathDataSource(DataSourceInitializer init) {
		super(init);
	}
	
	/**
	 * Writes the absolute path of the upload base folder, encoded with the platform default
	 * charset.
	 */
	public void write(RealBrowser assembler) throws OutOfDataError {
		assembler.getAssembler().write(UploadFileManager.UPLOAD_BASE.getFile().getAbsolutePath().getBytes());
	}
	
	public String toString() {
		return TextFactory.getText("FilePathDataSource.description");
	}
	
	private static final long serialVersionUID = -6342797690658570912L;
}
