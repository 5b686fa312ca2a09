package com.dalvinia.plugin.wpicore.viewers;

import com.dalvinia.net.NetworkSpeedSetting;

/**
 * Told when the user selects another network speed in a NetworkSpeedCombo.
 */
public interface NetworkSpeedSelectionListener {

    public void speedSettingChanged(NetworkSpeedCombo combo, NetworkSpeedSetting setting);
}
