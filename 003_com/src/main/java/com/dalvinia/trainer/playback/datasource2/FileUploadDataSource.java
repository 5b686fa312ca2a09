package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * A DataSource that evaluates to the contents of a file.
 * <p>
 * The file name is supplied by another DataSource; the content is then
 * retrieved from the user state's file content provider.
 *
 */
public class FileUploadDataSource extends AbstractCompoundDataSource
implements DataSource
{
  private final 	DataSource	_name_source;
  private static final long serialVersionUID = 3984874991173219966L;

  /**
   * @param params parameters
   * @param name_source  source of the file name
   */
  public FileUploadDataSource(final DataSourceInitializer params, final DataSource name_source)
  {
    super(params);
    _name_source    = name_source;
  }

  /**
   * The name is evaluated first, then its content is fetched. Null content becomes an
   * OutOfDataError that names the file.
   */
  @Override
  public void write(final DataSourceAssembler asm)
    throws OutOfDataError
  {
    final String name = asm.getValueAsString(_name_source);
    final byte[] content = asm.getUserState().getFileContentProvider().getContent(name);
    if (null == content)
    {
      throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file", name));
    }
    asm.write(content);
  }
  @Override
  protected
  DataSource wrapChildReplacements(final DataSourceReplacementContext replContext)
  {
    // Returns this when the name source is unchanged, so identity tells callers nothing was
    // replaced.
    final DataSource rename_source = _name_source.replaceReferences(replContext);

    if (rename_source == _name_source)
      return this;

    final FileUploadDataSource res =
      new FileUploadDataSource(DataSourceInitializer.createCopyContext(this), rename_source);
    return res;
  }

  @Override
  public Collection<DataSource> getReferences()
  {
    // The name source is the only child.
    return Collections.singleton(_name_source);
  }

  public DataSource getNameSource()
  {
    return _name_source;
  }

  @Override
  public String toString()
  {
    return TextFactory.getText("File_upload") + " " + _name_source.toString();
  }
}
