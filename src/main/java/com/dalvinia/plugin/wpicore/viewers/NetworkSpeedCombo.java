/*
 * Wraps an SWT Combo that lists network speed settings by name. It keeps the array _settings
 * parallel to the combo items, so combo index i always names _settings[i], and both are built in
 * sorted-set order. setSelection inserts an unknown setting at its sorted position in both places.
 * Any number of speed listeners share one SWT selection adapter, which is attached on the first
 * add and detached when the last listener is removed.
 */
package com.dalvinia.plugin.wpicore.viewers;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;

import java.util.Arrays;
import java.util.SortedSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NetworkSpeedCombo {

    public NetworkSpeedCombo(Composite parent, int style, SortedSet<NetworkSpeedSetting> settings) {
        _combo = new Combo(parent, style);
        setSettings(settings);
    }

    public NetworkSpeedCombo(Composite parent, NetworkSpeedSettingManager manager) {
        // Uses a read-only drop-down, so the user can only pick listed settings.
        this(parent, SWT.READ_ONLY | SWT.DROP_DOWN, manager.getSettings());
    }

    public NetworkSpeedCombo(Composite parent) {
        this(parent, NetworkSpeedSettingManager.getInstance());
    }

    private void setSettings(SortedSet<NetworkSpeedSetting> settings_set) {
        NetworkSpeedSetting[] settings =
            settings_set.toArray(new NetworkSpeedSetting[settings_set.size()]);
        String[] names = new String[settings.length];
        for (int i = names.length - 1; i >= 0; i--) {
            names[i] = settings[i].getName();
        }
        // Items and array are replaced together to keep index i of the combo matching settings[i].
        _combo.setItems(names);
        _settings = settings;
    }

    public Control getControl() {
        return _combo;
    }

    public void setSelection(NetworkSpeedSetting setting) {
        // Binary search needs _settings kept in the order it compares by; building from the sorted
        // set and inserting at the returned point keep it that way.
        int found_index = Arrays.binarySearch(_settings, setting);
        if (found_index < 0) {
            // XOR with -1 is bitwise NOT, turning binarySearch's -(insertion point) - 1 back into
            // the insertion point: a result of -3 gives index 2.
            found_index ^= -1;
            _combo.add(setting.getName(), found_index);
            _settings = ArrayUtils.insert(_settings, setting, found_index);
        }
        _combo.select(found_index);
    }

    public NetworkSpeedSetting getSelection() {
        int idx = _combo.getSelectionIndex();
        // Returns null when the combo has no selected item (index -1).
        if (idx < 0) {
            return null;
        }
        return _settings[idx];
    }

    public void addSelectionListener(final NetworkSpeedSelectionListener listener) {
        Assert.isNotNull(listener);
        _listeners = ArrayUtils.addTo(_listeners, listener);
        // Only one adapter is ever registered on the combo, whatever the number of listeners.
        if (_selection_listener == null) {
            _selection_listener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    NetworkSpeedSetting selected_setting = getSelection();
                    // Reads _listeners when the event fires, so listeners added after the adapter
                    // was created still get notified.
                    for (NetworkSpeedSelectionListener l : _listeners) {
                        l.speedSettingChanged(NetworkSpeedCombo.this, selected_setting);
                    }
                }
            };
            _combo.addSelectionListener(_selection_listener);
        }
    }

    public void removeSelectionListener(NetworkSpeedSelectionListener listener) {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);
        // Detaches the adapter once no listeners remain, so a later add creates and attaches a
        // fresh one.
        if (_listeners.length == 0 && _selection_listener != null) {
            _combo.removeSelectionListener(_selection_listener);
            _selection_listener = null;
        }
    }

    private NetworkSpeedSetting[] _settings;
    private final Combo _combo;
    /**
     * Starts as an empty array so the length check and the notification loop work before any
     * listener is added.
     */
    NetworkSpeedSelectionListener[] _listeners = new NetworkSpeedSelectionListener[0];
    private SelectionListener _selection_listener = null;
}
