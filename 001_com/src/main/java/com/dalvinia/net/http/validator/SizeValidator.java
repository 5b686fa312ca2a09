/*
 * Checks a playback response's content length against up to three limits: a maximum, a minimum and
 * an exact size, each active only when greater than zero. validate reads the length from the
 * response headers and tests the maximum, then the minimum, then the exact size, returning a
 * localized message for the first limit that fails or null when all pass. getDescription builds
 * its text from the same three fields. All limits start at -1, meaning unused; the constructor
 * sets the minimum and maximum, and the setters can change any limit later.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 ** Validates the content length of a response against minimum, maximum
 ** or exact size limits.
 */

public
class SizeValidator
    extends TaggableValidator
    implements HttpValidator, Serializable
{

    public
    SizeValidator(int min_size, int max_size)
    {
	// Any value of zero or below disables that bound, so passing 0 or -1 turns it off.
	_min_size = min_size;
	_max_size = max_size;
    }


    @Override
    public
    String validate(HttpTransaction txn,
		    UserState        playback_user,
		    HttpResponse     response)
    {
	String    result;
	final int size;
	StringBuffer buffer;

	// The declared content length is used, not a count of body bytes, which is why requiresContent
	// can return false.
	size   = response.getContentLength();
	result = null;

	// Only one failure is reported, checked in this order; with min 100, max 500 and a length of
	// 600, the message pairs 600 with the maximum 500.
	if (_max_size > 0 && size > _max_size) {
	    buffer = new StringBuffer();
	    buffer.append(VALIDATION_MESSAGE_BASE);
	    buffer.append(size);
	    buffer.append(VALIDATION_MESSAGE_MAX);
	    buffer.append(_max_size);
	    
	    result = buffer.toString();
	}
	else if (_min_size > 0 && size < _min_size) {
	    buffer = new StringBuffer();
	    buffer.append(VALIDATION_MESSAGE_BASE);
	    buffer.append(size);
	    buffer.append(VALIDATION_MESSAGE_MIN);
	    buffer.append(_min_size);
	    
	    result = buffer.toString();
	}
	else if (_equal_size > 0 && size != _equal_size) {
	    buffer = new StringBuffer();
	    buffer.append(VALIDATION_MESSAGE_BASE);
	    buffer.append(size);
	    buffer.append(VALIDATION_MESSAGE_EQUAL);
	    buffer.append(_equal_size);
	    
	    result = buffer.toString();
	}
	// Only failures are logged, and only while the shared debug flag is set.
	if (_debug_result && result != null)  Debug.log.out("SizeValidator.validate(): " + result);
	return result;
    }


    /**
     ** A brief description of the rules applied by this validator
     */
    @Override
    public
    CharSequence getDescription()
    {
	String argument = null;
        // When an exact size is set, the description mentions only it, even though validate still
        // checks the min and max first.
        if (_equal_size > 0) {
            argument = TextFactory.getText("SizeValidator.desc_0_eq",
					   new Object[] { Integer.valueOf(_equal_size) });
        } else {
            if (_min_size > 0) {
                argument = TextFactory.getText("SizeValidator.desc_0_gt",
					       new Object[] { Integer.valueOf(_min_size) });
            }
            if (_max_size > 0) {
                String max_size_text = TextFactory.getText("SizeValidator.desc_0_lt",
						  new Object[] { Integer.valueOf(_max_size) });
                if (argument != null) {
                    // When both bounds are set, their two texts are joined through the two_args
                    // template.
                    argument = TextFactory.getText("SizeValidator.two_args",
						   new Object[] { argument, max_size_text });
                } else {
                    argument = max_size_text;
                }
            }
        }
	// If no limit is above zero, argument stays null and is passed to the template as null.
	return TextFactory.getText("SizeValidator.description", new Object[] { argument });
    }


    public
    int getMinSize()
    {
	return _min_size;
    }

    public
    void setMinSize(int min_size)
    {
	_min_size = min_size;
    }


    public
    int getMaxSize()
    {
	return _max_size;
    }
    
    public
    void setMaxSize(int max_size)
    {
	_max_size = max_size;
    }


    public
    int getEqualSize()
    {
	return _equal_size;
    }
    
    public
    void setEqualSize(int equal_size)
    {
	_equal_size = equal_size;
    }

    @Override
    public
    boolean requiresContent()
    {
	return false;
    }


    @Override
    public
    Object clone()
    {
        return super.clone();
    }


    /**
     ** Apply proper DataSource replacement to all child objects
     */
    @Override
    public
    Actor replaceReferences(DataSourceReplacementContext references)
    {
        return this;
    }


    /**
     * -1 marks the bound as unused until a setter or the constructor assigns a positive value.
     */
    private int _min_size   = -1;

    private int _max_size   = -1;

    private int _equal_size = -1;

    private static final String VALIDATION_MESSAGE_BASE
	= TextFactory.getText("SizeValidator.message.base");


    /**
     * The trailing space separates the label from the number that validate appends right after it.
     */
    private static final String VALIDATION_MESSAGE_MIN
	= TextFactory.getText("SizeValidator.message.min")
	  + " ";


    private static final String VALIDATION_MESSAGE_MAX
	= TextFactory.getText("SizeValidator.message.max")
	  + " ";

    private static final String VALIDATION_MESSAGE_EQUAL
	= TextFactory.getText("SizeValidator.message.equal")
	  + " ";

    /**
     * Public and mutable; validate reads it on each call, so changing it takes effect at once.
     */
    public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");


    static final long serialVersionUID = -6899464216642843640L;

}  //  end SizeValidator
