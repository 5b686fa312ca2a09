/*
 * Abstract base for HTTP validators that keeps an optional tag, null until set, and gives
 * subclasses cloning and a false pro flag.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.actors.BaseActor;

import java.io.Serializable;

public abstract class TaggableValidator extends BaseActor implements HttpValidator, Serializable
{
    protected String _tag = null;

    @Override
    public String getTag() {
        return _tag;
    }

    @Override
    public void setTag(String tag) {
        _tag = tag;
    }

    @Override
    public Object clone()
    {
        // Turns the checked CloneNotSupportedException into an unchecked one, so callers need not
        // handle it.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Clone not supported?");
        }
    }

    @Override
    public boolean isPro() {
        // Subclasses report false here unless they override it.
        return false;
    }

    static final long serialVersionUID = 833151708536217987L;
}
