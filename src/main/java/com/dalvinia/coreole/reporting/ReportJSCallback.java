/*
 * Exposes a single scriptable method, ShowHelp, through the Dispatch interface. GetIDsOfNames
 * resolves only that name, to DISPID_SHOW_HELP. Invoke accepts only that ID, called as a method
 * with exactly one argument; it reads the argument as a string, passes it to ShowHelp and returns
 * the boolean outcome. ShowHelp turns online manual links into internal help paths and shows them
 * later on the display thread.
 */
package com.dalvinia.coreole.reporting;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.com.LPLONG;
import com.dalvinia.com.server.Dispatch;
import com.dalvinia.com.server.DispatchAdapter;
import com.dalvinia.com.server.SharedObject;
import com.dalvinia.com.server.TypeInfo;
import com.dalvinia.com.server.VariantTarget;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Arrays;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.DISPPARAMS;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.ui.PlatformUI;

public class ReportJSCallback extends SharedObject implements Dispatch {
	
	public static final int DISPID_SHOW_HELP = 1;
	
	public ReportJSCallback(IUnknown target) {
		super(target);
	}
	public ReportJSCallback() {
	}

	@Override
	protected void createAdapters() {
		new DispatchAdapter<ReportJSCallback>(Dispatch.DEFINITION, this);
	}
	
	/**
	 * With a count of zero and no TypeInfo, callers must resolve names through GetIDsOfNames.
	 */
	@Override
	public int GetTypeInfoCount() {
		return 0;
	}
	@Override
	public TypeInfo GetTypeInfo(int iTInfo, short lcid) throws IndexOutOfBoundsException {
		return null;
	}
	
	@Override
	public int[] GetIDsOfNames(String[] rgszNames, short lcid) {
		// Every slot starts at -1 and only the first name is checked, so any further names stay
		// unresolved.
		int[] result = new int[rgszNames.length];
		Arrays.fill(result, -1);
		if (rgszNames.length > 0) {
			if ("ShowHelp".equals(rgszNames[0])) {
				result[0] = DISPID_SHOW_HELP;
			}
		}
		return result;
	}
	@Override
	public int Invoke(int dispIdMember, short lcid, short wFlags, DISPPARAMS params,
			VariantTarget pVarResult, LPLONG pExcepInfo) {

		if (dispIdMember != DISPID_SHOW_HELP) {
			return COM.DISP_E_MEMBERNOTFOUND;
		}
		
		// only method calls (DISPATCH_METHOD) are supported
		if ((wFlags & 1) != 1) {
			return COM.DISP_E_MEMBERNOTFOUND;
		}
		
		// The argument count is checked before rgvarg is read, so exactly one Variant is expected
		// there.
		if (params.cArgs != 1) {
			return -2147352562; // DISP_E_BADPARAMCOUNT
		}
		
		Variant arg = Variant.win32_new(params.rgvarg);
		String url;
		try {
			url = arg.getString();
		} finally {
			// dispose() the Variant copy instead of the caller's arguments.
			arg.dispose();
		}
		
		boolean known = ShowHelp(url);
		
		if (pVarResult != null) {
			pVarResult.set(known);
		}
		
		return COM.S_OK;
	}

	public boolean ShowHelp(String helpUrl) {
		final String onlineManualLinkPrefix =
				SystemProperties.getInstance().getOnlineManualLinkPrefix();
		// A null URL, or one without the prefix, returns false and schedules nothing; for the
		// prefix plus "topic.htm", the path becomes "/", then the help plugin ID, then
		// "/Content/topic.htm".
		if (helpUrl != null && helpUrl.startsWith(onlineManualLinkPrefix)) {

			final String internal_help =
					"/" + WpiCore.WPI_HELP_PLUGIN_ID + "/Content/" + helpUrl.substring(onlineManualLinkPrefix.length()); //$NON-NLS-1$ //$NON-NLS-2$
			
			// show the help resource asynchronously on the display thread
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPORTHELP);
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(internal_help);
				}});
			// true only means the link was recognized and the display was queued.
			return true;
		}
		return false;
	}
}
