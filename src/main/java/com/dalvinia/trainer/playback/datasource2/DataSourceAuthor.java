package com.dalvinia.trainer.playback.datasource2;

/**
 * Who made a data source: a person or an automatic part of the program.
 */
public interface DataSourceAuthor
{
    /**
     * @return the name shown to the user.
     */
    String getName();
}
