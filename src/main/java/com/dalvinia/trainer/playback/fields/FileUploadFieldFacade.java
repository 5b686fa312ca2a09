/*
 * Facade for a file-upload name-value field that adds a filename child with its own translated
 * label.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

/**
 * <p>Presents an INameValuePair as a MVC facade, with friendly translated names and values.</p>
 *
 */
public class FileUploadFieldFacade
		extends NameValueBinaryFieldFacade
{
	public FileUploadFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, FileUploadFieldData<?> field)
	{
		super(parent, relative_uid, name, field);
	}
	
	@Override
	protected String translateComponentId(String key)
	{
		// Only the filename key is handled here; every other component key keeps the parent's
		// translation.
		if (FileUploadFieldData.COMPONENT_FILENAME.equals(key))
			return TextFactory.getText("File_name");
		return super.translateComponentId(key);
	}

	public BaseBinaryFieldFacade getFilename()
	{
		// Wraps the data's filename leaf as a child with relative UID "Filename" and the
		// translated label.
		return wrapChild(new FieldFacadeRelativeUID(FileUploadFieldData.COMPONENT_FILENAME),
				translateComponentId(FileUploadFieldData.COMPONENT_FILENAME),
				(ParsedBinaryFieldData) getFileUploadField().getFilenameField());
	}
	
	private FileUploadFieldData<?> getFileUploadField()
	{
		return (FileUploadFieldData<?>) getField();
	}
}
