/*
 * Supplies an automatic status-code check for each transaction, unless the transaction already
 * holds a freeform status validator without the "#AutomaticValidator" tag.
 */
package com.dalvinia.net.http.validator.global;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 *   A ValidationRule that verifies the HTTP status code.
 *
 */
public class StatusCodeValidationRule
extends ValidationRule
{
    public CharSequence getMessage ()
    {
        return TextFactory.getText ("StatusCodeValidationRule.description");
    }

    /**
     * Returns null when a user-defined status validator exists; otherwise a new validator is built
     * on every call, with nothing cached.
     */
    public HttpValidator getValidatorFor (HttpTransaction trans)
    {
        HttpValidator validator = null;
        //  A user-defined status validator takes precedence over the automatic one.
        for ( HttpValidator item : (Iterable<HttpValidator>) trans.getValidators().getObservableList() )
            if ( item instanceof FreeformStatusValidator
                    &&  !"#AutomaticValidator".equals(item.getTag()) )
                return null;
        validator = FreeformStatusValidator.newDefaultFromTransaction ( trans );
        // This tag lets the loop above tell automatic validators from user-defined ones.
        validator.setTag ("#AutomaticValidator");
        return validator;
    }
}
