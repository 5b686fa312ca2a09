package com.dalvinia.plugin.wpicore.view.fields2;

/**
 * Told when the fields viewer's customization (columns, sorting, filters, structure) changes.
 */
public interface CustomizationChangeListener {

	public void customizationChanged(FieldViewerCustomizeData data);
}
