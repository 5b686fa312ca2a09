/*
 * Picks how English counter names map to localized names. A non-null host gets a
 * registry-suggested rule on each call. The local rule is found once, cached in a static field and
 * guarded by the class lock.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;

abstract class NlsLookupRule
{
    protected abstract String lookupNlsName(String english_name) throws PerformanceMonitorException;
    
    /**
     * Identity rule that returns every English name unchanged.
     */
    public static final NlsLookupRule ENGLISH_NAMING_RULE = new NlsLookupRule()
    {
        @Override
        public String lookupNlsName(final String english_name)
        {
            return english_name;
        }    
    };
    
    public static NlsLookupRule getRule(String host)
    throws IOException
    {
        if (host != null) {
            return RegistryNlsLookupRule.suggestRuleFor(host);
        }
        return getLocalRule();
    }
    
    private static synchronized NlsLookupRule getLocalRule()
    throws IOException
    {
        if (LOCAL_RULE == null)
        {
            try
            {
                LOCAL_RULE = RegistryNlsLookupRule.suggestRuleFor(null);
            }
            catch (CodedSystemException cse)
            {
                // Only code 5 falls back to English and caches that choice. Any other code
                // propagates and leaves the cache null, so a later call tries the registry again.
                if (cse.ERROR_CODE != 5) { // 5==ERROR_ACCESS_DENIED
                    throw cse;
                }
                Debug.log.out("Unable to lookup correct name table for Windows performance counters, " +
                              "assuming english", cse);
                LOCAL_RULE = ENGLISH_NAMING_RULE;
            }
        }
        return LOCAL_RULE;
    }
    
    /**
     * Read and written only inside the synchronized getLocalRule.
     */
    private static NlsLookupRule LOCAL_RULE = null;
    
}
