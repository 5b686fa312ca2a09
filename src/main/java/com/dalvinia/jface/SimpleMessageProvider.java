/*
 * Holds a fixed message and message type for any reader of IMessageProvider, returning exactly the
 * values given at construction.
 */
package com.dalvinia.jface;

import org.eclipse.jface.dialogs.IMessageProvider;

public class SimpleMessageProvider implements IMessageProvider
{
    public SimpleMessageProvider(String message, int message_type)
    {
        _message = message;
        // The type is not checked against IMessageProvider's constants such as NONE or ERROR; it
        // is returned as given.
        _type = message_type;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IMessageProvider#getMessage()
     */
    @Override
    public String getMessage()
    {
        return _message;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IMessageProvider#getMessageType()
     */
    @Override
    public int getMessageType()
    {
        return _type;
    }
    
    public final String _message;
    public final int _type;
}
