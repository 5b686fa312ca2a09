package com.dalvinia.privilege;

/**
 * Indicates whether a PrivilegeSet has been validated or not.
 */
enum ValidationStatus
{
	/**
	 * A PrivilegeSet starts UNVALIDATED until a status is set.
	 */
	INVALID,
	UNVALIDATED,
	VALID
}
