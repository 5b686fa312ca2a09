package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.net.http.parsing.ParsingException;

/**
 * Thrown when the input of a {@link com.dalvinia.trainer.playback.datasource2.Transform} is not
 * in the form the transform expects.
 */
public class TransformationException extends ParsingException
{
    public TransformationException(String message)
    {
        super(message);
    }

    public TransformationException(Throwable cause)
    {
        super(cause);
    }

    public TransformationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
