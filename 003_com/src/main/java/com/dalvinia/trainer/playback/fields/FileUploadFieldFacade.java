package com.dalvinia.trainer.playback.fields;

public class FileUploadFieldFacade extends NameValueBinaryFieldFacade
{
  private static final String NAME_OF_FILENAME = FileUploadFieldData.COMPONENT_FILENAME;

  public FileUploadFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relativeUID, String name, FileUploadFieldData<?> source)
  {
    super(parent, relativeUID, name, source);
  }

  public BaseBinaryFieldFacade getFilename()
  {
    // Wraps the filename child using NAME_OF_FILENAME both as its relative identity and as its
    // display name.
    return wrapChild(new FieldFacadeRelativeUID(NAME_OF_FILENAME), NAME_OF_FILENAME, this.getFileUploadField().getFilenameField());
  }

  private FileUploadFieldData<?> getFileUploadField()
  {
    return (FileUploadFieldData<?>) this.getField();
  }
}
