package com.dalvinia.net.hostname;

import java.io.IOException;

/**
 * IOException wrapper representing that an address type wasn't found for a hostname.
 *
 */
public class NoAddressException extends IOException
{
    public NoAddressException(String host, RecordType type)
    {
        // Worked example: "No IPv4 records for host example.com", built from the type's string
        // form.
        super("No " + type + " records for host " + host);
        _hostname = host;
        _record_type = type;
    }

    private final String _hostname;
    private final RecordType _record_type;
}
