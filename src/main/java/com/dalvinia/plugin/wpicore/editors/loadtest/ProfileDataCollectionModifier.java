/*
 * Adds a "bandwidth only" checkbox to the simple profile data collection editor.
 * ExclusiveButtonSelection listeners tie it to the URL metrics and detailed durations buttons.
 * refresh reads the flag from the configuration's metrics. commitChanges writes it back, signals
 * metricsChanged, and only then lets the base class commit its own fields.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;
import com.dalvinia.swt.events.ExclusiveButtonSelection;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ProfileDataCollectionModifier
  extends SimpleProfileDataCollectionModifier<ProfileDataCollectionConfigurationAdapter>
{
  /**
   * Field initializers run after the base constructor returns, so this button is created after the
   * base class has built its own controls.
   */
  private final Button _bandwidth_only = createButton("ProfileDataCollectionModifier.bandwidth_only");
  
  public ProfileDataCollectionModifier(Composite parent, String help_doc)
  {
    super(parent, false, help_doc);
    
    this._bandwidth_only.addSelectionListener(new ExclusiveButtonSelection(this._url_metrics, false));
    this._bandwidth_only.addSelectionListener(new ExclusiveButtonSelection(this._detailed_durations, false));
  }
  
  public void refresh()
  {
    super.refresh();
    
    this._bandwidth_only.setSelection(this._configuration.getMetrics().isBandwidthMetricsOnly());
  }
  
  public void commitChanges()
  {
    // Stored and announced through metricsChanged before super.commitChanges runs.
    this._configuration.getMetrics().setBandwidthMetricsOnly(this._bandwidth_only.getSelection());
    this._configuration.metricsChanged();
    
    super.commitChanges();
  }
}
