package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 *   A global validation check for all transactions.
 *   This may be enabled or disabled.
 *
 */
public abstract class ValidationRule
{
    /**   Return the current value of the enable flag for this validator. */
    public boolean getEnabled () { return _enabled; }
    /**   Set the enable flag for this validator. */
    public void setEnabled (boolean yesno) { _enabled = yesno; }

    /**   Return the user message for this ValidationRule generated error messages. */
    public abstract CharSequence getMessage ();

    /**   Returns a validator instance that can validate the given transaction, if
     *  this rule applies to the given transaction.
     */
    public abstract HttpValidator getValidatorFor (HttpTransaction trans);

    /**
     * True marks the rule as a default. ContentValidationRule overrides this to return false,
     * marking itself optional, while StatusCodeValidationRule keeps this default.
     */
    public boolean isDefault ()  {  return true;  }

    /**   Indicate whether the object contents are internally consistent. */
    public boolean isValid ()  {  return true;  }

    //  --- implementation ---
    protected boolean _enabled = true;
}
