package com.peltanor.controller.client;

/**
 * The stages a Controller passes through while it runs a test: it waits in IDLE, downloads the
 * repository, starts and runs the load test, and uploads results and report before it is IDLE again.
 */
public enum ControllerState
{
    IDLE,
    LOADING_REPO,
    STARTING_TEST,
    RUNNING_TEST,
    UPLOADING_RESULTS
}
