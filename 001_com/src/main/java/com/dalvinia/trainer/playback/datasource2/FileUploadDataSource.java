/*
 * Writes the bytes of an uploaded file into the HTTP request being assembled, finding the file by
 * a name that the child name source produces at write time. During reference replacement the name
 * source is rewritten. The upload is then kept as it is, rebuilt around the new name source, or
 * deleted along with it.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.FileContentProvider;

import java.util.Collection;
import java.util.Collections;

public class FileUploadDataSource extends AbstractCompoundDataSource<Http> implements DataSource<Http> {
	private final DataSource<Http> _name_source;
	public FileUploadDataSource(DataSourceInitializer init,DataSource name_source) {
		super(init);
		_name_source = name_source;
	}
	
	public void write(Http assembler) throws OutOfDataError {
		String filename = DataSourceAssembler.getValueAsString(assembler, _name_source);
		// File content comes from the backing user state's provider; a missing provider or an
		// unknown file name each stop assembly with an OutOfDataError before anything is written.
		FileContentProvider provider = assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState().getFileContentProvider();
		if(provider == null) {
			throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file_content_provider"));
		}
		byte[] file_contents = provider.getContent(filename);
		if(file_contents == null) {
			throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file",new Object[] { filename }));
		}
		assembler.getAssembler().write(file_contents);
	}
	
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		DataSource new_name_source = _name_source.replaceReferences(replacements);
		// The same instance coming back means nothing changed below, so this object is reused
		// instead of copied.
		if(new_name_source == _name_source) {
			return this;
		}
		else if(new_name_source == null) {
			return null;
		}
		else return new FileUploadDataSource(DataSourceInitializer.createCopyContext(this),new_name_source);
	}
	
	public Collection<DataSource<Http>> getReferences() {
		return Collections.singleton(_name_source);
	}
	
	public DataSource getNameSource() {
		return _name_source;
	}
	
	public String toString() {
		return TextFactory.getText("File_upload") + " "+ _name_source.toString();
	}
	
	private static final long serialVersionUID = 3984874991173219966L;
}
