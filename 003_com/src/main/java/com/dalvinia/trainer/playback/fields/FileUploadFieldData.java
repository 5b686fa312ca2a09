/*
 * Name/value field data that adds a filename part, all three being fields over the same source
 * buffer.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileUploadFieldData<F extends ParsedBinaryFieldData> extends BaseNameValueFieldData<F>
{
  public FileUploadFieldData(ByteBuffer src, int offset, F name, F value, F filename)
  {
    super(src, offset, name, value);

    // Rejects a filename whose source offset and length fall outside the range from 0 to
    // src.remaining().
    Coordinates1D.validateRangeContainsRange(0, src.remaining(), filename.getSourceOffset(), filename
        .getSourceLength());

    _filename = filename;
  }

  @Override
  public Collection<F> getChildren()
  {
    return Arrays.asList(this.getNameField(), this.getValueField(), this.getFilenameField());
  }

  @Override
  public Map<String, F> getComponents()
  {
    // Keys are the component labels, and HashMap gives them no order, whereas getChildren returns
    // name, value and filename in that order.
    Map<String, F> components = new HashMap<String, F>(3);

    components.put("Name", this.getNameField());
    components.put("Value", this.getValueField());
    components.put(COMPONENT_FILENAME, this.getFilenameField());

    return components;
  }

  public F getFilenameField()
  {
    return _filename;
  }

  @Override
  public boolean isContentEqual(FieldData field)
  {
    if (!super.isContentEqual(field))
    {
      return false;
    }

    // The cast runs only after the base comparison has passed, and the filename is compared last.
    FileUploadFieldData<?> fileupload = (FileUploadFieldData<?>) field;
    return _filename.isContentEqual(fileupload._filename);
  }

  private final F _filename;

  public static final String COMPONENT_FILENAME = "Filename";
}
