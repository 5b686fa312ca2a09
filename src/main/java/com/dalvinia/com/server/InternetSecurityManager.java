package com.dalvinia.com.server;

import com.dalvinia.com.BinaryBuffer;
import com.dalvinia.com.LPLONG;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * IInternetSecurityManager: the URL action policy of the browser.
 */
public interface InternetSecurityManager extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{79eac9ee-baf9-11ce-8c82-00aa004ba90b}", 1, 1, 3, 4, 8, 7, 3, 3); //$NON-NLS-1$

	int URLACTION_MIN = 0x00001000;
	int URLACTION_DOWNLOAD_SIGNED_ACTIVEX = 0x00001001;
	int URLACTION_DOWNLOAD_UNSIGNED_ACTIVEX = 0x00001004;
	int URLACTION_ACTIVEX_RUN = 0x00001200;
	int URLACTION_ACTIVEX_OVERRIDE_OBJECT_SAFETY = 0x00001201;
	int URLACTION_ACTIVEX_OVERRIDE_DATA_SAFETY = 0x00001202;
	int URLACTION_ACTIVEX_OVERRIDE_SCRIPT_SAFETY = 0x00001203;
	int URLACTION_SCRIPT_OVERRIDE_SAFETY = 0x00001401;
	int URLACTION_ACTIVEX_CONFIRM_NOOBJECTSAFETY = 0x00001204;
	int URLACTION_SCRIPT_MIN = 0x00001400;
	int URLACTION_SCRIPT_RUN = 0x00001400;
	int URLACTION_SCRIPT_JAVA_USE = 0x00001402;
	int URLACTION_SCRIPT_SAFE_ACTIVEX = 0x00001405;
	int URLACTION_SCRIPT_MAX = 0x000015ff;
	int URLACTION_HTML_SUBMIT_FORMS = 0x00001601;
	int URLACTION_HTML_FONT_DOWNLOAD = 0x00001604;
	int URLACTION_HTML_JAVA_RUN = 0x00001605;
	int URLACTION_SHELL_MIN = 0x00001800;
	int URLACTION_SHELL_INSTALL_DTITEMS = 0x00001800;
	int URLACTION_SHELL_MOVE_OR_COPY = 0x00001802;
	int URLACTION_SHELL_FILE_DOWNLOAD = 0x00001803;
	int URLACTION_SHELL_VERB = 0x00001804;
	int URLACTION_SHELL_WEBVIEW_VERB = 0x00001805;
	int URLACTION_SHELL_MAX = 0x000019ff;
	int URLACTION_CREDENTIALS_USE = 0x00001A00;
	int URLACTION_AUTHENTICATE_CLIENT = 0x00001A01;
	int URLACTION_COOKIES = 0x00001A02;
	int URLACTION_COOKIES_SESSION = 0x00001A03;
	int URLACTION_CLIENT_CERT_PROMPT = 0x00001A04;
	int URLACTION_JAVA_PERMISSIONS = 0x00001C00;
	int URLACTION_JAVA_MIN = 0x00001C00;
	int URLACTION_JAVA_MAX = 0x00001Cff;
	int URLACTION_INFODELIVERY_MIN = 0x00001D00;
	int URLACTION_CHANNEL_SOFTWARE = 0x00001E05;

	int URLPOLICY_ALLOW = 0x00;
	int URLPOLICY_QUERY = 0x01;
	int URLPOLICY_DISALLOW = 0x03;

	int URLPOLICY_JAVA_PROHIBIT = 0x00000000;
	int URLPOLICY_JAVA_HIGH = 0x00010000;
	int URLPOLICY_JAVA_MEDIUM = 0x00020000;
	int URLPOLICY_JAVA_LOW = 0x00030000;
	int URLPOLICY_JAVA_CUSTOM = 0x00800000;

	int PUAF_DEFAULT = 0x00000000;
	int PUAF_NOUI = 0x00000001;
	int PUAF_ISFILE = 0x00000002;
	int PUAF_WARN_IF_DENIED = 0x00000004;
	int PUAF_FORCEUI_FOREGROUND = 0x00000008;
	int PUAF_CHECK_TIFS = 0x00000010;
	int PUAF_DONTCHECKBOXINDIALOG = 0x00000020;
	int PUAF_TRUSTED = 0x00000040;
	int PUAF_ACCEPT_WILDCARD_SCHEME = 0x00000080;
	int PUAF_ENFORCERESTRICTED = 0x00000100;
	int PUAF_NOSAVEDFILECHECK = 0x00000200;
	int PUAF_REQUIRESAVEDFILECHECK = 0x00000400;
	int PUAF_LMZ_UNLOCKED = 0x00010000;
	int PUAF_LMZ_LOCKED = 0x00020000;

	int SetSecuritySite(IUnknown pSite);

	int GetSecuritySite(PUnknown ppSite);

	int MapUrlToZone(String pwszUrl, LPLONG pdwZone, int dwFlags);

	int GetSecurityId(String pwszUrl, BinaryBuffer pbSecurityId, LPLONG pcbSecurityId);

	/**
	 * @param pContext the context GUID, or null
	 * @throws java.nio.BufferOverflowException when the policy does not fit pPolicy
	 */
	int ProcessUrlAction(String pwszUrl, int dwAction, BinaryBuffer pPolicy, GUID pContext, int dwFlags);

	int QueryCustomPolicy(String pwszUrl, GUID guidKey, int ppPolicy, LPLONG pcbPolicy, BinaryBuffer pContext);

	int SetZoneMapping(int dwZone, String lpszPattern, int dwFlags);

	int GetZoneMappings(int dwZone, PUnknown ppenumString);

	/** the service id of IInternetSecurityManager, the same as its interface id */
	GUID SID_SInternetSecurityManager = DEFINITION._riid;
}
