package com.dalvinia.windows.security;

import com.dalvinia.windows.WindowsHandle;

/**
 * The access token of a process or thread, as opened by the native process functions. It is
 * handed back to native calls that act for the token's user, such as opening that user's
 * registry classes root.
 */
public class AccessToken extends WindowsHandle {

    private AccessToken(long handle) {
        super(handle);
    }

    // Access rights for opening a token
    public static final int TOKEN_ASSIGN_PRIMARY = 0x0001;
    public static final int TOKEN_DUPLICATE = 0x0002;
    public static final int TOKEN_IMPERSONATE = 0x0004;
    public static final int TOKEN_QUERY = 0x0008;
}
