/*
 * Holds a support type, an optional expiration date and a serial, with an expired flag fixed when
 * the object is built. Instances sort by that flag, then by type, then by expiration date, and
 * their text comes from TextFactory keys.
 */
package com.dalvinia.privilege;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Utils;

import java.util.Date;

public class SupportStatus<S extends Enum<S>> implements Comparable<SupportStatus<S>>{

    private final S			    _type;
    private final Date          _expiration;
    private final String        _serial;
    private final boolean       _expired;

    public SupportStatus(final S type, final Date expiration, final String serial)
    {
        // The expired flag is taken from the clock only here, so an instance never turns expired
        // later; a null expiration is never expired.
        this(type, expiration, (expiration != null && expiration.getTime() < System.currentTimeMillis()), serial);
    }

    private SupportStatus(final S type, final Date expiration, final boolean expired, final String serial)
    {
        if (type == null)
            throw new NullPointerException("type");
        
        _type       = type;
        _expiration = expiration;
        _expired = expired;
        _serial = serial;
    }

	public S getSupportType() {
		return _type;
	}

	public Date getExpiration() {
		return _expiration;
	}

	public boolean isExpired() {
		return _expired;
	}

    /**
     * The flags are compared first, so expired and current entries stay apart; ties fall to the
     * enum's declared order, then to the dates.
     */
    public int compareTo(final SupportStatus<S> support) {
        int c = Utils.trueFirstCompare(_expired, support._expired);
        if ( c == 0 ) {
            c = _type.compareTo(support._type);
            if ( c == 0 ) {
                c = Utils.nullLastCompare(_expiration, support._expiration);
            }
        }
        return c;
    }

    public String getDescription()
    {
        return describe(_type, _expiration, _expired);
    }

	public String getSerial() {
		return _serial;
	}

    public static String describe(final SupportForm form, final Date expiration)
    {
        // Unlike getDescription, this checks the clock on each call.
        final boolean expired = expiration != null && expiration.getTime() < System.currentTimeMillis();
        return describe(form, expiration, expired);
    }

    private static String describe(final Enum<?> form, final Date expiration, final boolean expired) {
        final String formName = SupportForm.getDisplayNameForRawType(form);
        // With no expiration, the expired flag is ignored.
        if ( expiration == null)
            return TextFactory.getText("SupportStatus.noexpiration", formName);
        return TextFactory.getText(expired ? "SupportStatus.expired" : "SupportStatus.current", formName, DateUtil.toSimpleDateString(expiration));
    }
}
