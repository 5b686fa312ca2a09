package com.dalvinia.trainer.playback.datasource2;

/**
 * The assembler type of sources that build HTTP requests; {@link DataSourceAssembler} is one.
 */
public interface Http extends IDataSourceAssembler
{
}
