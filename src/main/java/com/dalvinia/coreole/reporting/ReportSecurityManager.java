package com.dalvinia.coreole.reporting;

import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.coreole.controls.BrowserSecurityManager;

import org.eclipse.swt.internal.ole.win32.GUID;

/**
 * The security manager of the report viewer. Report pages (wpireport URLs) are made by this
 * program and rely on their scripts, so script actions on them are allowed whatever the user's
 * Internet Explorer settings; everything else is decided as in any browser control.
 */
class ReportSecurityManager extends BrowserSecurityManager
{
	@Override
	public int ProcessUrlAction(String url, int action, BinaryBuffer policy, GUID guidWebOC, int dwFlags)
	{
		if (url != null && url.startsWith(ReportProtocol.PROTOCOL_PREFIX)
			&& action >= URLACTION_SCRIPT_MIN && action <= URLACTION_SCRIPT_MAX)
		{
			if (policy != null)
			{
				policy.set(URLPOLICY_ALLOW);
			}
			return S_OK;
		}
		return super.ProcessUrlAction(url, action, policy, guidWebOC, dwFlags);
	}
}
