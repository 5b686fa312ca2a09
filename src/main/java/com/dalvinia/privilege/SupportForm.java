package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

/**
 * Member of {@link SupportStatus}: the kind of support a license carries.
 */
public enum SupportForm
{
	/**
	 * Declaration order is the ranking SupportStatus.compareTo uses, so reordering changes upgrade
	 * decisions.
	 */
	COMMUNITY, DEMO, BASIC, PREMIUM;

	/**
	 * @return the display text for the type, or the "unknown" text if the
	 *         support type is <code>null</code>
	 */
	public static String getDisplayName(SupportForm type)
	{
		return getDisplayNameForRawType(type);
	}

	/**
	 * @return the display text for the type, or the "unknown" text if the
	 *         support type is <code>null</code>. Accepts any enum type.
	 */
	static String getDisplayNameForRawType(Enum<?> type)
	{
		if(type == null)
		{
			return TextFactory.getText("SupportType.unknown");
		}
		// The key is built from the constant name, for example "SupportType.PREMIUM".
		return TextFactory.getText("SupportType." + type.name());
	}
};
