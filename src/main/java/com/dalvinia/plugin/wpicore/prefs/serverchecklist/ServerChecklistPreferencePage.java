/*
 * Preference page that builds a ServerChecklistSettingsEditor under a server metrics heading and
 * passes the page's Apply, OK and defaults actions to the editor's apply, okPressed and
 * setDefaults.
 */
package com.dalvinia.plugin.wpicore.prefs.serverchecklist;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ServerChecklistPreferencePage extends WPPreferencePage  implements
		IWorkbenchPreferencePage
{
	
	private PreferenceWidget pref_widget=null;
	
	public ServerChecklistPreferencePage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
	}	
	
	protected Control createContents(Composite parent)
	{
		super.createContents(parent);
		topLabel.setText(TextFactory.getText("Server_Metrics"));
		// The editor is built after super.createContents because its constructor reads the page's
		// table, which the base page creates there; pref_widget stays null until this runs.
		pref_widget=new ServerChecklistSettingsEditor(this,parent);
		pref_widget.initialize();
		pref_widget.setPage(this);
		return getMainComposite();
	}
	
	protected void performApply()
	{
		pref_widget.apply();
	}
	
	public void okPressed()
	{
		// Apply and Close keeps the value typed last, as Apply does
		pref_widget.apply();
		// The editor's okPressed then installs its edited settings object as the shared settings.
		pref_widget.okPressed();
	}
	
	protected void performDefaults()
	{
		pref_widget.setDefaults();
	}
}
