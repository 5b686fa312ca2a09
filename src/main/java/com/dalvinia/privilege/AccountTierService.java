/*
 * Maps the license state held by PrivilegeManager to an account tier and derives feature
 * permissions and limits from it. Each tier-based check calls getCurrentTier again, so its answer
 * follows the licenses as they stand at that moment.
 */
package com.dalvinia.privilege;

public class AccountTierService
{
	public enum AccountTier
	{
		/** @deprecated Not returned by getCurrentTier */
		@Deprecated
		NONE,
		FREE,
		PRO
	}

	public static AccountTier getCurrentTier()
	{
		PrivilegeManager pm = PrivilegeManager.getInstance();
		// FREE is returned when there is no manager, no actual license files, or zero or fewer
		// valid load-tester licenses. Only when all three checks pass is the tier PRO.
		if( pm == null || !pm.hasActualLicenseFiles() || pm.numberOfValidLoadTesterLicenses() <= 0 )
			return AccountTier.FREE;
		
		return AccountTier.PRO;
	}

	public static boolean canExecuteLoadTests()
	{
		return true;
	}

	public static boolean canUseAiAssistant()
	{
		return true;
	}

	public static boolean canUseCloudEngines()
	{
		// Cloud engines only available for PRO accounts
		return getCurrentTier() == AccountTier.PRO;
	}

	public static boolean canAccessDashboard()
	{
		return getCurrentTier() != AccountTier.NONE;
	}

	public static boolean canGenerateReports()
	{
		return getCurrentTier() != AccountTier.NONE;
	}

	public static int getConcurrentUserLimit()
	{
		AccountTier tier = getCurrentTier();
		// PRO allows 1,000,000 concurrent users, while FREE, NONE and any other tier fall through
		// to 500.
		switch( tier )
		{
			case PRO:
				return 1_000_000;
			case FREE:
			case NONE:
			default:
				return 500; // FREE/None: Allow load testing up to 500 users
		}
	}

	public static String getTierDescription()
	{
		AccountTier tier = getCurrentTier();
		switch( tier )
		{
			case NONE:
				return "No Account (Sign up for free account to unlock load testing)";
			case FREE:
				return "FREE Account (Upgrade to PRO for cloud engines and unlimited features)";
			case PRO:
				return "PRO License (All features unlocked)";
			default:
				return "Unknown";
		}
	}
}
