/*
 * Receives notifications of retrieved parameter values and released dataset rows.
 */
package com.aldelix.param;

public interface ParameterProviderListener
{
    void valueRetrieved(  final ParamID id, final byte[] value );

    void rowReleased( String dataset );
}
