/*
 * Gives each recorded transaction a default FreeformStatusValidator tagged as automatic. It skips
 * URLs matched by an enabled ignore pattern and transactions that already hold a
 * FreeformStatusValidator with another tag. Patterns are kept twice: as a persisted list of
 * IgnoredUrlPattern entries, user input plus defaults, and as a transient compiled set of the
 * enabled ones. Both setters rebuild the two and set the validity flag. The built-in favicon
 * pattern is added enabled by the plain setter and disabled by the overriding one, and only when
 * the list lacks it.
 */
package com.dalvinia.net.http.validator.global;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public
class StatusCodeValidationRule
    extends ValidationRule
{
    public StatusCodeValidationRule()
    {
        // Makes sure the compiled set exists and the default pattern is present from construction.
        setIgnoredUrlPatterns(Collections.<IgnoredUrlPattern>emptyList());
    }

    @Override
    public CharSequence getMessage()
    {
	return TextFactory.getText("StatusCodeValidationRule.description");
    }
    

    @Override
    public HttpValidator getValidatorFor(HttpTransaction txn)
    {
        final String url = txn.getRequest().getFullURL(txn.isSecure());
        for (Pattern pat : _ignored_url_patterns) {
            // matches() needs the whole URL to match, not just a part of it.
            if (pat.matcher(url).matches()) {
                //  Early-out:  we match the no-validation filter
                return null;
            }
        }
        
        for (final Object i : txn.getValidators().getObservableList()) {
            final HttpValidator v = (HttpValidator) i;
            
            // A validator carrying the default tag does not block, so the rule can produce a fresh
            // default for a transaction it already handled.
            if (v instanceof FreeformStatusValidator &&
		!ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG.equals(v.getTag())) {
                //  Early-out:  we have one of the new-style validators installed, and
                //  this isn't the default one we're trying to re-validate.
		return null;
	    }
        }

        final HttpValidator validator = FreeformStatusValidator.newDefaultFromTransaction(txn);

	validator.setTag(ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG);
	
	return validator;
    }

    public List<IgnoredUrlPattern> getIgnoredUrlPatterns()
    {
        return _persisted_url_patterns;
    }        

    public void setIgnoredUrlPatterns(List<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
        
        ArrayList<IgnoredUrlPattern> all_patterns = new ArrayList<IgnoredUrlPattern>(patterns);

        // The default is added enabled only when missing; an entry with the same input keeps its
        // own flag.
        addDefaultPatterns(all_patterns, true);

        applyIgnoredUrlPatterns(all_patterns);
    }    

    public void setIgnoredUrlPatternsAndOverrideDefaults(Collection<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
    
	ArrayList<IgnoredUrlPattern> all_patterns = new ArrayList<IgnoredUrlPattern>(patterns);

        addDefaultPatterns(all_patterns, false);

        applyIgnoredUrlPatterns(all_patterns);
    }    

    private static void addDefaultPatterns(Collection<IgnoredUrlPattern> patterns,
					   boolean enabled)
    {
        for (String pattern_input : DEFAULT_IGNORED_URL_PATTERNS) {
            addPatternIfMissing(patterns, pattern_input, enabled);
        }
    }    

    private static boolean addPatternIfMissing(Collection<IgnoredUrlPattern> patterns, String input, boolean enabled) {
        for (IgnoredUrlPattern iup : patterns) {
            // Entries are compared by their exact input string.
            if (input.equals(iup.getPatternInput())) return false;
        }

        final IgnoredUrlPattern toadd = new IgnoredUrlPattern(input);
        toadd.setEnabled(enabled);
        return patterns.add(toadd);
    }

    private void applyIgnoredUrlPatterns(ArrayList<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
        // The persisted list is replaced before compiling, so on a syntax error it holds the new
        // input while the compiled set keeps the old patterns and _valid turns false.
        _persisted_url_patterns = patterns;
        
        try {

            Set<Pattern> results = new LinkedHashSet<Pattern>();

            for (final IgnoredUrlPattern pattern : patterns) {
                // Disabled entries stay persisted but are not compiled, so they never filter URLs.
                if (pattern.getEnabled()) results.add(pattern.toPattern());
            }

            _ignored_url_patterns = results;
            _valid = true;

        } catch (PatternSyntaxException pse) {
            _valid = false;
            throw pse;
        }
    }

    /**
     * Matches favicon.ico at the root of any host over http or https.
     */
    private static final Set<String> DEFAULT_IGNORED_URL_PATTERNS = Collections.singleton("http(s?)://([^/]++)/favicon.ico");
    
    /**
     * Rebuilt by each setter from the persisted list; only enabled patterns are included.
     */
    private transient Collection<Pattern> _ignored_url_patterns;
    private transient boolean             _valid;
    private ArrayList<IgnoredUrlPattern>  _persisted_url_patterns;

    @Override
    public boolean isValid()
    {
        // False after a setter was given a pattern that failed to compile.
        return _valid;
    }

    @Override
    @Deprecated
    public boolean isPro()
    {
	return false;
    }
}
