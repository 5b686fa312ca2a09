package com.peltanor.metrics.dto;

/**
 * The body of a failed dashboard API request.
 */
public class ErrorResponseDTO
{
    public final String error;
    public final String message;

    public ErrorResponseDTO(String error, String message)
    {
        this.error = error;
        this.message = message;
    }
}
