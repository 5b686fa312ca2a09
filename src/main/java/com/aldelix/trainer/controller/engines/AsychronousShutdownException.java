package com.aldelix.trainer.controller.engines;

/**
 * Thrown from {@link CloudEngineConfiguration#initiateShutdown() CloudEngineConfiguration.initiateShutdown}
 * to indicate that shutdown should proceed asynchronously.
 */
public class AsychronousShutdownException extends RuntimeException
{
    /**
     * Fixed serial version; the exception carries no message or cause, since the type alone
     * signals the asynchronous path.
     */
    private static final long serialVersionUID = 7618242016756987541L;
}
