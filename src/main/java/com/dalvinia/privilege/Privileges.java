package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Privileges {

	/**
	 * Privilege names.
	 */
	public static final String LOAD_TEST = "loadtest";

	public static final String DISABLE_LOGGING_PRIVILEGE = "dislog";

	public static final String LOAD_TEST_REAL_BROWSERS = "loadtestRB";

	public static final String TEST_SUITE = "testsuite";

	public static final String NOTHINK = "nothink";

	/**
	 * Legacy OS monitoring privilege that is not used in the current version but
	 * is preserved here for backwards compatibility.
	 */
	public static final String MONITOR_OS = "monitor_os";

	/**
	 * Legacy dotnet metrics privileges that are not used in the current version but
	 * are preserved here for backwards compatibility.
	 */
	public static final String MONITOR_DOTNET = "monitor_dotnet";

	/**
	 * Legacy advanced run privilege.
	 */
	public static final String RUN_ADVANCED = "advrun";

	/**
	 * Legacy SSL recording privilege.
	 */
	public static final String RECORD_SSL = "ssl";

	/**
	 * Legacy export of statistics privilege.
	 */
	public static final String EXPORT_STATS = "export";

	/**
	 * Legacy baseline report system.
	 */
	public static final String BASELINE_REPORT = "basereport";

	/**
	 * Legacy statistics view for tests.
	 */
	public static final String VIEW_TEST_STATISTICS = "viewstats";

	/**
	 * Privileges that are no longer used by the current version.
	 */
	public static final List<String> OBSOLETE_PRIVILEGES = Collections
			.unmodifiableList(Arrays.asList(MONITOR_OS, MONITOR_DOTNET, RUN_ADVANCED,
					RECORD_SSL, EXPORT_STATS, BASELINE_REPORT, VIEW_TEST_STATISTICS));

	@Deprecated
	public static final String DYNAMIC = "dynamic";

	/**
	 * Use this to allow monitoring of servers.
	 */
	public static final String MONITOR_SERVER = "monitor";

	/**
	 * Use to allow access to public load servers.
	 */
	@Deprecated
	public static final String PUBLIC_SERVERS = "public";

	/**
	 * Allows the Dynatrace integration.
	 */
	public static final String DYNATRACE = "dynatrace";

	public static final String VUSERS_QUALIFIER = "users";

	/**
	 * Control server access by limiting to a certain number of servers.
	 */
	@Deprecated
	public static final String SERVERS_QUALIFIER = "servers";

	/**
	 * Use to control access by restricting to certain domains.
	 */
	@Deprecated
	public static final String DOMAINS_QUALIFIER = "domains";

	// ------------------------------------- Miscellaneous methods.
	// -------------------------------------

	/**
	 * Number of virtual users available by default (i.e. without a license).
	 */
	public static int getDemoLimit() {
		return 50;
	}

	// Number of days in the demo period for on-demand demos.

	public static int getDemoDurationDays() {
		return 30;
	}

	/**
	 * Virtual user limit when no license is installed.
	 */
	public static final int NO_LICENSE_VU_LIMIT = 50;

	/**
	 * Number of test suites allowed when in the demo state.
	 */
	public static final int DEMO_LICENSE_TESTSUITE_LIMIT = 10;

	/**
	 * Allow monitoring of any number of servers by default if no license file.
	 */
	public static final int NO_LICENSE_SERVER_MONITOR_LIMIT = 1024 * 1024 * 1024 - 1;

	/**
	 * Effectively unlimited number of virtual users.
	 */
	public static final int UNLIMITED_VUS = NO_LICENSE_SERVER_MONITOR_LIMIT;

	public static String[] QUALIFIER_NAMES = { VUSERS_QUALIFIER,
			SERVERS_QUALIFIER, DOMAINS_QUALIFIER };
	public static String[] PRIVILEGE_NAMES = { DISABLE_LOGGING_PRIVILEGE,
			LOAD_TEST, NOTHINK, MONITOR_SERVER, DYNAMIC, PUBLIC_SERVERS, DYNATRACE,
			LOAD_TEST_REAL_BROWSERS, TEST_SUITE };

	/**
	 * Get the detailed description string of the given privilege.
	 * 
	 * @param name
	 *          The privilege name to check, e.g. "monitor".
	 * @return The description for the name privilege.
	 */
	public static String getPrivilegeDescription(String name) {
		return TextFactory.getText("PrivilegeManager." + name + ".description");
	}

	public static String getQualifierDescription(String name) {
		return TextFactory.getText("PrivilegeManager." + name + ".qualifer");
	}

}
