/*
 * Edits the virtual-user step profile of a load test: the starting user count, an optional
 * increase of some users over a duration repeated every period, and an optional upper limit. Each
 * row is a separate composite, and a read-only field at the bottom shows the load profile's
 * estimated maximum user count. setProfile binds a VUProfileStep, and fillFields copies its values
 * into the widgets, sets which widgets are enabled and computes the estimate. On the first fill it
 * also registers the listeners. From then on, each edit or checkbox change is written straight
 * into the step profile and reported to the EditPanelUser as ID plus an event code. Dependent
 * fields are enabled only when their checkbox is ticked and the user reports the panel as
 * modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.VUProfile;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;

import java.text.NumberFormat;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Virtual users allocation panel in the load test editor.
 */
public class VirtualUsersEditPanel extends Group implements SelectionListener, ModifyListener
{

   // CONSTANTS -----------------------------------------------------------------------------------

   private static final int MAX_USERS = 999999999;

   //
   // Flags for the different events that happen
   //
   public final static int NUM_USERS   = 0;
   /**
    * Event codes passed with ID to EditPanelUser.handleEvent. INCREMENT and LIMIT are sent for
    * checkbox changes, and INCREMENT_TIME is sent for changes to both the period and the duration
    * widget.
    */
   public final static int INCREMENT   = 1;
   public final static int INCREMENT_USERS     = 2;
   public final static int INCREMENT_TIME      = 3;
   public final static int LIMIT       = 4;
   public final static int LIMIT_USERS = 5;


   // PRIVATE VARIABLES ---------------------------------------------------------------------------
   private EditPanelUser _user;
   public static final String ID = "VirtualUsersEditPanel";

   //
   // Widgets of the left column
   //
   private Button _increase_button;
   private Button _limit_button;
   private Label _est_users_label;
   /**
    * Used for the estimate and its label; calculateFinalNumUsers returns 0 while it is null.
    */
   private LoadProfile _loadProfile;


   //
   // Columns of widgets on the right side
   //
   private Spinner _increase_amount;
   private Spinner _limit_users;
   private Spinner _num_users;
   private DurationWidget _increase_period;
   private DurationWidget _increase_duration;
   private Text _est_users;

   //
   // Saved config
   //
   private VUProfile _vuProfile;


   // CONSTRUCTOR AND SETUP -----------------------------------------------------------------------

   public VirtualUsersEditPanel(Composite parent, EditPanelUser user)
   {
      super(parent, SWT.NONE);
      _user = user;
      setText(TextFactory.getText("VirtualUsersEditPanel.title"));

      // No spacing or margins here, because each row is its own composite with its own grid layout
      // and spacing.
      GridLayout layout = new GridLayout(1, false);
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      setLayout(layout);


      //
      // First row - starting users
      //
      final Composite first = new Composite(this, SWT.NONE);
      first.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
      first.setLayout(new GridLayout(3, false));

      final Label start_with = new Label(first, SWT.NONE);
      start_with.setText(TextFactory.getText("VirtualUsersEditPanel.start_with") + " ");
      start_with.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      // The three user-count spinners share the range 1 to MAX_USERS, so none of them can go below
      // one.
      _num_users = createUserCountSpinner(first, SWT.BORDER);
      _num_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _num_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.num_users_tooltip"));

      final Label using_users = new Label(first, SWT.NONE);
      using_users.setText(" " + TextFactory.getText("users"));
      using_users.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

      //
      // Second row - increase
      //
      final Composite second = new Composite(this, SWT.NONE);
      second.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
      second.setLayout(new GridLayout(5, false));

      _increase_button = new Button(second, SWT.CHECK);
      _increase_button.setText(TextFactory.getText("VirtualUsersEditPanel.increase_by") + " ");
      _increase_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _increase_button.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_tooltip"));

      _increase_amount = createUserCountSpinner(second, SWT.BORDER);
      _increase_amount.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _increase_amount.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_amount_tooltip"));

      final Label increase_users = new Label(second, SWT.NONE);
      increase_users.setText(" " + TextFactory.getText("users_over") + " ");
      increase_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      // Seconds or minutes only, starting at 0. Unlike the period widget below, no minimum is set
      // here.
      _increase_duration = new DurationWidget(second, 0,
                                              EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
      _increase_duration.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _increase_duration.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_duration_tooltip"));

      //third row: every increase-period (sec)
      final Composite third = new Composite(this, SWT.NONE);
      third.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
      third.setLayout(new GridLayout(2, false));

      final Label every = new Label(third, SWT.NONE);
      every.setText(" " + TextFactory.getText("every") + " ");
      every.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));

      _increase_period = new DurationWidget(third, 0, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
      // A minimum of 1 keeps the repeat period from being set to zero.
      _increase_period.setMinimumScalarValue(1);
      _increase_period.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _increase_period.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.increase_period_tooltip"));


      // fourth row: limit to
      final Composite fourth = new Composite(this, SWT.NONE);
      fourth.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
      fourth.setLayout(new GridLayout(3, false));

      _limit_button = new Button(fourth, SWT.CHECK);
      _limit_button.setText(TextFactory.getText("VirtualUsersEditPanel.limit_to") + " ");
      _limit_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _limit_button.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.limit_tooltip"));

      _limit_users = createUserCountSpinner(fourth, SWT.BORDER);
      _limit_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _limit_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.limit_users_tooltip"));

      final Label limit_users = new Label(fourth, SWT.NONE);
      limit_users.setText(" " + TextFactory.getText("VirtualUsersEditPanel.users_max"));
      limit_users.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

      // fifth row: result
      final Composite fifth = new Composite(this, SWT.NONE);
      fifth.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
      fifth.setLayout(new GridLayout(2, false));

      _est_users = new Text(fifth, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
      // _est_user_format is declared at the end of the class but is already set here, because
      // instance field initializers run before the constructor body. For example, where the locale
      // groups digits, 999999999 formats as 999,999,999, which is 11 characters, so the field is
      // sized for 12.
      final int maxWidth = _est_user_format.format(MAX_USERS).length() + 1;
      _est_users.setTextLimit(maxWidth);
      _est_users.setEditable(false);
      GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);

      GC gc = new GC(_est_users);
      try
      {
         // The width hint is average character width times the character count. The GC is disposed
         // in finally because it holds a native resource.
         int textWidth = gc.getFontMetrics().getAverageCharWidth() * maxWidth;
         gridData.widthHint = textWidth;
      }
      finally
      {
         gc.dispose();
      }
      _est_users.setLayoutData(gridData);
      _est_users.setToolTipText(TextFactory.getText("VirtualUsersEditPanel.est_users_tooltip"));

      _est_users_label = new Label(fifth, SWT.NONE);
      _est_users_label.setText(" " + TextFactory.getText("VirtualUsersEditPanel.est_users"));
      _est_users_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
   }


   /**
    * Creates a preconfigured integer selection spinner.
    *
    * @param parent   The spinner's parent composite.
    * @param style    The style.
    * @return         The created spinner.
    */
   private static Spinner createUserCountSpinner(Composite parent, int style)
   {
      final Spinner spinner = new Spinner(parent, style);
      // Page increment 100 makes each page step add or remove 100 users.
      spinner.setValues(1,        // Selection
                        1,        // Min
                        MAX_USERS, // Max
                        0,        // Digits
                        1,        // Increment
                        100);     // Page Increment

      return spinner;
   }


   /**
    * An empty override lets this class extend the SWT Group widget, which otherwise rejects
    * subclasses.
    */
   protected void checkSubclass()
   {

   }

   /**
    * Enables or disables all fields with respect to the updating of the text
    * fields and accompanying buttons
    */
   private void updateFieldStates()
   {
      updateIncreaseFieldsState();
      updateLimitFieldsState();
   }

   private void updateIncreaseFieldsState()
   {
      // The checkbox and _user.isModifiable() must both allow editing; the checkbox state alone is
      // not enough.
      boolean enable = _increase_button.getSelection() && _user.isModifiable();
      _increase_amount.setEnabled(enable);
      _increase_period.setEnabled(enable);
      _increase_duration.setEnabled(enable);
   }

   private void updateLimitFieldsState()
   {
      boolean enable = _limit_button.getSelection() && _user.isModifiable();
      _limit_users.setEnabled(enable);
   }

   public void setProfile(LoadProfile lp, Repository r)
   {
      _loadProfile = lp;
      VUProfile vuProfile = _loadProfile.getVUProfile();

      // A missing VU profile is replaced with a new step profile and stored back into the load
      // profile. Any profile type other than a step profile is logged, and the fields are left as
      // they were; edits then go to a step profile stored nowhere, not to the one shown before.
      if (vuProfile == null)
      {
         vuProfile = new VUProfileStep();
         _loadProfile.setVUProfile(vuProfile);
      }
      else if (!(vuProfile instanceof VUProfileStep))
      {
         Debug.log.out("VirtualUsersEditPanel.setConfig() - invalid VU configuration");
         _vuProfile = new VUProfileStep();
         return;
      }

      _vuProfile = vuProfile;
      // Reached only when _vuProfile is the profile's own step profile, so later edits change the
      // stored load profile.
      fillFields();
   }

   /*
    * Fill in the fields of this panel, based on the VU profile.
    */
   private void fillFields()
   {
      if (_vuProfile == null)
      {
         _vuProfile = new VUProfileStep();
      }

      // The cast holds because _vuProfile is only ever given VUProfileStep instances.
      VUProfileStep step = (VUProfileStep)_vuProfile;

      _num_users.setSelection(step.getStartUsers());
      _increase_button.setSelection(step.getIncreaseActive());
      _increase_amount.setSelection(step.getSavedIncreaseUsers());
      _increase_period.setSelection(step.getIncreasePeriod());
      _increase_duration.setSelection(step.getIncreaseDuration());
      _limit_users.setSelection(step.getSavedLimitUsers());
      _limit_button.setSelection(step.getLimitActive());

      // Enabled states are set from the freshly filled checkboxes before the estimate is computed.
      updateFieldStates();

      // The flag is set before calculateFinalNumUsers runs, because that method returns 0 while
      // the panel is not initialized.
      boolean first = ! initialized;
      initialized = true;


      calculateFinalNumUsers();

      // The listeners are attached after the setSelection calls, so the first fill does not send
      // those values back as edits.
      if(first)
      {
         // The panel may be refilled; only add the listeners the first time
          _increase_amount.addModifyListener(this);
         _limit_users.addModifyListener(this);
         _increase_button.addSelectionListener(this);
         _num_users.addModifyListener(this);
         _increase_period.addModifyListener(this);
         _increase_duration.addModifyListener(this);
         _limit_button.addSelectionListener(this);
      }
   }

   /*
    * This method checks to see if the data passes validation.
    */
   public boolean validateData()
   {
      if (_num_users.getSelection() < 0)
      {
         return (false);
      }
      // The increase amount and the limit are checked only while their checkbox is ticked; a
      // disabled spinner's value is ignored.
      if ((_increase_button.getSelection()) && (_increase_amount.getSelection() < 1))
      {
         return (false);
      }
      // The whole test must last at least one second, so for example a 500 ms duration fails
      // validation.
      if(_user.getTestDuration().toMilliSeconds() < 1000)
      {
        return (false);
      }

      if ((_limit_button.getSelection() ) && (_limit_users.getSelection() < 1))
      {
         return (false);
      }

      return (true);
   }


   /*
    * This method will calculate the final number of users based on the information
    * contained in this panel. First it checks to see if the information is valid, and
    * then calculates the number of users that will be active at the end of the
    * load test.
    */
   private long calculateFinalNumUsers()
   {
      // Returns 0 without touching the text when the data is invalid, no profile is bound, the
      // panel is not yet initialized or the period is -1. The displayed estimate then keeps its
      // old value.
      if (!validateData() || _loadProfile == null)
      {
         return (0);
      }

      long increase_interval = getIncrementPeriod();
      if((!initialized) || increase_interval == -1)
      {
         return(0);
      }
      // The figure comes from the load profile, not from this panel's own fields, so it reflects
      // the edits already written into the step profile.
      long num_users = _loadProfile.getEstimatedMaxUsers();
      _est_users.setText(_est_user_format.format(num_users));
      // The label has three cases. When the estimate equals the privilege maximum for this
      // profile, it says the count was limited. Otherwise it says maximum for a fixed duration, or
      // estimated for run-to-completion.
      if(num_users == PrivilegeManager.getInstance().getMaxLoadtestVUs(_loadProfile.includesDynamicTestcases()))
      {
        _est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.est_users_limited"));
      }
      else if(_loadProfile.getTestDurationConfiguration() instanceof FixedDurationConfiguration)
      {
        _est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.max_users"));
      }
      else
      {
        _est_users_label.setText(TextFactory.getText("VirtualUsersEditPanel.est_users"));
      }
      // Layout runs again because the label text, and so its width, may have changed.
      layout();
      return num_users;
   }

   //
   //
   // Calculated values methods used by other classes
   //
   //

   public int getNumUsers()
   {
      return _num_users.getSelection();

   }

   public String getNumUsersText()
   {
      return _num_users.getText();
   }

   public long getNumIncrementUsers()
   {
      // Returns 0 when the increase is off, the text is empty or "0", or the parsed value is below
      // 1. Otherwise it returns the parsed spinner text.
      if (!_increase_button.getSelection())
      {
         return (0);
      }

      String number_str = _increase_amount.getText();
      if(number_str.equals("") || number_str.equals("0"))
         return(0);

      Long num = new Long(_increase_amount.getText());
      if(num < 1)
      {
         return(0);
      }
      return(num.longValue());
   }

   public String getNumIncUsersText()
   {
      return _increase_amount.getText();
   }



    /*
     * Returns the total test duration in milliseconds, or 0 if there is none.
     */
    public long getTotalDuration()
    {
        Duration selection = _user.getTestDuration();
        // A missing test duration counts as 0 ms.
        return (selection == null) ? 0 : selection.toMilliSeconds();
    }

    public long getIncrementPeriod()
    {
        // Converts the period widget's selection to milliseconds; calculateFinalNumUsers treats -1
        // here as having no usable period.
        return _increase_period.getSelection().toMilliSeconds();
    }

    public long getIncrementDuration()
    {
        return _increase_duration.getSelection().toMilliSeconds();
    }



   /*
    * Returns the user limit if the limit is active, or -1 if not.
    */
   public int getUserLimit()
   {
      // Returns -1 as the "no limit" marker, so callers must check for it before using the value
      // as a count.
      if (!_limit_button.getSelection())
      {
         return (-1);
      }
      return (_limit_users.getSelection());
   }

   public String getUserLimitText()
   {
      return _limit_users.getText();
   }

    public boolean getIncreaseActive()
    {
        return _increase_button.getSelection();
    }

    public boolean getLimitActive()
    {
        return _limit_button.getSelection();
    }

    public void recalculate()
    {
        calculateFinalNumUsers();
        this.layout();
    }


   /*
    * ModifyListener interface used to watch text field
    * insertions/deletions so we can map out the number of
    * start users, increase amount, increase period and limit users.
    */
   public void modifyText(ModifyEvent e)
   {
      // The two duration widgets are composites whose child controls raise the events, so those
      // branches compare the widget's parent. The cast to Control relies on every listened source
      // being a control.
      if (e.widget == _num_users)
      {
         ((VUProfileStep)_vuProfile).setStartUsers(_num_users.getSelection());
         _user.handleEvent(VirtualUsersEditPanel.ID, NUM_USERS);
      }
      else if (e.widget == _increase_amount)
      {
         ((VUProfileStep)_vuProfile).setIncreaseUsers(_increase_amount.getSelection());
         _user.handleEvent(VirtualUsersEditPanel.ID, INCREMENT_USERS);
      }
      else if(((Control)e.widget).getParent() == _increase_period)
      {
        ((VUProfileStep)_vuProfile).setIncreasePeriod(_increase_period.getSelection());
        _user.handleEvent(VirtualUsersEditPanel.ID, INCREMENT_TIME);
      }
      else if(((Control)e.widget).getParent() == _increase_duration)
      {
        ((VUProfileStep)_vuProfile).setIncreaseDuration(_increase_duration.getSelection());
        _user.handleEvent(VirtualUsersEditPanel.ID, INCREMENT_TIME);
      }
      else if (e.widget == _limit_users)
      {
         ((VUProfileStep)_vuProfile).setLimitUsers(_limit_users.getSelection());
         _user.handleEvent(VirtualUsersEditPanel.ID, LIMIT_USERS);
      }
   }

   /**
    * Enables and disables the controls on the panel.
    */
   public void updateModifyItems(boolean enableFlag)
   {
      // The checkboxes and the start spinner follow the flag directly. The dependent fields are
      // then recomputed from their checkbox and _user.isModifiable().
      _increase_button.setEnabled(enableFlag);
      _limit_button.setEnabled(enableFlag);
      _num_users.setEnabled(enableFlag);

      updateIncreaseFieldsState();
      updateLimitFieldsState();
   }

   // for the check buttons
   public void widgetDefaultSelected(SelectionEvent e)
   {
   }

   public void widgetSelected(SelectionEvent e)
   {
      // Each checkbox writes its flag into the step profile, notifies the user, updates the
      // enabled state of its fields and then recomputes the estimate.
      if (e.getSource() == _increase_button)
      {
       ((VUProfileStep)_vuProfile).setIncreaseActive(_increase_button.getSelection());
         _user.handleEvent(VirtualUsersEditPanel.ID, INCREMENT);
         updateIncreaseFieldsState();
         calculateFinalNumUsers();
      }
      else if (e.getSource() == _limit_button)
      {
       ((VUProfileStep)_vuProfile).setLimitActive(_limit_button.getSelection());
         _user.handleEvent(VirtualUsersEditPanel.ID, LIMIT);
         updateLimitFieldsState();
         calculateFinalNumUsers();
      }
   }


   // PRIVATE VARIABLES
   private boolean initialized = false;
   /**
    * Default-locale integer format, shared by the width calculation in the constructor and the
    * estimate text.
    */
   private final NumberFormat _est_user_format = NumberFormat.getIntegerInstance();
}
