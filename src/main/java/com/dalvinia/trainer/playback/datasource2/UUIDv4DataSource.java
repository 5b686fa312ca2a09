/*
 * Writes a newly generated random version 4 UUID, as the bytes of its text form, on every call to
 * write, so two writes of the same source give different values.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.UUID;

/**
 * A DataSource that represents a version 4 UUID
 */
public class UUIDv4DataSource<Implementation extends IDataSourceAssembler>
                       extends AbstractDataSource<Implementation>
                       implements Serializable
{
    private static final long serialVersionUID = 1723871441368933564L;
    
    public UUIDv4DataSource(final DataSourceInitializer init)
    {
        super (init);
    }

    @Override
    public void write(final Implementation assembler) throws OutOfDataError
    {
        // The text form has 36 characters (hex digits and hyphens), encoded with the platform
        // default charset by getBytes().
        assembler.getAssembler().write(UUID.randomUUID().toString().getBytes());
    }

    @Override
    public String toString()
    {
        return TextFactory.getText("UUIDv4DataSource.name");
    }
}
