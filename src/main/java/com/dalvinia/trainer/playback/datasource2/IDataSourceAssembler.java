package com.dalvinia.trainer.playback.datasource2;

/**
 * The context a {@link DataSource} writes its value to. Every kind of assembler
 * hands on the core {@link DataSourceAssembler} that collects the written bytes.
 */
public interface IDataSourceAssembler
{
    /**
     * @return the assembler that collects the output and caches each source's value.
     */
    DataSourceAssembler getAssembler();
}
