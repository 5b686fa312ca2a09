/*
 * Preference page that builds a ThinkTimeGeneratorSettingsEditor under a think time generators
 * heading. It passes Apply, defaults and OK to the editor and takes its validity from the editor's
 * range check.
 */
package com.dalvinia.plugin.wpicore.prefs.thinktime;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ThinkTimePreferencePage extends WPPreferencePage  implements
		IWorkbenchPreferencePage
{
	
	public ThinkTimePreferencePage()
	{
		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
	}	
	
	protected Control createContents(Composite parent)
	{
		super.createContents(parent);
		topLabel.setText(TextFactory.getText("Think_Time_Generators"));
    // The editor is created after super.createContents, because its constructor reads the page's
    // table, which the base page creates there.
    editor=new ThinkTimeGeneratorSettingsEditor(this,parent);
		editor.initialize(null);
		editor.setPage(this);
		return getMainComposite();
	}
	
	protected void performApply()
	{
		editor.apply();
	}

	/**
	 * The page is valid only while the editor's checkValues accepts the shown minimum and maximum.
	 */
	public boolean isValid(){
		return editor.isValid();
	}
	
	protected void performDefaults(){
		editor.setDefaults();
	}

	private ThinkTimeGeneratorSettingsEditor editor=null;

  public void okPressed()
	{
    // Apply and Close keeps the range typed last, as Apply does
    editor.apply();
    // The editor's okPressed then saves the generator registry.
    editor.okPressed();
	}
}
