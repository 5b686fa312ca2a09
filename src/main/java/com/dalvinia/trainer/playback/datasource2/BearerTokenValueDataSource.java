package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.IUserStateElement;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data source for Bearer authorization token values.
 * Reads a variable value and writes it as a Bearer token.
 * If the value already starts with the Bearer prefix, it's written as-is.
 * Otherwise, the prefix is added before writing.
 */
public class BearerTokenValueDataSource extends UserStateSource<Http>
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(BearerTokenValueDataSource.class.getName());
    private static final String AUTH_HEADER_PREFIX = "Authorization:";
    
    public static final String DEFAULT_BEARER_PREFIX = "Bearer ";
    
    private final String prefix;
    
    public BearerTokenValueDataSource(DataSourceInitializer init, String variableName)
    {
        this(init, variableName, DEFAULT_BEARER_PREFIX);
    }
    
    public BearerTokenValueDataSource(DataSourceInitializer init, String variableName, String prefix)
    {
        super(init, variableName);
        // A null prefix falls back to "Bearer ", so prefix is never null.
        this.prefix = (prefix != null) ? prefix : DEFAULT_BEARER_PREFIX;
    }
    
    @Override
    public void write(Http assembler) throws OutOfDataError
    {
        // Get the current contextual user state
        IUserStateElement variable = assembler.getAssembler().getContextualUserState().getUserVariable(getVariableName());
        
        // Missing variable: throw instead of writing a token
        if (variable == null)
        {
            throw new OutOfDataError("Bearer token variable not found: " + getVariableName());
        }
        
        byte[] rawValue = variable.getValue();
        
        // Empty value: throw instead of writing a token
        if (rawValue == null || rawValue.length == 0)
        {
            throw new OutOfDataError("Bearer token variable is empty: " + getVariableName());
        }
        
        // The value is decoded as UTF-8 and trimmed. A value made only of whitespace passes the
        // empty check above and writes just the prefix.
        String tokenValue = new String(rawValue, StandardCharsets.UTF_8).trim();
        
        if (LOGGER.isLoggable(Level.FINE)) {
            // Only the variable name is logged, never the token value.
            LOGGER.fine("Read token value from variable '" + getVariableName() + "'");
        }
        
        // Check if token already starts with Bearer prefix (case-insensitive)
        // If yes, use as-is; otherwise add prefix
        if (!tokenValue.toLowerCase().startsWith(prefix.toLowerCase()))
        {
            tokenValue = prefix + tokenValue;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Added prefix '" + prefix + "'");
            }
        }
        else
        {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Token already has prefix");
            }
        }
        
        // Only the token value is written here; the header name comes from elsewhere in the
        // assembled request.
        assembler.getAssembler().write(tokenValue.getBytes(StandardCharsets.UTF_8));
    }
    
    public String getPrefix()
    {
        return prefix;
    }
    
    @Override
    public String toString()
    {
        return getVariableName();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requires the exact same class. The prefix takes part in both equals and hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BearerTokenValueDataSource that = (BearerTokenValueDataSource) o;
        return Objects.equals(prefix, that.prefix);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), prefix);
    }
}
