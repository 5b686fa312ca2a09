/*
 * Wraps a Windows user token handle so code can run while the current thread impersonates that
 * user, and the impersonation is ended afterwards.
 */
package com.dalvinia.windows.security;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.windows.WindowsHandle;

import java.util.concurrent.Callable;

public class UserToken extends WindowsHandle {

    private UserToken(long handle) {
        super(handle);
    }

    public native void impersonateLoggedOnUser() throws CodedSystemException;

    public static native void revertToSelf() throws CodedSystemException;
    
    /**
     * If impersonation itself throws, the runnable is not run and no revert happens. Otherwise
     * revertToSelf runs even when the runnable throws.
     */
    public void runImpersonated(Runnable r) throws CodedSystemException {
        impersonateLoggedOnUser();
        try {
            r.run();
        } finally {
            revertToSelf();
        }
    }
    
    /**
     * Same pairing as the Runnable form, but the task's result is returned and its checked
     * exceptions pass through.
     */
    public <V> V runImpersonated(Callable<V> task) throws CodedSystemException, Exception {
        impersonateLoggedOnUser();
        try {
            return task.call();
        } finally {
            revertToSelf();
        }
    }

}
