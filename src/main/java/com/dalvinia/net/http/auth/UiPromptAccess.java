package com.dalvinia.net.http.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UiPromptAccess {

    /**
     * Attempt to use a cached identity.
     * This method can be extended to support alternative strategies, 
     * such applying end-user knowledge from other aspects about 
     * recent interactions with this authentication realm
     */
    public FixedIdentity getCachedIdentity(String realm) {
       return IdentitySupplier.lookupIdentity(realm, this._cached_identities);
    }
    /**
     * Only one prompt may be open, except that the prompt's own UI thread may open another. Other
     * threads wait, and after each wake they check the cache again, since the open prompt may have
     * supplied the identity. Returns null if there is no prompter or the wait is interrupted.
     */
    public FixedIdentity requestCredentials(InteractivePromptContext context) {
        InteractiveCredentialsPrompt prompt;
        synchronized(this) {
            while (_open_prompts > 0) {
                FixedIdentity id = getCachedIdentity(context._realm);
                if (id != null) {
                    return id;
                }
                InteractiveCredentialsPrompt activePrompt = active_prompter;
                if (activePrompt == null) {
                    return null;
                } else if (Thread.currentThread() == activePrompt.getUiThread()) {
                    // The UI thread must not wait here, because it has to keep the open prompt
                    // running.
                    break;
                }
                else {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        return null;
                    }
                }
            }
            FixedIdentity id = getCachedIdentity(context._realm);
            if (id != null) {
                return id;
            }
            prompt = active_prompter;
            if (prompt == null) {
                return null;
            }
            // The count is raised while holding the lock, before prompting outside it. The finally
            // block lowers it and wakes waiters in every case.
            _open_prompts++;
        }
        try {
            // Runs without the monitor, so other threads can reach wait() and the UI thread can
            // come back in.
            FixedIdentity id =  context.promptNow(prompt);
            // cache the entered identity for its realm and as the default (null realm) entry
            if (id != null) {
                this._cached_identities.put(context._realm, id);
                if (context._realm != null) {
                    this._cached_identities.put(null, id);
                }
            }
            return id;
        } finally {
            synchronized(this) {
                _open_prompts--;
                this.notifyAll();
            }
        }

    }
    public synchronized void setInterativeCredentialPrompt(InteractiveCredentialsPrompt prompt) {
        active_prompter = prompt;
    }

    

    FixedIdentity peekCachedIdentity(String realm) {
        return _cached_identities.get(realm);
    }

    Identity updateCacheForRejectedIdentity(Identity rejected,
                                            String realm) {
        // Locks the synchronized map itself, which is its mutex, so the get and remove happen as
        // one step.
        synchronized(_cached_identities) {
            FixedIdentity activevalue = _cached_identities.get(realm);
            // Compares by reference. Only the very identity that was rejected is dropped; a newer
            // cached one is returned for retry.
            if (activevalue != rejected) {
                return activevalue;
            } else {
                _cached_identities.remove(realm);
                return rejected;
            }
        }
    }
    private InteractiveCredentialsPrompt active_prompter = null;
    //number of prompts currently open for credential entry
    private int _open_prompts = 0; 

    /** 
     * A realm==null entry is set to the most recently
     * entered identity
     */
    private final Map<String, FixedIdentity> _cached_identities 
    = Collections.synchronizedMap(new HashMap<String, FixedIdentity>()); 
    
    public static final UiPromptAccess INSTANCE = new UiPromptAccess();
}
