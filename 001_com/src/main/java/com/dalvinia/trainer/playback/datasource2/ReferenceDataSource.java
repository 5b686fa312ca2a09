package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * A data source that is a reference to another data source. Writing it
 * writes the referenced source; an optional name is used for display.
 */
public class ReferenceDataSource<Implementation extends IDataSourceAssembler>
    extends AbstractCompoundDataSource<Implementation> {

    /**
     * Constructs an object to wrap
     * @param init init of the source
     * @param source the source to reference
     * @param name the display name of the reference, may be null
     * @throws NullPointerException if the source is null
     */
    public ReferenceDataSource(
        DataSourceInitializer init,
        DataSource<Implementation> source,
        String name
    ) {
        super(init);
        // A null source is rejected here rather than when the reference is written.
        if (source == null) {
            throw new NullPointerException("source");
        }
        _source = source;
        _name = name;
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError {
        DataSourceAssembler.write(assembler, _source);
    }

    public DataSource<Implementation> getSource() {
        return _source;
    }

    @Override
    protected DataSource wrapChildReplacements(
        final DataSourceReplacementContext replacements
    ) {
        DataSource replacement = _source.replaceReferences(replacements);
        // A copy keeps the display name. When the referenced source is unchanged, this instance is
        // returned.
        if (replacement != _source) {
            return new ReferenceDataSource<Implementation>(
                DataSourceInitializer.createCopyContext(this),
                replacement,
                _name
            );
        } else {
            return this;
        }
    }


    /**
     * Gets references maintained by the data source
     * @return The data source this data source is attached to
     */
    @Override
    public Collection<DataSource<Implementation>> getReferences() {
        return Collections.<DataSource<Implementation>>singleton(_source);
    }

    @Override
    public String toString() {
        // Without a name, the class's simple name is shown.
        if (_name == null) {
            return getClass().getSimpleName();
        } else {
            return TextFactory.getText("Reference:")+' '+_name;
        }
    }

    private final DataSource<Implementation> _source;
    private final String _name;

    static final private long serialVersionUID=-1576443944321653118L;
}
