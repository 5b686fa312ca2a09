package com.dalvinia.trainer.playback.fields;

public class FileUploadFieldFacade extends NameValueBinaryFieldFacade
{
  public FileUploadFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relativeUID, String name, FileUploadFieldData<?> source)
  {
    super(parent, relativeUID, name, source);
  }

  public BaseBinaryFieldFacade getFilename()
  {
    // Wraps the filename child using NAME_OF_VALUE both as its relative identity and as its
    // display name.
    return wrapChild(new FieldFacadeRelativeUID(NAME_OF_VALUE), NAME_OF_VALUE, this.getFileUploadField().getFilenameField());
  }

  private FileUploadFieldData<?> getFileUploadField()
  {
    return (FileUploadFieldData<?>) this.getField();
  }
}
