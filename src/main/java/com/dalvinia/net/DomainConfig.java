/*
 * A serializable pair of verification code and SSL flag, stored by DomainOwnershipConfiguration
 * under each domain name.
 */
package com.dalvinia.net;

import java.io.Serializable;

class DomainConfig implements Serializable {

    DomainConfig(String code, boolean ssl)
    {
        _code = code;
        _ssl = ssl;
    }


    protected final String _code;
    protected final boolean _ssl;

    private static final long serialVersionUID = 1L;
}
