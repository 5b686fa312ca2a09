/*
 * Builds the controls for one ProxyStrategyConfiguration and moves values between them and it. The
 * constructor places each control in a ContextHelpContainer with its own help id. When the
 * configuration is inheritable, a use-default checkbox sits above a nested column that holds every
 * other control, and the two are linked through RecursiveControlEnableSynchronizer.
 * refreshSelection copies the configuration into the widgets, and saveStrategy writes the widgets
 * back. The use-locally checkbox is stored inversely: a LocalEngineOverrideProxyStrategy wrapper
 * means the box is unchecked and its remote strategy drives the selector, while an unwrapped
 * strategy means the box is checked.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.net.http.proxy.InheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.LocalEngineOverrideProxyStrategy;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.swt.events.RecursiveControlEnableSynchronizer;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Class for modifying a proxy strategy configuration.
 */
public class ProxyStrategyConfigurationModifier {
    public ProxyStrategyConfigurationModifier(Composite parent,
            ProxyStrategyConfiguration config) {
        _config = config;
        Composite group_container;
        // Only inheritable configurations get the checkbox. Otherwise _use_default stays null, and
        // every later method checks for null before using it or casting _config.
        if (config instanceof InheritableProxyStrategyConfiguration) {
            ContextHelpContainer use_default_container = new ContextHelpContainer(parent,
                "com.dalvinia.analyzer.help.proxy_strategy_use_default",
                 false);
            _use_default = new Button(use_default_container, SWT.CHECK);
            _use_default
                    .setText(TextFactory
                            .getText("ProxyStrategyConfigurationModifier.use_default"));
            // A separate column lets the synchronizer act on all the remaining controls as one
            // unit. Without the checkbox, the controls go straight into parent.
            group_container = new Composite(parent, SWT.NONE);
            RowLayout layout = new RowLayout(SWT.VERTICAL);
            layout.fill = true;
            group_container.setLayout(layout);
        } else {
            _use_default = null;
            group_container = parent;
        }
        ContextHelpContainer select_container = new ContextHelpContainer(
            group_container, "com.dalvinia.analyzer.help.proxy_strategy_selection", false);
        Group group = new Group(select_container, SWT.NONE);
        group
                .setText(TextFactory
                        .getText("ProxyStrategyConfigurationModifier.select"));
        // The selector replaces the group's layout with its own two-column grid.
        _remote_strategy_selector = ProxyStrategySelector
                .createRemoteContextSelector(group);
        ContextHelpContainer use_local_container = new ContextHelpContainer(
            group_container,
            "com.dalvinia.analyzer.help.proxy_strategy_use_locally", false);
        _use_locally = new Button(use_local_container, SWT.CHECK);
        _use_locally
                .setText(TextFactory
                        .getText("ProxyStrategyConfigurationModifier.use_local"));
        ContextHelpContainer proxify_container = new ContextHelpContainer(
            group_container, "com.dalvinia.analyzer.help.proxy_strategy_proxify", false);
        _proxify = new Button(proxify_container, SWT.CHECK);
        _proxify.setText(TextFactory
                .getText("ProxyStrategyConfigurationModifier.proxify"));
        // Widgets are loaded from the configuration before the synchronizer is attached, so the
        // checkbox already shows the stored use-default state.
        refreshSelection();
        if (_use_default != null) {
            RecursiveControlEnableSynchronizer.oppose(_use_default, group_container, null);

        }
    }

    public void refreshSelection() {
        if (_use_default != null) {
            _use_default
                    .setSelection(((InheritableProxyStrategyConfiguration) _config)
                            .isUsingDefault());
        }
        ProxySelectionStrategy strategy = _config.getStrategy();
        boolean use_local;
        // For example, a stored LocalEngineOverrideProxyStrategy wrapping NO_PROXY leaves
        // use-locally unchecked and shows NO_PROXY in the selector. A bare AUTO_SELECT leaves it
        // checked and shows AUTO_SELECT.
        if (strategy instanceof LocalEngineOverrideProxyStrategy) {
            use_local = false;
            strategy = ((LocalEngineOverrideProxyStrategy) strategy)
                    .getRemoteStrategy();
        } else {
            use_local = true;
        }
        _remote_strategy_selector.refreshSelections(strategy);
        _use_locally.setSelection(use_local);
        _proxify.setSelection(_config.willProxifyTestcase());
    }

    /**
     * Saves the current configuration values.
     *
     * @return true if the strategy was saved successfully.
     */
    public boolean saveStrategy() {
        // When use-default is checked, the configuration is reset and none of the other widgets
        // are read, including proxify.
        if (_use_default != null && _use_default.getSelection()) {
            ((InheritableProxyStrategyConfiguration) _config).resetDefault();
            return true;
        }
        ProxySelectionStrategy strategy = _remote_strategy_selector
                .getSelectedStrategy();
        // This mirrors refreshSelection: an unchecked use-locally box wraps the selected strategy
        // in the override.
        if (!_use_locally.getSelection()) {
            strategy = new LocalEngineOverrideProxyStrategy(strategy);
        }
        // On IOException the error is logged and shown in a dialog on this control's shell.
        // Returning false lets the page refuse OK.
        try {
            _config.setStrategy(strategy, _proxify.getSelection());
            return true;
        } catch (IOException e) {
            Debug.log.out("ProxyStrategyConfigurationModifier.saveStrategy", e);
            ErrorDialog.openError(_use_locally.getShell(), null, null,
                    new Status(IStatus.ERROR, "com.dalvinia.wpicore", e
                            .getLocalizedMessage(), e));
            return false;
        }
    }

    /**
     * The configuration this modifier reads and writes; refreshSelection and saveStrategy cast it
     * to InheritableProxyStrategyConfiguration only when _use_default is non-null.
     */
    private final ProxyStrategyConfiguration _config;
    private final Button _use_default;

    /**
     * Checked means the strategy is stored unwrapped; unchecked means it is wrapped in
     * LocalEngineOverrideProxyStrategy.
     */
    private final Button _use_locally;
    private final Button _proxify;

    private final ProxyStrategySelector _remote_strategy_selector;
}
