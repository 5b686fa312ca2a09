/*
 * Declares an empty marker subtype of DataSource, adding no methods.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * Passes its type parameter through to DataSource unchanged.
 */
public interface StatelessDataSource<Implementation> extends DataSource<Implementation>
{
}
