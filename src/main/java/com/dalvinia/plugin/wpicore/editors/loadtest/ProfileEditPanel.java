/*
 * Panel for choosing which test cases a load profile uses. A combo lists the repository's test
 * cases, and add and delete buttons change a ProfileEditTable beneath them. A warning line with an
 * optional help link sits on the same row. setProfile passes profile and repository to the table
 * and refills the combo; add and delete edit the table and report TESTCASE to the EditPanelUser.
 * enableButtons keeps each button enabled only when its selection exists and the user reports the
 * profile as modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ProfileEditPanel
  extends Composite
  implements SelectionListener
{
  public static final String ID = "ProfileEditPanel";
  /**
   * Field codes passed as eventType to EditPanelUser.handleEvent; this panel itself only ever
   * sends TESTCASE.
   */
  public static final int WEIGHT = 0;
  public static final int SPEED = 1;
  public static final int THINK_TIME = 2;
  public static final int VU_START = 3;
  public static final int DELAY = 4;
  public static final int REDIRECT = 5;
  public static final int TESTCASE = 6;
  public static final int REPEATS = 7;
  private Repository _repository;
  private CCombo _testcase_selector;
  private Label _warningImage;
  private Label _warningLabel;
  private ProfileEditTable _table;
  private ImageButton _add;
  private ImageButton _del;
  private EditPanelUser _user;
  private LoadProfile _profile;
  private ImageHyperlink _warning_help_button;
  private String _warning_help_file;
  
  public ProfileEditPanel(Composite parent, EditPanelUser user)
  {
    super(parent, SWT.NONE);
    
    // Six columns: combo, add, delete, warning image, warning text and help link; the table spans
    // all six on the next row.
    setLayout(new GridLayout(6, false));
    this._user = user;
    
    this._testcase_selector = new CCombo(this, SWT.FLAT | SWT.BORDER | SWT.READ_ONLY);
    this._testcase_selector.addSelectionListener(this);
    // Index 0 is always this placeholder, so real test cases start at index 1.
    this._testcase_selector.add(TextFactory.getText("ProfileEditPanel.select_testcase"));
    this._testcase_selector.layout();
    this._testcase_selector.pack();
    this._testcase_selector.redraw();
    this._testcase_selector.setToolTipText(TextFactory.getText("ProfileEditPanel.select_tooltip"));
    
    this._add = new ImageButton(this, WPImageCache.getInstance().getImage("add_button.gif"), WPImageCache.getInstance().getImage("add_button-disabled.gif"));
    this._add.setToolTipText(TextFactory.getText("ProfileEditPanel.add_tooltip"));
    
    this._del = new ImageButton(this, WPImageCache.getInstance().getImage("delete_button.gif"), WPImageCache.getInstance().getImage("delete_button-disabled.gif"));
    this._del.setToolTipText(TextFactory.getText("ProfileEditPanel.del_tooltip"));
    
    this._warningImage = new Label(this, SWT.NONE);
    // The image cell takes the spare width and aligns to its end, pushing the warning text and
    // help link to the right edge.
    this._warningImage.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
    this._warningLabel = new Label(this, SWT.NONE);
    this._warningLabel.setText("");
    this._warningLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
    this._warningLabel.setForeground(ColorCache.RED);
    this._warning_help_button = new ImageHyperlink(this, SWT.NONE);
    this._warning_help_button.setImage(WPImageCache.getInstance().getImage("help.gif"));
    this._warning_help_button.addHyperlinkListener(new HyperlinkAdapter()
    {
      public void linkActivated(HyperlinkEvent e)
      {
        if (ProfileEditPanel.this._warning_help_file == null) {
          return;
        }
        // Does nothing while no help file is set.
        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(WpiCore.getHelpHref(ProfileEditPanel.this._warning_help_file));
      }
    });
    this._warning_help_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    setWarningHelpFile(null);
    
    this._table = new ProfileEditTable(this, this._user);
    this._table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
    
    // The repository is still null here, so fillFields returns at once and the combo keeps only
    // the placeholder.
    fillFields();
    
    this._add.addSelectionListener(this);
    this._del.addSelectionListener(this);
  }
  
  public void setProfile(LoadProfile profile, Repository repository)
  {
    this._profile = profile;
    this._repository = repository;
    this._table.setProfile(profile, this._repository);
    fillFields();
  }
  
  private void fillFields()
  {
    if (this._repository == null) {
      return;
    }
    // Remembered so the same entry can be reselected after the list is rebuilt.
    String current = this._testcase_selector.getText();
    this._testcase_selector.removeAll();
    this._testcase_selector.add(TextFactory.getText("ProfileEditPanel.select_testcase"));
    // The raw cast assumes every element is an HTTPTestCase; any other element type fails inside
    // the loop.
    for (HTTPTestCase httptc : (List<HTTPTestCase>) (List) this._repository.getTestcaseList()) {
      this._testcase_selector.add(httptc.getName());
    }
    // Example: with "Login" selected and still present in the repository, it stays selected; if it
    // was removed, or only the placeholder was shown, index 0 is selected.
    if ((current != null) && (!current.equals("")) && (this._testcase_selector.indexOf(current) >= 0)) {
      this._testcase_selector.select(this._testcase_selector.indexOf(current));
    } else {
      this._testcase_selector.select(0);
    }
    this._testcase_selector.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    this._testcase_selector.layout();
    this._testcase_selector.pack();
    this._testcase_selector.redraw();
    
    enableButtons();
    layout();
  }
  
  private void enableButtons()
  {
    // An index above 0 excludes both the placeholder (0) and no selection (-1).
    if (this._testcase_selector.getSelectionIndex() > 0) {
      this._add.setEnabled(this._user.isModifiable());
    } else {
      this._add.setEnabled(false);
    }
    if (this._table.getSelection() != null) {
      this._del.setEnabled(this._user.isModifiable());
    } else {
      this._del.setEnabled(false);
    }
  }
  
  public void handleTableSelection()
  {
    enableButtons();
  }
  
  public void widgetDefaultSelected(SelectionEvent event) {}
  
  public void widgetSelected(SelectionEvent event)
  {
    if (event.widget == this._add)
    {
      // The test case is looked up again by the combo entry's name.
      this._table.addItem(this._repository.getTestCase(this._testcase_selector.getItem(this._testcase_selector.getSelectionIndex())));
      // Both add and delete report the TESTCASE field code.
      this._user.handleEvent("ProfileEditPanel", TESTCASE);
    }
    else if (event.widget == this._del)
    {
      this._table.removeSelectedItem();
      this._user.handleEvent("ProfileEditPanel", TESTCASE);
    }
    enableButtons();
  }
  
  public void setWarning(StatusMessage msg)
  {
    // A null message clears text, tooltip, icon and help link but leaves the last text colour
    // unchanged.
    String msgText = "";
    if (msg != null) {
      msgText = msg.getText();
    }
    // The tooltip keeps the unpadded text.
    String tooltip = msgText;
    
    Image icon = null;
    if (msg != null)
    {
      icon = msg.getImage();
      if (icon != null) {
        // Two leading spaces separate the text from the icon, e.g. "Low" is shown as "  Low".
        msgText = "  " + msgText;
      }
    }
    this._warningLabel.setText(msgText);
    this._warningLabel.setToolTipText(tooltip);
    this._warningImage.setImage(icon);
    if (msg != null) {
      if (msg.isWarning()) {
        this._warningLabel.setForeground(ColorCache.RED);
      } else {
        this._warningLabel.setForeground(ColorCache.BLACK);
      }
    }
    String help_file = null;
    if (msg != null) {
      help_file = msg.getHelpFile();
    }
    setWarningHelpFile(help_file);
    layout();
  }
  
  public String getWarning()
  {
    // Trimming removes the icon padding, so "  Low" is returned as "Low".
    return this._warningLabel.getText().trim();
  }
  
  public void rebuildTestcases()
  {
    // Refills the combo from the repository before refreshing the table, so both reflect the
    // current repository.
    fillFields();
    this._table.refreshTable();
  }
  
  public void refreshTable()
  {
    this._table.refreshTable();
  }
  
  public void updateModifyItems(boolean isModifiable)
  {
    // Only the combo uses this flag; enableButtons asks the EditPanelUser for modifiability again.
    this._testcase_selector.setEnabled(isModifiable);
    enableButtons();
  }
  
  private void setWarningHelpFile(String help_file)
  {
    this._warning_help_file = help_file;
    
    boolean show = help_file != null;
    // Excluding the hidden link from the layout keeps it from holding an empty cell; setWarning
    // calls layout() afterwards to apply the change.
    this._warning_help_button.setVisible(show);
    ((GridData)this._warning_help_button.getLayoutData()).exclude = (!show);
  }
}
