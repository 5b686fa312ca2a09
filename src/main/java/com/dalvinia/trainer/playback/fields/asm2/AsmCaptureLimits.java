package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.regex.Pattern;

/**
 * Fixed safety caps for the Automatic String Matching capture paths, plus a uniform
 * way to log that one was reached. These guard against an over-broad detection rule (a
 * catch-all such as (.*)) producing excessive capture work.
 */
final class AsmCaptureLimits
{
    /** Max regex matches materialized per seed detector, per response body. */
    static final int MAX_MATCHES_PER_BODY = 100_000;

    /** Max characters of a single regex match's text materialized. */
    static final int MAX_MATCH_CHARS = 512 * 1024;

    private AsmCaptureLimits()
    {
    	// utility class, not instantiable
    }

    /**
     * Logs that a safety cap stopped a detection rule's matches from being captured for the
     * current response.
     */
    static void warn(Pattern pattern, String reason)
    {
    	// The message says the matches were skipped, so call this only once the caller has
    	// actually skipped them.
    	Debug.log.out("ASM: detection rule produced an over-broad result and its matches for "
    		+ "this response were skipped (" + reason + "). Pattern: " + pattern + ". This rule "
    		+ "is likely too broad (e.g. a catch-all such as (.*)) or is missing a content-type "
    		+ "/ source-filter scope.");
    }
}
