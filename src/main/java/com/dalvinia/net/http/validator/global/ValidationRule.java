package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

public
abstract class ValidationRule {

/**
 ** Returns true if this rule is enabled.
 */
    public boolean getEnabled()
    {
	return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
	_enabled = enabled;
    }


    public boolean isDefault()
    {
	return true;
    }
    
    
    /**
     ** Returns true if the currently active configuration is valid.
     */
    public boolean isValid()
    {
	return true;
    }


    @Deprecated
    public boolean isPro()
    {
	return true;
    }

    
    /**
     **
     ** @return A description of the rule.
     */
    public abstract CharSequence getMessage();

    /**
     **
     ** @return Null if the recorded transaction generates no validator.
     */
    public abstract HttpValidator getValidatorFor(HttpTransaction recorded_transaction);

    
    protected boolean _enabled = true;

}
