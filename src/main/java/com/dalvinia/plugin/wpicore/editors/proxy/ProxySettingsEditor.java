/*
 * An SWT preference editor that lists the proxy configurations held by the
 * ProxyConfigurationManager singleton in the page's table, and edits one of them at a time in a
 * details area. initialize builds the widgets and then calls fillProxyList to load the table. A
 * table selection goes through settingsSelectionChanged to fillDetails, which copies a
 * BrowserProxySettings into the fields. applyPressed reads the fields back, validates them, adds a
 * new configuration or updates the selected one, refills the table and saves. _selectedSettings
 * holds the object being edited; when it is null, the next apply creates a new configuration.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.NameManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ProxySettingsEditor extends PreferenceWidget {

    /**
     * Port fields take typed digits only; parsePort checks the range when Apply is pressed.
     */
    private ValidatedText http_port;
    private ValidatedText ssl_port;
    /**
     * Radio buttons choosing one of three modes; itemSelected reacts to each one as an event
     * source.
     */
    private Button no_proxy;
    private Button fixed_proxy;
    private Button auto_proxy;
    private Text ssl_host;
    private Text config_name;
    private Text autoconfig;
    private Text http_host;

    /**
     * Configuration the details area currently edits. It is null when no row is selected and after
     * Add, Copy or Delete, which makes applyPressed build a new BrowserProxySettings.
     */
    private BrowserProxySettings _selectedSettings = null;
    private FixedIdentityEditor _authentication_editor;
    /**
     * Fetched once per editor; every read, add, update, delete and save goes through this
     * instance.
     */
    private ProxyConfigurationManager _manager = ProxyConfigurationManager.getInstance();

    /**
     * Indexes into myButtons, in the order addButtons lists the button entries; reordering that
     * list requires changing these values.
     */
    private static int ADD_BUTTON     = 0;
    private static int DELETE_BUTTON  = 1;
    private static int COPY_BUTTON    = 2;
    private static int DEFAULT_BUTTON = 3;
    private static int DETECT_BUTTON  = 4;

    /**
     * Name of the row whose settings object is the manager's default. It is set by fillProxyList
     * and the Make_Default handler and checked to refuse deletion. It stays null until a default
     * row is found and is not reset when a refill finds none.
     */
    private String _defaultConfig = null;

    /**
     * defaultImage marks the default row; every other row gets emptyImage, so moving the default
     * only swaps images.
     */
    private org.eclipse.swt.graphics.Image defaultImage;
    private org.eclipse.swt.graphics.Image emptyImage;

    /**-----------------------------------------------------------------------
     *  Construct a new ProxySettingsEditor object.
     *
     *  @param page - The WPPreferencePage (com.dalvinia.plugin.wpicore.prefs.WPPreferencePage)
     *  that is using this widget.
     *  @param parent -- The parent composite
     *
     *-----------------------------------------------------------------------*/
    public ProxySettingsEditor(WPPreferencePage page, Composite parent)
    {
      super(parent);
      // _page must be assigned before getTable is called on it below.
      _page = page;
      mySubclass = this;
      
      defaultImage = WPImageCache.getInstance().getImage("defaultProxy.gif");
      emptyImage = WPImageCache.getInstance().getImage("empty.gif");

      _table = _page.getTable();
    }

    /**-----------------------------------------------------------------------
     *  Create the buttons for the editor
     *-----------------------------------------------------------------------*/
    public void addButtons()
    {
      // Each entry pairs a label with an initial enabled flag. Only Add and Auto_Detect start
      // enabled; the other three act on a selected row and are switched on by setSelectionButtons.
      ArrayList list = new ArrayList();
      list.add(new String [] {"Add", "true"});
      list.add(new String [] {"Delete", "false"});
      list.add(new String [] {"Copy", "false"});
      list.add(new String [] {"Make_Default", "false"});
      list.add(new String [] {"Auto_Detect", "true"});
      addButtons(list);
    }

    /**
     * Builds the list and buttons first, because setSelectionButtons indexes myButtons, then adds
     * the detail widgets in the order the details area's grid places them. The table is filled
     * only after every widget exists.
     */
    public void initialize()
    {
      Group gutsComp;
      GridData gd;

      createList();
      addButtons();

      gutsComp = _page.getDetailsArea();

      Label lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText(TextFactory.getText("Name:"));
      gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
      lbl.setLayoutData(gd);

      config_name = new Text(gutsComp, SWT.BORDER);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 6;
      config_name.setLayoutData(gd);
      // Every detail control starts disabled; only a table selection or the Add button enables
      // them.
      config_name.setEnabled(false);

      // +-----+
      // + NP  +
      // +-----+

      no_proxy = new Button(gutsComp, SWT.RADIO);
      no_proxy.setText(TextFactory.getText("No_Proxy"));
      gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1);
      no_proxy.setLayoutData(gd);
      addSelectionListener(no_proxy);
      no_proxy.setEnabled(false);

      // +---+
      // + Fixed Proxy +
      // +---+

      fixed_proxy = new Button(gutsComp, SWT.RADIO);
      fixed_proxy.setText(TextFactory.getText("ProxySettingsEditor.fixed_proxy"));
      gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1);
      fixed_proxy.setLayoutData(gd);
      addSelectionListener(fixed_proxy);
      fixed_proxy.setEnabled(false);

      // +-----+
      // + HTTP Proxy  +
      // +-----+

      // Spacer

      new Spacer(gutsComp, 20, 10);

      // An empty label takes one grid cell so the HTTP row lines up with the SSL and URL rows,
      // which use the same blank cell.
      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText("");
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
      lbl.setLayoutData(gd);

      // Label

      lbl = new Label(gutsComp, SWT.RIGHT);
      lbl.setText(TextFactory.getText("HTTP"));
      gd = new GridData(GridData.HORIZONTAL_ALIGN_END, GridData.CENTER, false, false, 1, 1);
      lbl.setLayoutData(gd);

      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText(TextFactory.getText("host:"));

      // HTTP Host

      http_host = new Text(gutsComp, SWT.BORDER);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      http_host.setLayoutData(gd);
      http_host.setEnabled(false);
      // The verifier filters typed characters only; applyPressed merely requires the host to be
      // non-blank after trimming.
      http_host.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);

      // HTTP Port
      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText(TextFactory.getText("port:"));

      http_port = new ValidatedText(gutsComp, SWT.BORDER);
      http_port.setPreferredWidth(5);
      http_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
      gd.grabExcessHorizontalSpace = false;
      http_port.setLayoutData(gd);

      http_port.setEnabled(false);

      // +-----+
      // +  HTTPs Proxy  +
      // +-----+

      new Spacer(gutsComp, 20, 10);

      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText("");
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
      lbl.setLayoutData(gd);

      lbl = new Label(gutsComp, SWT.RIGHT);
      lbl.setText(TextFactory.getText("SSL"));
      gd = new GridData(GridData.HORIZONTAL_ALIGN_END, GridData.CENTER, false, false, 1, 1);
      lbl.setLayoutData(gd);

      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText(TextFactory.getText("host:"));

      // SSL Host
      ssl_host = new Text(gutsComp, SWT.BORDER);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      ssl_host.setLayoutData(gd);
      ssl_host.setEnabled(false);
      ssl_host.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);

      // SSL Port
      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText(TextFactory.getText("port:"));

      ssl_port = new ValidatedText(gutsComp, SWT.BORDER);
      ssl_port.setPreferredWidth(5);
      ssl_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
      ssl_port.setLayoutData(gd);
      gd.grabExcessHorizontalSpace = false;
      ssl_port.setEnabled(false);

      // +---+
      // + Auto Proxy  +
      // +---+

      auto_proxy = new Button(gutsComp, SWT.RADIO);
      auto_proxy.setText(TextFactory.getText("ProxySettingsEditor.auto_proxy"));
      gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.CENTER, false, false, 6, 1);
      auto_proxy.setLayoutData(gd);
      addSelectionListener(auto_proxy);
      auto_proxy.setEnabled(false);

      // Spacer

      new Spacer(gutsComp, 20, 10);

      lbl = new Label(gutsComp, SWT.NONE);
      lbl.setText("");
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
      lbl.setLayoutData(gd);

      lbl = new Label(gutsComp, SWT.RIGHT);
      lbl.setText(TextFactory.getText("URL:"));

      autoconfig = new Text(gutsComp, SWT.BORDER);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 5;
      autoconfig.setLayoutData(gd);
      autoconfig.setEnabled(false);

      // Credentials editor spans the full row width and stays disabled until a mode that uses
      // credentials is chosen.
      _authentication_editor = new FixedIdentityEditor(gutsComp, TextFactory.getText("Authentication_Credentials"));
      gd = new GridData(SWT.FILL, SWT.FILL, true, false, 7, 1);
      _authentication_editor.getControl().setLayoutData(gd);
      _authentication_editor.setEnabled(false);

      // All done, so fill the table and layout the page
      fillProxyList();
      mainComposite.layout();
    }

    private void fillProxyList()
    {
      // Redraw is suspended while rows are rebuilt. removeAll also drops the current selection, so
      // callers that need a selected row must set it again afterwards.
      _table.setRedraw(false); // Stop redrawing

      _table.removeAll(); // Start the list empty

      // Re-read the list
      BrowserProxySettings defalt = _manager.getDefaultConfiguration();
      BrowserProxySettings settings;
      String name;
      TableItem item;
      Image image;
      // Entries with a null or empty name are skipped, so they never show up and cannot be
      // selected or edited here.
      List list = _manager.getConfigList();

      // Walk through the set list and add items to the list widget as needed
      for (Iterator iter = list.iterator(); iter.hasNext();)
      {
        settings = (BrowserProxySettings) iter.next();
        name = settings.getName();
        if (name != null && !name.equals(""))
        {
          item = new TableItem(_table,SWT.NONE);
          item.setText(name);
          item.setData(settings);
          image = emptyImage;

          // The default is matched by object identity, not by name, so the manager must return the
          // same instances from both calls.
          if (defalt == settings)
          {
            _defaultConfig = name;
            image = defaultImage;
          }

          item.setImage(image);
        }
      }
      _table.redraw();
      _table.setRedraw(true); // Turn redraw back on
    }

    /**
     * With no row selected, the details are cleared and the Delete, Copy and Make_Default buttons
     * are disabled. Otherwise the row's settings are shown and become the object applyPressed will
     * update.
     */
    private void settingsSelectionChanged()
    {
      BrowserProxySettings settings = getSelectedSet();
      if (settings == null)
      {
        _selectedSettings = null;
        disableAll();
        setSelectionButtons(false);
      }
      else
      {
        fillDetails(settings);
        enableRadioButtons();
        _selectedSettings = settings;
        setSelectionButtons(true);
      }
    }

    private void enableRadioButtons()
    {
      no_proxy.setEnabled(true);
      fixed_proxy.setEnabled(true);
      auto_proxy.setEnabled(true);
    }

    /**
     * Returns null for index -1 (no selection). Otherwise it returns the object fillProxyList
     * stored on the row, which is the manager's own instance, so applyPressed edits it in place.
     */
    private BrowserProxySettings getSelectedSet()
    {
      int idx = _table.getSelectionIndex();
      if (idx == -1)
        return null;
      TableItem item = _table.getItem(idx);
      return (BrowserProxySettings)item.getData();
    }

    public void widgetDefaultSelected(SelectionEvent e) { }

    /**
     * Resets everything, then selects exactly one mode. Auto wins over fixed because applyPressed
     * sets both flags for auto; for example useAutoProxy=true with useProxy=true shows the URL. A
     * port is shown only when its host is non-null and the port is 0 or more. Credentials are
     * always loaded but are editable only in fixed or auto mode.
     */
    private void fillDetails(BrowserProxySettings settings)
    {
      disableAll(); // Clear / Disable
      boolean enabled = true;

      // Name
      config_name.setText(settings.getName());
      config_name.setEnabled(true);
      
      // enable the radio button group
      enableRadioButtons();

      if (settings.useAutoProxy())
      {
        auto_proxy.setSelection(true);
        autoconfig.setText(settings.getAutoProxy());
        autoconfig.setEnabled(true);
      }
      else if (settings.useProxy())
      {
        String host;
        int port;

        fixed_proxy.setSelection(true);
        setFixedProxyFields(true);

        host = settings.getHttpProxyHost();
        if (host != null)
        {
          http_host.setText(host);
          port = settings.getHttpProxyPort();
          if (port >= 0)
            http_port.setText(Integer.toString(port));
        }

        host = settings.getHttpsProxyHost();
        if (host != null)
        {
          ssl_host.setText(host);
          port = settings.getHttpsProxyPort();
          if (port >= 0)
            ssl_port.setText(Integer.toString(port));
        }
      }
      else
      {
        no_proxy.setSelection(true);
        enabled = false;
      }
      _authentication_editor.setEnabled(enabled);
      _authentication_editor.setIdentity(settings.getProxyCredentials());
    }

    /**
     * Leaves config_name disabled, which applyPressed treats as having nothing to apply.
     */
    private void disableAll()
    {
      config_name.setText("");
      config_name.setEnabled(false);
      no_proxy.setSelection(false);
      no_proxy.setEnabled(false);
      fixed_proxy.setSelection(false);
      fixed_proxy.setEnabled(false);
      auto_proxy.setSelection(false);
      auto_proxy.setEnabled(false);
      http_host.setText("");
      http_host.setEnabled(false);
      http_port.setText("");
      http_port.setEnabled(false);
      ssl_host.setText("");
      ssl_host.setEnabled(false);
      ssl_port.setText("");
      ssl_port.setEnabled(false);
      autoconfig.setText("");
      autoconfig.setEnabled(false);
      _authentication_editor.clear();
      _authentication_editor.setEnabled(false);
    }

    /**
     * Add and Auto_Detect are left as they are; only the three buttons that need a selected row
     * are toggled.
     */
    private void setSelectionButtons(boolean enabled)
    {
      (myButtons.get(DELETE_BUTTON)).setEnabled(enabled);
      (myButtons.get(COPY_BUTTON)).setEnabled(enabled);
      (myButtons.get(DEFAULT_BUTTON)).setEnabled(enabled);
    }

    /**
     * Only a double click with both Ctrl and Shift held acts. It reloads the selected row's stored
     * values into the fields and discards any unapplied edits.
     */
    public void mouseDoubleClick(MouseEvent e)
    {
      if ((e.stateMask & SWT.CONTROL) != 0 && (e.stateMask & SWT.SHIFT) != 0)
      {
         BrowserProxySettings settings = getSelectedSet();
         if (settings != null)
            fillDetails(settings);
      }
    }

    public void mouseClicked(MouseEvent e) { }

    /**
     * Dispatches on the event source: the table, one of the five buttons, or one of the three
     * radio buttons. Any other source is only logged.
     */
    public void itemSelected(SelectionEvent e)
    {
      Object source = e.getSource();

      if (source == _table)
      {
        settingsSelectionChanged();
      }
      else if (source == (myButtons.get(DELETE_BUTTON)))
      {
        // The default configuration cannot be deleted; the check compares names with
        // _defaultConfig. After a delete, the table is refilled with no selection, so
        // settingsSelectionChanged clears the details.
        BrowserProxySettings toDelete = getSelectedSet();
        if (toDelete == null)
        {
          return;
        }
        if (toDelete.getName().equals(_defaultConfig))
        {
          MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.delete.default")); //$NON-NLS-1$
          return;
        }
        _manager.delete(toDelete);
        _selectedSettings = null;
        _table.setSelection(-1);
        fillProxyList();
        _table.redraw();
        settingsSelectionChanged();
      }
      else if (source == myButtons.get(ADD_BUTTON))
      {
        // Clears the details but enables the name and the radio buttons, with No_Proxy
        // preselected. _selectedSettings is null, so Apply creates a new configuration. Host, port
        // and URL fields stay disabled until another radio button is chosen.
        disableAll(); // Clear the details, then enable the Name field
        config_name.setEnabled(true);
        enableRadioButtons();
        _table.deselectAll();
        _selectedSettings = null;
        _table.redraw();
        setSelectionButtons(false);
        no_proxy.setSelection(true);
        _authentication_editor.setEnabled(true);
        config_name.forceFocus();
      }
      else if (source == myButtons.get(COPY_BUTTON))
      {
        // Needs a selected row, because selection[0] is read without a check; the button is
        // enabled through setSelectionButtons(true). The source's values fill the fields under a
        // new name, and with _selectedSettings null, Apply stores a new object and leaves the
        // source unchanged.
        _selectedSettings = null;
        TableItem[] selection = _table.getSelection();
        String selected_name = selection[0].getText();
        _table.setSelection(-1);
        setSelectionButtons(false);
        fillDetails((BrowserProxySettings)selection[0].getData());
        // NameManager gets the source name and every current row name; applyPressed still rejects
        // a name that matches an existing row.
        config_name.setText(NameManager.getInstance().getCopiedItemName(selected_name, getNameList()));
        config_name.forceFocus();
      }
      else if (source == myButtons.get(DEFAULT_BUTTON))
      {
        BrowserProxySettings selectedSet = getSelectedSet();
        if (selectedSet == null)
          return;
        // A false result tells the recorder its proxy settings were reverted. The icons and
        // _defaultConfig follow the default the manager reports afterwards.
        if (_manager.setDefaultConfiguration(selectedSet))
        {
          _defaultConfig = selectedSet.getName();
        }
        else
        {
          WpiCore.getDefault().notifyRecorderProxySettingsReverted();
        }
        // Every row is re-marked against the default the manager reports, so the icon follows the
        // manager even when it refused the request. setImage is called only on rows whose image
        // changes.
        BrowserProxySettings defalt = _manager.getDefaultConfiguration();
        TableItem [] items = _table.getItems();
        for (int i = 0; i < items.length; i++)
        {
          Image image = emptyImage;
          if (items[i].getData() == defalt)
          {
            _defaultConfig = items[i].getText();
            image = defaultImage;
          }
          if (items[i].getImage() != image)
          {
            items[i].setImage(image);
          }
        }
        _table.forceFocus();
      }
      else if (source == myButtons.get(DETECT_BUTTON))
      {
        // fillProxyList below clears the table selection, so the selection buttons go off first. A
        // failed reload is only logged, and the table is rebuilt from whatever the manager then
        // holds.
        setSelectionButtons(false);
        try
        {
          _manager.reloadDefaultData();
        }
        catch (Exception ex)
        {
          Debug.log.out("ProxySettingsEditor - unable to detect the proxy settings", ex);
        }
        fillProxyList();
        disableAll();
        _table.forceFocus();
      }
      // Radio Buttons
      else if (source == no_proxy)
      {
        if (no_proxy.getSelection())
        {
          setFixedProxyFields(false);
          emptyFixedProxyFields();
          autoconfig.setEnabled(false);
          autoconfig.setText("");
          _authentication_editor.setEnabled(false);
        }
      }
      else if (source == auto_proxy)
      {
        // Auto mode empties the fixed fields but keeps any URL already typed.
        if (auto_proxy.getSelection())
        {
          setFixedProxyFields(false);
          emptyFixedProxyFields();
          autoconfig.setEnabled(true);
          _authentication_editor.setEnabled(true);
        }
        else
          autoconfig.setEnabled(false);
      }
      else if (source == fixed_proxy)
      {
        // Fixed mode clears the URL but keeps the host and port values, for example those loaded
        // by fillDetails.
        if (fixed_proxy.getSelection())
        {
          setFixedProxyFields(true);
          autoconfig.setEnabled(false);
          autoconfig.setText("");
          _authentication_editor.setEnabled(true);
        }
        else
          setFixedProxyFields(false);
      }
      else
        Debug.log.out("No handler");
    }

    public void widgetEvent(Event e) { }

    /**
     * The HTTP and SSL host and port fields are always enabled or disabled together.
     */
    private void setFixedProxyFields(boolean state)
    {
      http_host.setEnabled(state);
      http_port.setEnabled(state);
      ssl_host.setEnabled(state);
      ssl_port.setEnabled(state);
    }

    private void emptyFixedProxyFields()
    {
      http_host.setText("");
      http_port.setText("");
      ssl_host.setText("");
      ssl_port.setText("");
    }

    public void textModified(ModifyEvent e) { }

    /**
     * Each validation failure returns before any setter is called. The warning dialogs appear only
     * when _showWarnings is set, but the return happens either way.
     */
    public void applyPressed()
    {
      // If the name isn't enabled, no change has been made
      if (config_name.isEnabled() == false)
        return;

      boolean is_new = false;

      //  Create the settings object (based on whether it is a "newly created" settings or if
      //  we are modifying an existing one
      BrowserProxySettings settings;
      // A null _selectedSettings (after Add, Copy or Delete) means a new object is created here.
      if (_selectedSettings == null)
      {
        is_new = true;
        settings = new BrowserProxySettings();
      }
      else
        settings = _selectedSettings;

      // Get the name for the settings object
      String name = config_name.getText().trim();
      // Duplicates are checked only for new entries, after trimming both sides and with
      // case-sensitive matching; for example, typing " Office " matches an existing row "Office".
      if (is_new && name.length() > 0)
      {
        // Check for duplication of name if it is a new configuration
        TableItem[] items = _table.getItems();
        for (int row = 0; row < items.length; row++)
        {
          if (items[row].getText().trim().equals(name))
          {
            if (_showWarnings)
              MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.name.duplicate")); //$NON-NLS-1$
            return;
          }
        }
      }

      // If the fixed fields used, ensure that the user entered data into the fields
      if (no_proxy.getSelection() == true)
      {
        settings.setUseProxy(false);
        settings.setUseAutoProxy(false);
      }
      else if (auto_proxy.getSelection() == true)
      {
        String config = autoconfig.getText().trim();
        if (config.length() <= 0)
        {
          if (_showWarnings)
            MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.autoconfig.blank")); //$NON-NLS-1$
          return;
        }
        // Both flags are set for auto mode; fillDetails tests useAutoProxy first, so the entry
        // reads back as auto.
        settings.setUseAutoProxy(true);
        settings.setUseProxy(true);
        settings.setAutoProxy(config);
      }
      else if (fixed_proxy.getSelection() == true)
      {
        boolean http_set = false;
        boolean ssl_set = false;
        // A value of -1 means the port was not set. A host with a port that fails parsePort stops
        // the apply, for example host "proxy" with port "0" or "70000". A blank host skips that
        // protocol, but at least one of the two must be set.
        int http_port_value = -1;
        int ssl_port_value = -1;

        String host = http_host.getText().trim();
        if (host.length() > 0)
        {
          http_port_value = parsePort(http_port.getText().trim());
          if (http_port_value < 0)
          {
            if (_showWarnings)
              MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.httpport.blank")); //$NON-NLS-1$
            return;
          }
          http_set = true;
        }

        String sslHost = ssl_host.getText().trim();
        if (sslHost.length() > 0)
        {
          ssl_port_value = parsePort(ssl_port.getText().trim());
          if (ssl_port_value < 0)
          {
            if (_showWarnings)
              MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.sslport.blank")); //$NON-NLS-1$
            return;
          }
          ssl_set = true;
        }

        if (!http_set && !ssl_set)
        {
          if (_showWarnings)
            MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.ports.blank")); //$NON-NLS-1$
          return;
        }

        settings.setUseAutoProxy(false);
        settings.setUseProxy(true);
        if (http_set)
          settings.setProxy("http", host, Integer.valueOf(http_port_value));
        if (ssl_set)
          settings.setProxy("https", sslHost, Integer.valueOf(ssl_port_value));
      }

      // Set the proxy credentials
      settings.setProxyCredentials(_authentication_editor.getIdentity());

      // Add the settings (if it is new) or update the table with the current selected
      // settings
      if (name.length() > 0)
      {
        settings.setName(name);

        if (is_new)
          _manager.addConfiguration(settings);
        else
        {
          // When the update reports false, the recorder is notified that its proxy settings were
          // reverted, as the Make_Default handler does.
          if (!_manager.updateConfiguration(settings))
    	    {
    		  WpiCore.getDefault().notifyRecorderProxySettingsReverted();
    	    }
        }

        // Refilling drops the selection. A new entry is re-selected by name below. For an existing
        // entry, the table comes back with no selected row, while _selectedSettings and the fields
        // keep the edited object.
        fillProxyList(); // Refill the table
        if (is_new)
        {
          // The loop does not stop at a match; setSelection replaces any earlier selection, so the
          // last row with that name stays selected.
          TableItem[] items = _table.getItems();
          for (int row = 0; row < items.length; row++)
          {
            if (items[row].getText().equals(settings.getName()))
            {
              _table.setSelection(row);
              config_name.forceFocus();
              setSelectionButtons(true);
            }
          }
        }

        // Save the configuration
        try
        {
          // The configuration is saved after every successful apply. An IOException is shown in an
          // error dialog, and the in-memory change stays in the manager.
          _manager.saveConfiguration();
        }
        catch (IOException e)
        {
          ErrorDialog.openError(getShell(), null, null,
                                new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("ProxySettingsEditor.configuration_save_failed"), e));
        }
      }
      else if (_showWarnings)
        MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), TextFactory.getText("ProxySettingsEditor.name.blank")); //$NON-NLS-1$
    }

    /**
     * Stores nothing itself; changes reach the manager only through applyPressed.
     */
    public void okPressed() { }

    /**
     * Returns the port for 1 to 65535 and -1 otherwise. For example, "8080" gives 8080, "0" and
     * "99999" give -1, and an empty string throws NumberFormatException, which also gives -1.
     */
    private int parsePort(String port)
    {
      try
      {
        int value = Integer.parseInt(port);
        return (value >= 1 && value <= 65535) ? value : -1;
      }
      catch (NumberFormatException e)
      {
        return -1;
      }
    }

    /**
     * Discards unapplied edits by reloading the selected object's values, or clears the details
     * when nothing is being edited.
     */
    public void setDefaultData()
    {
      if (_selectedSettings != null)
        fillDetails(_selectedSettings);
      else
        disableAll();
    }

    /**
     * May be null until fillProxyList or Make_Default finds a default row.
     */
    public String getDefaultConfig()
    {
      return _defaultConfig;
    }

    /**
     * Row texts in table order, handed to NameManager when a copy is named.
     */
    private List getNameList()
    {
      List nameList = new ArrayList();
      for (int i=0; i<_table.getItemCount(); i++)
      {
        nameList.add(_table.getItem(i).getText());
      }
      return nameList;
    }

    public void layoutDetailsArea()
    {
      // no op
    }

}
