/*
 * Checked I/O exception for failures while decompressing Brotli data, built from a message, a
 * cause, or both.
 */
package com.dalvinia.net.http.exceptions;

import java.io.IOException;

/**
 *  Exception generated when attempting decompressing of Brotli data.
 *
 */
public class BrotliDecompressionException extends IOException
{
    private static final long serialVersionUID = 1L;

    public BrotliDecompressionException(String message) { super(message); }

    public BrotliDecompressionException(String message, Throwable cause) { super(message, cause); }

    /**
     * With no message given, the detail message comes from the cause's toString, or stays null
     * when the cause is null.
     */
    public BrotliDecompressionException(Throwable cause) { super(cause); }
}
