/*
 * Builds a set of radio buttons for choosing a proxy strategy and lays them out in a two-column
 * grid that replaces the parent's layout. The first radios each carry a predefined
 * ProxySelectionStrategy as widget data. A final "Use:" radio is paired with a read-only combo
 * listing the named configurations from ProxyConfigurationManager. refreshSelections turns a
 * strategy into radio and combo state, and getSelectedStrategy turns that state back into a
 * strategy. In the remote context a named choice is wrapped in UseControllerDefinedProxyStrategy.
 * Radios built from UseDefaultStrategyButton treat their label as a MessageFormat pattern filled
 * with the current default configuration's name, kept current by a manager listener that is
 * removed when the button is disposed.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.NamedProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.UseControllerDefinedProxyStrategy;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class ProxyStrategySelector {
    /**
     * Local context: an AUTO_SELECT radio whose label tracks the default configuration, then
     * NO_PROXY; named choices stay unwrapped.
     */
    public static ProxyStrategySelector createLocalContextSelector(
            Composite parent) {
        return new ProxyStrategySelector(parent, false,
                new UseDefaultStrategyButton(ProxySelectionStrategies.AUTO_SELECT,
                	"Use_default_X"), new PredefinedStrategyButton(
                        ProxySelectionStrategies.NO_PROXY, "No_Proxy"));
    }

    /**
     * Remote context: four radios in the order DETERMINE_FROM_ENGINES, AUTO_SELECT,
     * USE_CONTROLLER_DEFAULT (label tracking the default configuration), NO_PROXY. Named choices
     * are wrapped for the controller.
     */
    public static ProxyStrategySelector createRemoteContextSelector(
            Composite parent) {
        return new ProxyStrategySelector(parent, true, new PredefinedStrategyButton(
                ProxySelectionStrategies.DETERMINE_FROM_ENGINES, "ProxyStrategySelector.auto_select"),
		new PredefinedStrategyButton(
                            ProxySelectionStrategies.AUTO_SELECT, "ProxyStrategySelector.engine_default"),
                new UseDefaultStrategyButton(ProxySelectionStrategies.USE_CONTROLLER_DEFAULT,
                                                        "ProxyStrategySelector.controller_default"),
                new PredefinedStrategyButton(ProxySelectionStrategies.NO_PROXY,
                        "No_Proxy"));
    }

    ProxyStrategySelector(Composite parent, boolean is_context_remote,
            PredefinedStrategyButton... simple_strategies) {
        _is_context_remote = is_context_remote;
        // Each predefined radio spans both columns, while "Use:" and the combo share one row with
        // the combo taking the extra width.
        Layout layout = new GridLayout(2, false);
        parent.setLayout(layout);
        // A single factory is reused, and create() is called once per button so that each button
        // gets its own GridData.
        GridDataFactory factory = GridDataFactory.swtDefaults();
        factory.span(2, 1);
        _simple_strategies = new ArrayList<Button>(simple_strategies.length);
        for (PredefinedStrategyButton strategy : simple_strategies) {
            Button button = strategy.createButton(parent);
            button.setLayoutData(factory.create());
            _simple_strategies.add(button);
        }
        _manual = new Button(parent, SWT.RADIO);
        _manual.setText(TextFactory.getText("Use:"));
        _manual_proxies = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        ProxyConfigurationManager manager = ProxyConfigurationManager
                .getInstance();
        // Configurations without a name are skipped, so a combo index can differ from the position
        // in the manager's list.
        for (BrowserProxySettings config : (List<BrowserProxySettings>) (List) manager.getConfigList()) {
            String name = config.getName();
            if (name == null) {
                continue;
            }
            _manual_proxies.add(name);
        }
        _manual_proxies.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        // The "Use:" radio is enabled only when the manager reports at least one configuration,
        // and then the first combo entry is preselected.
        _manual.setEnabled(manager.getNumberConfigs() > 0);
        if (_manual.isEnabled()) {
            _manual_proxies.select(0);
        }
        // Links the combo's enabled state to the "Use:" radio. refreshSelections also sets it
        // directly.
        ControlEnableSynchronizer.synchronize(_manual, _manual_proxies, false);
    }

    /**
     * The first selected predefined button wins. When nothing is selected or the combo text is
     * empty, it returns the strategy of a configuration no longer listed, else null.
     */
    public ProxySelectionStrategy getSelectedStrategy() {
        // The first selected radio carrying a strategy is returned, before the manual choice is
        // considered.
        for (Button button : _simple_strategies) {
            if (button.getSelection()) {
                Object data = button.getData();
                if (data instanceof ProxySelectionStrategy) {
                    return (ProxySelectionStrategy) data;
                }
            }
        }
        Object retval = null;
        // For example, with "corp" chosen in the combo, the remote context returns
        // UseControllerDefinedProxyStrategy wrapping NamedProxySelectionStrategy("corp"), and the
        // local context returns the named strategy alone.
        if (_manual.getSelection()) {
            String text = _manual_proxies.getText();
            // A read-only combo with no selected item has empty text, so no named strategy is
            // built.
            if (!"".equals(text)) {
                retval = new NamedProxySelectionStrategy(text);
                if (_is_context_remote) {
                    retval = new UseControllerDefinedProxyStrategy(
                            (ProxySelectionStrategy) retval);
                }
            }
        }
        return retval != null ? (ProxySelectionStrategy) retval : _unlisted_strategy;
    }

    public void refreshSelections(ProxySelectionStrategy strategy) {
        for (Button button : _simple_strategies) {
            // Each predefined radio ends up selected exactly when its data equals the given
            // strategy.
            button.setSelection(Utils.equal(button.getData(), strategy));
        }
        boolean manually_selected = false;
        ProxySelectionStrategy simple = strategy;
        // The controller wrapper is removed so that a named strategy is recognised in either
        // context.
        if (strategy instanceof UseControllerDefinedProxyStrategy) {
            simple = ((UseControllerDefinedProxyStrategy) strategy)
                    .getControllerStrategy();
        }
        if (simple instanceof NamedProxySelectionStrategy) {
            // Deselecting first ensures that, when the name is not one of the combo's items,
            // getSelectionIndex reports -1 instead of an earlier choice. For example, "corp"
            // listed at index 2 gives 2 and a manual selection, while a renamed "corp" gives -1.
            _manual_proxies.deselectAll();
            _manual_proxies.setText(((NamedProxySelectionStrategy) simple)
                    .getConfigName());
            manually_selected = _manual_proxies.getSelectionIndex() >= 0;
        }
        // A renamed or removed configuration selects no radio, and saving keeps it until the user
        // chooses another strategy.
        _unlisted_strategy = simple instanceof NamedProxySelectionStrategy && !manually_selected ? strategy : null;
        _manual.setSelection(manually_selected);
        // The combo can only be used while the "Use:" radio is selected.
        _manual_proxies.setEnabled(manually_selected);
    }

    /**
     * Pairs a strategy with a label looked up through TextFactory. createButton makes a radio that
     * stores the strategy as data, and configureText is the hook subclasses override to set the
     * label differently.
     */
    static class PredefinedStrategyButton {
        PredefinedStrategyButton(ProxySelectionStrategy strategy, String text_key) {
            _strategy = strategy;
            _label = TextFactory.getText(text_key);
        }
        Button createButton(Composite parent) {
            Button button = new Button(parent, SWT.RADIO);
            configureText(button);
            button.setData(_strategy);
            return button;
        }
        protected final String _label;
        private final ProxySelectionStrategy _strategy;
        void configureText(Button button) {
            button.setText(_label);
        }
    }

    /**
     * Its label text is used as a MessageFormat pattern whose {0} receives the name of the default
     * configuration.
     */
    static class UseDefaultStrategyButton extends PredefinedStrategyButton {
        UseDefaultStrategyButton(ProxySelectionStrategy strategy, String text_key) {
            super(strategy, text_key);
        }
        @Override
        void configureText(Button button) {
            ProxyConfigurationManager manager = ProxyConfigurationManager.getInstance();
            ButtonTextChanger listener = new ButtonTextChanger(button, _label);
            // The listener is registered with the shared manager and removes itself when the
            // button is disposed, so a disposed button is never given new text.
            manager.addProxyConfigurationChangeListener(listener);
            button.addDisposeListener(listener);
            // Sets the initial text now; later changes arrive through proxyConfigurationChanged.
            listener.updateText(manager.getDefaultConfiguration());
        }
    }

    static class ButtonTextChanger implements DisposeListener, ProxyConfigurationChangeListener {
        ButtonTextChanger(Button target, String pattern) {
            _target = target;
            _format = new MessageFormat(pattern);
        }
        public void widgetDisposed(DisposeEvent e) {
            ProxyConfigurationManager.getInstance().removeProxyConfigurationChangeListener(this);
        }
        public void proxyConfigurationChanged(BrowserProxySettings option)
                throws InvalidProxyConfigurationException {
            updateText(option);
        }
        /**
         * A null option, or a configuration with a null name, passes null to MessageFormat, which
         * writes it as the text "null" in place of {0}.
         */
        void updateText(BrowserProxySettings option) {
            String name = null;
            if (option != null) {
                name = option.getName();
            }
            _target.setText(_format.format(new Object[] {name}));
        }
        private final Button _target;
        private final MessageFormat _format;
    }

    private final List<Button> _simple_strategies;
    private final Button _manual;
    private final Combo _manual_proxies;
    private final boolean _is_context_remote;
    /**
     * The loaded strategy, kept when it names a configuration missing from the combo; null
     * otherwise. getSelectedStrategy falls back to it when no choice is made.
     */
    private ProxySelectionStrategy _unlisted_strategy;
}
