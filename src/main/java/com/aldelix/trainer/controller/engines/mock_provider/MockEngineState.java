package com.aldelix.trainer.controller.engines.mock_provider;

/**
 * The states a simulated cloud engine passes through.
 */
enum MockEngineState
{
    /** Launched, not yet running. */
    PENDING,
    RUNNING,
    SHUTTING_DOWN,
    TERMINATED,
    /** Failed without being shut down. */
    SPLAT
}
