/*
 * A workbench preference page that edits the proxy strategy configuration returned by
 * DefaultProxyStrategyConfiguration.getInstance(). createContents builds a vertical column holding
 * a wrapped message label and a ProxyStrategyConfigurationModifier bound to that configuration.
 * performDefaults resets the configuration and then reloads the controls from it. performOk saves
 * through the modifier. Both of those use _selector, so they depend on createContents having run
 * first.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page for configuring the playback proxy settings.
 */
public class PlaybackProxyPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {

    private ProxyStrategyConfigurationModifier _selector;

    /** Creates a new instance of PlaybackProxyPreferencePage */
    public PlaybackProxyPreferencePage() {
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(
            "logo16.png"));
    }

    public void init(IWorkbench workbench) {
    }

    /**
     * Creates the page contents: a description label followed by the proxy strategy controls.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.VERTICAL);
        // With a vertical RowLayout, fill gives every child the same width, so the wrapped label
        // and the controls line up.
        layout.fill = true;
        top.setLayout(layout);
        new Label(top, SWT.WRAP).setText(TextFactory
            .getText("PlaybackProxyPreferencePage.message"));
        _selector = new ProxyStrategyConfigurationModifier(top, _config);
        return top;
    }

    @Override
	protected void performDefaults() {
        // The reset is applied to the configuration object at once, before OK is pressed, and
        // refreshSelection then copies the reset values back into the widgets.
        _config.resetDefault();
        _selector.refreshSelection();
	}

	@Override
	public boolean performOk() {
        // If saving fails, the modifier has already shown an error dialog and the expression
        // short-circuits. super.performOk is skipped, and the false result keeps the preference
        // dialog open.
        return _selector.saveStrategy() && super.performOk();
	}
	/**
	 * Field initializers run before the constructor body, so this is set by the time
	 * createContents passes it to the modifier, even though it is declared last.
	 */
	private final ProxyStrategyConfiguration _config = DefaultProxyStrategyConfiguration
			.getInstance();
}
