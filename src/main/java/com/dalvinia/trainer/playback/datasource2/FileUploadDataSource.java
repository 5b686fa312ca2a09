/*
 * Writes the bytes of a file to the output, with the file name supplied at write time by another
 * data source. The name is resolved to a string, and the content comes from the file content
 * provider of the backing user state. Reference replacement rebuilds the source around a replaced
 * name source.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.FileContentProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * This implementation of a data source writes the contents of the file whose name is supplied by another data source
 */
public class FileUploadDataSource extends AbstractCompoundDataSource<Http>
    implements DataSource<Http>
{
    public FileUploadDataSource(DataSourceInitializer init,
                                DataSource name_source)
    {
        super(init);
        _name_source = name_source;
    }

    public void write(Http assembler)
            throws OutOfDataError
    {
        String filename = DataSourceAssembler.getValueAsString(assembler, _name_source);
        FileContentProvider provider =
                 assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState().getFileContentProvider();
        // A missing provider and a missing file both surface as OutOfDataError, so playback
        // reports them as absent data.
        if (provider == null)
        {
            throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file_content_provider"));
        }

        byte[] file_contents = provider.getContent(filename);
        if (file_contents == null)
        {
            throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file", new Object[] {filename}));
        }
        // The file bytes are written unchanged.
        assembler.getAssembler().write(file_contents);
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
    {
        // Returning this when nothing changed keeps identity, and a null name source means it was
        // removed, so this source is removed too.
        DataSource new_name_source = _name_source.replaceReferences(replacements);
        if (new_name_source == _name_source)
        {
            return this;
        }
        if (new_name_source == null)
        {
            return null;
        }

        // A copy context is used so the new instance starts out like this one.
        return new FileUploadDataSource(DataSourceInitializer.createCopyContext(this),
                                        new_name_source);
    }

    public Collection<DataSource<Http>> getReferences()
    {
        return Collections.singleton(_name_source);
    }

    public DataSource getNameSource()
    {
        return _name_source;
    }

    public String toString()
    {
        return TextFactory.getText("File_upload") + " " + _name_source.toString();
    }

    private final DataSource<Http> _name_source;
    private static final long serialVersionUID = 3984874991173219966L;

}
