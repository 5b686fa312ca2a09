/*
 * Edits how long a load test runs: either for a fixed time entered in a minutes-or-hours duration
 * selector, or until completion, chosen with two radio buttons. setProfile must be called before
 * the panel is used, because fillFields, modifyText and widgetSelected all read the profile and
 * the two configuration objects it sets up. The panel always holds one fixed-duration and one
 * run-to-completion configuration, and the radio buttons choose which of them getConfiguration
 * returns and widgetSelected stores in the profile. Typed durations are capped, written into the
 * fixed configuration at once, and reported to the EditPanelUser with this panel's ID and an event
 * code.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationSelector;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Test duration panel in the load test editor.
 */

public class TestDurationEditPanel extends Group implements ModifyListener, SelectionListener
{

   // CONSTANTS -----------------------------------------------------------------------------------
   public final static int DURATION_TIME = 0;
   /**
    * Event codes sent with ID to EditPanelUser.handleEvent; modifyText sends DURATION_TIME and
    * widgetSelected sends DURATION_TYPE.
    */
   public final static int DURATION_UNITS = 1;
   public final static int DURATION_TYPE = 4;

   // PRIVATE VARIABLES ---------------------------------------------------------------------------

   private LoadProfile _profile;
   private EditPanelUser _user;

   /**
    * Identifies this panel to EditPanelUser.handleEvent, paired with one of the event codes above.
    */
   public final static String ID = "TestDurationEditPanel";
   private DurationSelector _duration_selector;
   private Button _duration_button;
   /**
    * After setProfile both configurations are non-null: one comes from the profile and the other
    * is a new object of the other type. The fixed one therefore keeps its duration while
    * run-to-completion is selected.
    */
   private FixedDurationConfiguration _fixed_config;
   private RunToCompletionConfiguration _runto_config;
   private Button _completion_button;
   /**
    * Last flag passed to updateModifyItems; fillFields applies it again so that refilling the
    * panel does not re-enable a locked selector.
    */
   private boolean _modifiable = true;




   // CONSTRUCTOR AND SETUP -----------------------------------------------------------------------

   /**
    * Constructs the panel in the given parent, reporting changes to the given user.
    */
   public TestDurationEditPanel(Composite parent, EditPanelUser user)
   {
      super(parent, SWT.NONE);
      _user = user;
      // Three columns, holding the radio button, the duration value and its unit; the completion
      // button spans all three on the next row.
      setLayout(new GridLayout(3, false));
      setText(TextFactory.getText("TestDurationEditPanel.title"));

      // .. Duration Selection
      _duration_button = new Button(this, SWT.RADIO);
      _duration_button.setText(TextFactory.getText("TestDurationEditPanel.run_for") + " ");
      _duration_button.setToolTipText(TextFactory.getText("TestDurationEditPanel.run_for.tooltip"));
      _duration_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      // .. Add selection listener for left column, for radio buttons
      _duration_button.addSelectionListener(this);

      _duration_selector = new DurationSelector(this,
                                                EnumSet.of(Duration.Unit.MINUTES, Duration.Unit.HOURS));
      _duration_selector.setValueLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _duration_selector.setUnitLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      // This four-digit setting and the 9999-hour cap in modifyText together bound the run time
      // that can be entered.
      _duration_selector.setMaxScalarByDigits(4);
      _duration_selector.setToolTipText(TextFactory.getText("TestDurationEditPanel.duration_tooltip"));

      // .. Run until completion
      _completion_button = new Button(this, SWT.RADIO);
      _completion_button.setText(TextFactory.getText("TestDurationEditPanel.completion"));
      _completion_button.setToolTipText(TextFactory.getText("TestDurationEditPanel.completion.tooltip"));
      _completion_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));

      _duration_selector.setFocus();
      layout();

      // .. Listen for Changes
      _duration_selector.addModifyListener(this);
   }

   /**
    * A profile with no test duration configuration gets a new fixed-duration one, which is stored
    * back into it. Any other configuration that is not a FixedDurationConfiguration is cast to
    * RunToCompletionConfiguration.
    */
   public void setProfile(LoadProfile profile, Repository repository)
   {
      TestDurationConfiguration config = profile.getTestDurationConfiguration();
      // If for some reason our config is null, initialize to defaults
      if(config == null)
      {
        config = new FixedDurationConfiguration();
        profile.setTestDurationConfiguration(config);
      }

      _profile = profile;

      if(config instanceof FixedDurationConfiguration)
      {
        _fixed_config = (FixedDurationConfiguration) config;
        _runto_config = new RunToCompletionConfiguration();
      }
      else // RunToCompletionConfiguration
      {
        _runto_config = (RunToCompletionConfiguration) config;
        _fixed_config = new FixedDurationConfiguration();
      }
      fillFields();
   }

   /**
    * An empty override lets this class extend the SWT Group widget, which otherwise rejects
    * subclasses at construction.
    */
   protected void checkSubclass()
   {
   }

   private void fillFields()
   {
      TestDurationConfiguration config = null;
      if(_profile != null)
      {
        config = _profile.getTestDurationConfiguration();
      }
      // If for some reason our config is null, initialize to defaults
      if(config == null)
      {
        FixedDurationConfiguration fixed = new FixedDurationConfiguration();
        if(_profile != null)
        {
          _profile.setTestDurationConfiguration(fixed);
        }
      }
      // The selector is filled from the fixed configuration even when run-to-completion is active.
      // If that configuration has no estimate, its default run configuration is applied and the
      // estimate is read again.
      Duration estimated = _fixed_config.getEstimatedDuration(null);
      if(estimated == null)
      {
        _fixed_config.setDefaultRunConfiguration();
        estimated = _fixed_config.getEstimatedDuration(null);
      }
      _duration_selector.setSelection(estimated);
      // The radio state follows the configuration type stored in the profile, not which of the two
      // held objects was created here.
      if(_profile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
      {
        _duration_button.setSelection(true);
        _completion_button.setSelection(false);
      }
      else
      {
        _duration_button.setSelection(false);
        _completion_button.setSelection(true);
      }
      // The selector is editable only while the panel is modifiable and the fixed-duration radio
      // is chosen.
      _duration_selector.setEnabled(_modifiable && _duration_button.getSelection());
   }

   public TestDurationConfiguration getConfiguration()
   {
      // An empty selector is stored as a zero run duration rather than left unchanged.
      if(_duration_button.getSelection())
      {
        Duration duration = _duration_selector.getSelection();
        if(duration != null)
          _fixed_config.setRunDuration(duration);
        else
          _fixed_config.setRunDuration(0);
        return _fixed_config;
      }
      else
      {
          return _runto_config;
      }
   }


   /**
    * Listener method that calls the edit panel user
    * if there is a key-stroke in a field
    */
   public void modifyText(ModifyEvent e)
   {
      Duration duration = _duration_selector.getSelection();
      if(duration != null)
      {
        // For example, an entry of 10000 hours is replaced by 9999 hours in both the selector and
        // the fixed configuration. A null selection leaves the configuration untouched, but the
        // event is still reported.
        Duration max = Duration.min(duration, Duration.HOURS_9999);
        if(duration != max)
            _duration_selector.setSelection(max);
        _fixed_config.setRunDuration(max);
      }
      _user.handleEvent(TestDurationEditPanel.ID, DURATION_TIME);
   }

   public Duration getTestDuration()
   {
      return _duration_selector.getSelection();
   }

   /**
    * Enables and disables the controls on the panel.
    */
   public void updateModifyItems(boolean enableFlag)
   {
      // The duration stays disabled while run-to-completion is selected.
      _modifiable = enableFlag;
      // The selector stays disabled while run-to-completion is selected, even when enableFlag is
      // true.
      _duration_selector.setEnabled(enableFlag && _duration_button.getSelection());
   }

   // for the Radio buttons
   public void widgetDefaultSelected(SelectionEvent e)
   {
   }

   public void widgetSelected(SelectionEvent e)
   {
      // Only the duration radio has a listener. SWT also sends a radio button a selection event
      // when it is deselected, so this branch runs when either radio is picked. getConfiguration
      // then returns the matching object, which is stored in the profile.
      if(e.widget == _duration_button)
      {
          _duration_selector.setEnabled(_duration_button.getSelection());
          _profile.setTestDurationConfiguration( getConfiguration() );
          _user.handleEvent(TestDurationEditPanel.ID, DURATION_TYPE);
      }
   }
}
