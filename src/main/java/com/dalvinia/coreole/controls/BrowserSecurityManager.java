/*
 * Gives the browser a security manager whose only active method is ProcessUrlAction. It blocks
 * Java applets, Java permissions, ActiveX controls registered as Java and every shell URL action.
 * Every other question gets INET_E_DEFAULT_ACTION, so the default handling applies. A Java control
 * is recognized by the first field of its class id or by following its registry entry and TreatAs
 * links to a description starting with "Java ". With debug events on, each decision is logged with
 * named constants.
 */
package com.dalvinia.coreole.controls;

import com.aldelix.util.Debug;
import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.LPLONG;
import com.dalvinia.com.server.InternetSecurityManager;
import com.dalvinia.com.server.InternetSecurityManagerAdapter;
import com.dalvinia.com.server.PUnknown;
import com.dalvinia.com.server.SharedObject;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.NoSuchElementException;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class BrowserSecurityManager extends SharedObject implements InternetSecurityManager {

	/**
	 * Tells the caller to use its default handling; each method other than ProcessUrlAction
	 * returns only this value.
	 */
	private static final int INET_E_DEFAULT_ACTION = 0x800C0011;

	//--------------------------------------------------------------------------

	public BrowserSecurityManager(IUnknown unknown) { super(unknown); }
	/**
	 * Used by BrowserControl.createSecurityManager; the other constructor wraps an existing
	 * IUnknown.
	 */
	public BrowserSecurityManager() { }

	//--------------------------------------------------------------------------

	protected void createAdapters() {

		createSecurityManagerAdapter();

	}

	/**
	 * Protected so a subclass can register a different adapter for this object.
	 */
	protected void createSecurityManagerAdapter() {

		new InternetSecurityManagerAdapter<BrowserSecurityManager>(InternetSecurityManager.DEFINITION, this);

	}

	//--------------------------------------------------------------------------

	public int GetSecurityId(String url, BinaryBuffer securityId, LPLONG dwReserved) {

		return INET_E_DEFAULT_ACTION;

	}

	public int GetSecuritySite(PUnknown pSite) {

		return INET_E_DEFAULT_ACTION;

	}

	public int GetZoneMappings(int dwZone, PUnknown iter_new) {

		return INET_E_DEFAULT_ACTION;

	}

	public int MapUrlToZone(String url, LPLONG dwZone, int dwFlags) {

		return INET_E_DEFAULT_ACTION;

	}

	private static final int JAVA_CLSID_PREFIX = -889262164;	// 0xCAFEEFAC, first part of the Java Plug-in class ids

	private static boolean isJavaControl(GUID guid) {

		// A matching Data1 marks the control as Java without any registry access.
		if (guid.Data1 == JAVA_CLSID_PREFIX) return true;
		try {

			// A NoSuchElementException from any registry step below ends the search with false.
			RegistryKey CLSID = RegistryRoot.HKEY_CLASSES_ROOT.openSubKey("CLSID", 1);	// KEY_QUERY_VALUE
			try {
				String clsidStr = CoreOlePlugin.guidToString(guid).toString();	// {42149CE8-637A-4E03-8639-164DD65F0036}
				// Follows TreatAs links: each step reads the key's default value, answers true if
				// it starts with "Java ", otherwise moves to the class id named by TreatAs.
				// Example: A with TreatAs B, where B is described as "Java Plug-in", gives true on
				// the second pass.
				for (;;) {
					RegistryKey key = CLSID.openSubKey(clsidStr, 1);
					try {
						String value = key.getStringValue(null);
						if (value.startsWith("Java ")) return true;
						RegistryKey treatAs = key.openSubKey("TreatAs", 1);
						try {
							clsidStr = treatAs.getStringValue(null);			// treat this like that one...
						} finally {
							treatAs.close();
						}
					} finally {
						key.close();
					}
					// A TreatAs key without a default value ends the chain, so the control is not
					// Java.
					if (clsidStr == null) return false;
				}
			} finally {
				CLSID.close();
			}

		} catch (IOException x) {
			Debug.log.out("BrowserSecurityManager.isJavaControl(): error reading class registry", x);
			// A registry read error answers true, so an unreadable control is blocked as if it
			// were Java.
			return true;
		} catch (NoSuchElementException x1) {
			return false;
		}

	}

	/**
	 * Blocked actions get S_FALSE with a disallowing policy, an ActiveX query without a class id
	 * gets E_INVALIDARG, and everything else gets INET_E_DEFAULT_ACTION; when policy is null, only
	 * the return code carries the decision.
	 */
	private static int ProcessUrlActionImp(String url, int action, BinaryBuffer policy, GUID guidWebOC, int dwFlags) {

		switch (action) {

			case 0x1605: {	// URLACTION_HTML_JAVA_RUN

				if (policy != null) policy.set(3);	// URLPOLICY_DISALLOW
				return 1;	// S_FALSE

			}

			case 0x1C00: {	// URLACTION_JAVA_PERMISSIONS

				if (policy != null) policy.set(0);	// URLPOLICY_JAVA_PROHIBIT
				return 1;	// S_FALSE

			}

			case 0x1200: {	// URLACTION_ACTIVEX_RUN

				if (guidWebOC == null) {
					return 0x80070057;	// E_INVALIDARG
				} else if (isJavaControl(guidWebOC)) {
					if (policy != null) policy.set(3);	// URLPOLICY_DISALLOW
					return 1;	// S_FALSE: java controls are not run.
				}
				// A non-Java control falls through; 0x1200 is outside the shell range, so it gets
				// the default action.
				break;

			}

		}

		// Every shell action is disallowed, for example 0x1801 gets URLPOLICY_DISALLOW and
		// S_FALSE.
		if (Utils.checkBoundries(0x1800, action, 0x19FF)) {	// URLACTION_SHELL_MIN .. URLACTION_SHELL_MAX
			if (policy != null) policy.set(3);	// URLPOLICY_DISALLOW
			return 1;	// S_FALSE
		}

		return INET_E_DEFAULT_ACTION;

	}

	public int ProcessUrlAction(String url, int action, BinaryBuffer policy, GUID guidWebOC, int dwFlags) {

		// The decision is made first and logged afterwards, so logging never changes the result.
		int rc = ProcessUrlActionImp(url, action, policy, guidWebOC, dwFlags);

		if (BrowserControl.DEBUG_BROWSER_EVENTS) {

			StringBuilder sb = new StringBuilder(200);

			sb.append("BrowserSecurityManager.ProcessUrlAction: url=");
			sb.append(url);
			sb.append(", action=");
			sb.append(ClassUtils.findConstant(InternetSecurityManager.class, "URLACTION_", action));
			sb.append(", context=");
			if (guidWebOC != null) {
				CoreOlePlugin.appendGuid(sb, guidWebOC);
			} else {
				sb.append((String)null);
			}
			sb.append(", flags=");
			sb.append(ClassUtils.getFlags(InternetSecurityManager.class, "PUAF_", true, dwFlags));
			sb.append(';');

			// The policy is shown only for success codes. Java actions from 0x1C00 to 0x1CFF are
			// looked up among the URLPOLICY_JAVA_ names, so the 0 set for 0x1C00 is shown as a
			// Java policy.
			if (CoreOlePlugin.isSuccess(rc)) {

				sb.append(" returning policy=");
				String scope = "URLPOLICY_";
				if (Utils.checkBoundries(0x1C00, action, 0x1CFF)) {	// URLACTION_JAVA_MIN .. URLACTION_JAVA_MAX
					scope += "JAVA_";
				}
				String urlPolicy;
				if (policy != null) {
					try {
						urlPolicy = ClassUtils.findConstant(InternetSecurityManager.class, scope, policy.getIntValue());
					} catch (BufferUnderflowException x) {
						urlPolicy = "(not DWORD)";
					}
				} else {
					urlPolicy = null;
				}
				sb.append(urlPolicy);
				sb.append(',');

			}

			sb.append(" rc=");
			if (rc == INET_E_DEFAULT_ACTION) {
				sb.append("INET_E_DEFAULT_ACTION");
			} else {
				sb.append(CoreOlePlugin.lookupComError(rc));
			}
			Debug.log.out(sb.toString());

		}

		return rc;

	}

	public int QueryCustomPolicy(String url, GUID guid, int dwAction, LPLONG ppPolicy, BinaryBuffer policy) {

		return INET_E_DEFAULT_ACTION;

	}

	public int SetSecuritySite(IUnknown pSite) {

		return INET_E_DEFAULT_ACTION;

	}

	public int SetZoneMapping(int dwZone, String url, int dwFlags) {

		return INET_E_DEFAULT_ACTION;

	}

}
