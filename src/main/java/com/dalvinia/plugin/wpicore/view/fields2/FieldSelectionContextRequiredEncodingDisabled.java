package com.dalvinia.plugin.wpicore.view.fields2;

/**
 * Whether the selected fields that require an encoding have it disabled: all of them, none of
 * them, some of each, or not applicable to the selection.
 */
public enum FieldSelectionContextRequiredEncodingDisabled {
    ENABLED,
    DISABLED,
    MULTIPLE,
    NOT_APPLICABLE
}
