package com.dalvinia.trainer.playback;

/**
 * How SSL connections to the servers under test are made.
 */
public interface SslConnectionPreferences
{
    /**
     * @return the protocol name passed to {@link javax.net.ssl.SSLContext#getInstance(String)}.
     */
    String getProtocol();

    /**
     * The preferences used unless the user chose others.
     */
    SslConnectionPreferences DEFAULT_CONNECTION_PREFERENCES = () -> "TLS";
}
