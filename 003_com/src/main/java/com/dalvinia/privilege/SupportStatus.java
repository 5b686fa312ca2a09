package com.dalvinia.privilege;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Utils;

import java.util.Date;

/**
 * Represents the support status of a {@link PrivilegeSet}, which conceptually
 * consists of the pair <var>(type, expiration)</var>.
 */
public class SupportStatus<S extends Enum<S>>
	implements Comparable<SupportStatus<S>>
{
	private final S _type;
	private final Date _expiration;
	private final boolean _expired;

	/**
	 * The expired flag is fixed at construction and does not change as time passes. A null
	 * expiration is never expired.
	 */
	public SupportStatus(S type, Date expiration)
	{
		this(type, expiration,
			expiration != null &&
				expiration.getTime() < System.currentTimeMillis());
	}

	private SupportStatus(S type, Date expiration, boolean expired)
	{
		// A type is required, so a null type throws.
		if(type == null)
			{ throw new NullPointerException("type"); }
		_type = type;
		_expiration = expiration;
		_expired = expired;
	}

	/**
	 * Marked expired with no date, bypassing the date-based flag.
	 */
	public static <S extends Enum<S>>
		SupportStatus<S> createExpiredLicenseSeparator(Class<S> type_class)
	{
		return new SupportStatus<S>(
			Utils.getLargestEnum(type_class), null, true);
	}

	public S getSupportType()
	{ return _type; }

	/**
	 * @return When expiration is null, support does not
	 * expire.
	 */
	public Date getExpiration()
	{ return _expiration; }

	public boolean isExpired()
	{ return _expired; }

	/**
	 * Ordered by expired flag, then enum declaration order, then expiration date.
	 */
	@Override
	public int compareTo(SupportStatus<S> other)
	{
		// Compare by expired flag first,
		int result = Utils.trueFirstCompare(_expired, other._expired);
		if(result == 0)
		{
			// then by support type,
			result = _type.compareTo(other._type);
			if(result == 0)
			{
				// and if that's still equal,
				// then it's the support expiry date that counts.
				result = Utils.nullLastCompare(_expiration, other._expiration);
			}
		}
		return result;
	}

	public String getDescription()
	{
		return describe(_type, _expiration, _expired);
	}

	// Describes a support status without instantiating a SupportStatus object.
	public static String describe(SupportForm type, Date expiration)
	{
		return describe(type, expiration,
			expiration != null &&
				expiration.getTime() < System.currentTimeMillis());
	}

	private static String describe(
		Enum<?> type, Date expiration, boolean expired)
	{
		String type_text = SupportForm.getDisplayNameForRawType(type);
		// A null expiration gets the no-expiration text even when the expired flag is set.
		if(expiration == null)
			return TextFactory.getText("SupportStatus.noexpiration", type_text);
		String message_key = expired
			? "SupportStatus.expired"
			: "SupportStatus.current";
		return TextFactory.getText(message_key,
			type_text, DateUtil.toSimpleDateString(expiration));
	}
}
