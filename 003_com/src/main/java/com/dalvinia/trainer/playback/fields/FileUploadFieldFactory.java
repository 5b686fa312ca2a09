/*
 * Builds file-upload fields: callers set the name, value and filename slices, then createField
 * builds a FileUploadFieldData from them and registers it with any parent factory.
 */
package com.dalvinia.trainer.playback.fields;

public class FileUploadFieldFactory extends FieldFactory
{
  public FileUploadFieldFactory(ListFieldFactory parent, int offset, int length)
  {
    super(parent, offset, length);
  }

  public FileUploadFieldFactory(BinaryValueFieldData instance, int offset, int length)
  {
    super(instance, offset, length);
  }
  
  public FileUploadFieldFactory(ComponentFieldFactory parent, int offset, int length, String name)
  {
    super(parent,offset,length,name);
  }

  public void setName(int offset, int length)
  {
    // Offsets are relative to this factory's slice, because getValue() returns a duplicate already
    // positioned at its start.
    this._name = this.createLeaf(FileUploadFieldFactory.validateConstraints(this.getValue(),offset,length), offset);
  }

  public void setValue(int offset, int length)
  {
    this._value = this.createLeaf(FileUploadFieldFactory.validateConstraints(this.getValue(), offset,length), offset);
    _value.addType(FieldType.FileUpload);
  }

  public void setFilename(int offset, int length)
  {
    this._filename = this.createLeaf(FileUploadFieldFactory.validateConstraints(this.getValue(), offset,length), offset);
  }

  @Override
  protected ParsedBinaryFieldData generateField()
  {
    // All three setters must have run first. A missing filename leaves a null that the
    // FileUploadFieldData constructor dereferences when it checks the range.
    FileUploadFieldData<ParsedBinaryFieldData> field = new FileUploadFieldData<ParsedBinaryFieldData>(this.getValue(), _offset, _name, _value, _filename);
    field.addType(FieldType.FileUpload);
    return field;
  }

  private ParsedBinaryFieldData _name;
  private ParsedBinaryFieldData _value;
  private ParsedBinaryFieldData _filename;
}
