package com.dalvinia.trainer.playback.datasource2.management;

/**
 * Picks out data sources, such as those to remove from a testcase.
 */
public interface DataSourceSelector<T>
{
    /**
     * @return true if source is one of those wanted.
     */
    boolean select(T source);
}
