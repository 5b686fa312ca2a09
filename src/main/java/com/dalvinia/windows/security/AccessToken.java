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
}
