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

public class StatusCodeValidationRule extends ValidationRule {

    public StatusCodeValidationRule() {
        setIgnoredUrlPatterns(Collections.<IgnoredUrlPattern>emptyList());
    }

	@Override
	public CharSequence getMessage() {
		return TextFactory.getText("StatusCodeValidationRule.description");
	}

	@Override
	@Deprecated
	public boolean isPro() {
		return false;
	}
	
	@Override
	public HttpValidator getValidatorFor(HttpTransaction txn) {
		// Creates a status validator from the recorded transaction, unless the URL is ignored
		// or the transaction already has a status validator that was not added automatically.
	    final String url = txn.getRequest().getFullURL(txn.isSecure());

	    for (final Pattern pat : _ignored_url_patterns) {
	      if (pat.matcher(url).matches()) {
	        return null;
	      }
	    }
	    
	    for (HttpValidator v : txn.getValidators().getObservableList()) {
	      if (v instanceof FreeformStatusValidator) {
	        if (ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG.equals(v.getTag())) {
	          continue;
	        } else {
	          return null;
	        }
	      }
	    }
		
		final HttpValidator validator = FreeformStatusValidator.newDefaultFromTransaction(txn);
		validator.setTag(ValidationRuleList.DEFAULT_VALIDATION_WIZARD_TAG);
		return validator;
	}


    public List<IgnoredUrlPattern> getIgnoredUrlPatterns() {
        return _persisted_url_patterns;
    }

	public void setIgnoredUrlPatterns(final List<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
	    final ArrayList<IgnoredUrlPattern> all_patterns = new ArrayList<IgnoredUrlPattern>(patterns);
	    addDefaultPatterns(all_patterns, true);
	    applyIgnoredUrlPatterns(all_patterns);
	}

    public void setIgnoredUrlPatternsAndOverrideDefaults(final Collection<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
        final ArrayList<IgnoredUrlPattern> all_patterns = new ArrayList<IgnoredUrlPattern>(patterns);
        addDefaultPatterns(all_patterns, false);
        applyIgnoredUrlPatterns(all_patterns);
    }

    private static void addDefaultPatterns(final Collection<IgnoredUrlPattern> patterns, final boolean enabled) {
        for (final String pattern_input : DEFAULT_IGNORED_URL_PATTERNS) {
            addPatternIfMissing(patterns, pattern_input, enabled);
        }
    }

    private static boolean addPatternIfMissing(final Collection<IgnoredUrlPattern> patterns, final String input, boolean enabled) {
        for (final IgnoredUrlPattern iup : patterns) {
            if (input.equals(iup.getPatternInput())) {
                // The pattern exists in the list.
                return false;
            }
        }
        final IgnoredUrlPattern toadd = new IgnoredUrlPattern(input);
        toadd.setEnabled(enabled);
        return patterns.add(toadd);
    }

    private void applyIgnoredUrlPatterns(final ArrayList<IgnoredUrlPattern> patterns) throws PatternSyntaxException {
        _persisted_url_patterns = patterns;
        try {
            final Set<Pattern> results = new LinkedHashSet<Pattern>();
            for (final IgnoredUrlPattern pattern : patterns) {
                if (pattern.getEnabled()) {
                    results.add(pattern.toPattern());
                }
            }
            _ignored_url_patterns = results;
            _valid = true;
        } catch (final PatternSyntaxException pse) {
            _valid = false;
            throw pse;
        }
    }

    @Override
    public boolean isValid() {
        return _valid;
    }

    private static final Set<String> DEFAULT_IGNORED_URL_PATTERNS = Collections.singleton("http(s?)://([^/]++)/favicon.ico");
	private transient Collection<Pattern> _ignored_url_patterns;
    private transient boolean _valid;
    private ArrayList<IgnoredUrlPattern> _persisted_url_patterns;
}
