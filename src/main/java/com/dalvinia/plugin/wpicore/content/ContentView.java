/*
 * Shows a selected HTTP transaction's request and response content in two panels side by side in a
 * horizontal sash, under a top row holding a mode toolbar, a title label and a right toolbar.
 * createView builds the widgets, then initSettings restores state from the "view.ContentView"
 * settings group, and dispose writes that state back, so dispose relies on createView having run.
 * showSelection takes each new transaction selection, can choose the display mode from which
 * message bodies are non-empty, and hands the transaction only to visible panels. Toolbar handlers
 * switch modes by clearing panels that become hidden and loading panels that become visible.
 * FindSupport follows which text viewer has focus so that the find/replace adapter and the text
 * editor key context track it.
 */
package com.dalvinia.plugin.wpicore.content;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.PropertiesStore;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * The view is itself the selection listener for the auto, lock, hex and export items;
 * widgetSelected tells them apart by event source.
 */
public class ContentView extends TestcaseSelectionView implements SelectionListener {
  /**
   * Keeps the source viewer that last gained focus, activates the text editor key context while a
   * text viewer is active, and runs the update task after every change so the find actions follow
   * the focus.
   */
  private class FindSupport {
    /**
     * Read by getAdapter to supply an IFindReplaceTarget; null while no text viewer has focus.
     */
    ISourceViewer _active_source_viewer = null;

    /**
     * Looked up once, when attachFindSupport creates this object during createView.
     */
    private final IContextService _context_service = ContentView.this.getSite()
        .getService(IContextService.class);

    /**
     * Non-null exactly while the context is active, which stops a second activation and a
     * deactivation with nothing active.
     */
    private IContextActivation _last_activation = null;
    /*
     * Attached to viewers that do not hold text. When one of them gains the focus, we consider that we have no
     * text viewer and disable the find support actions.
     */
    private final Listener _disable_search_event_listener = new Listener() {
      public void handleEvent(Event event) {
        changeViewer(null);
      }
    };

    /**
     * The task returned by TextEditorPluginBridge.createFindActions.
     */
    private final Runnable _update_task;

    FindSupport(Runnable runnable) {
      this._update_task = runnable;
    }

    /**
     * A null viewer deactivates an active context, and a viewer with no activation activates one.
     * Moving focus between two text viewers keeps the existing activation and only swaps the
     * active viewer.
     */
    void changeViewer(ISourceViewer viewer) {
      this._active_source_viewer = viewer;
      if (viewer == null && this._last_activation != null) {
        this._context_service.deactivateContext(this._last_activation);
        this._last_activation = null;
      } else if (viewer != null && this._last_activation == null && this._context_service != null) {
        this._last_activation = this._context_service.activateContext(TEXT_EDITOR_KEY_CONTEXT);
      }
      // Runs even when the context did not change, so the action state is refreshed on every focus
      // move.
      this._update_task.run();
    }

    /**
     * Non-text viewers get the disabling listener through addListenerRecursive. Text viewers get
     * one listener on their text widget for both focus and dispose events.
     */
    public void attachControlListeners(ContentViewer viewer, Control control) {
      if (!(viewer instanceof TextContentViewer)) {
        SwtUtils.addListenerRecursive(control, SWT.FocusIn, this._disable_search_event_listener);
        return;
      }
      final ISourceViewer sv = ((TextContentViewer) viewer)._text_viewer;
      Listener listener = new Listener() {
        public void handleEvent(Event event) {
          switch (event.type) {
          case SWT.Dispose:
            // Do not clobber a different viewer when a stale one is disposed
            if (sv == FindSupport.this._active_source_viewer) {
              changeViewer(null);
            }
            break;
          case SWT.FocusIn:
            changeViewer(sv);
            break;
          default:
            break;
          }
        }
      };
      Control textWidget = sv.getTextWidget();
      textWidget.addListener(SWT.FocusIn, listener);
      textWidget.addListener(SWT.Dispose, listener);
      // When createOnSelect is true, find support starts on this viewer at once, without waiting
      // for a focus event.
      if (viewer.createOnSelect()) {
        // The viewer is already set up, so enable find support for it now.
        changeViewer(sv);
      }
    }

    /**
     * Eclipse text editor scope, active while a text viewer has focus so that text-editing key
     * bindings apply.
     */
    static final String TEXT_EDITOR_KEY_CONTEXT = "org.eclipse.ui.textEditorScope";
  }

  private boolean _isError = false;

  /**
   * One of the SHOW_MODE constants; also the index into _panels_by_mode.
   */
  private int _show_mode = SHOW_MODE_BOTH;

  /**
   * When true, showSelection picks the mode for each selection through
   * selectContentPanelsVisibility.
   */
  private boolean _auto_mode = false;

  private boolean _show_hex = false;

  private boolean _lock_tabs = false;

  private iTransactionSelection _selection;

  /**
   * Request and response sash weights, refreshed whenever the request panel is resized and saved
   * by dispose.
   */
  private int[] _sash_sizes = null;

  private FindSupport _find_support = null;

  /**
   * A separate object is registered with the BrowserLaunchSynchronizer in place of the view itself.
   */
  private ViewHider _hider = null;

  /**
   * Can be null when the factory creates no action; every use checks for that.
   */
  private IBeautifyAction _format_action;

  public static final String ID = "com.dalvinia.plugin.wpicore.content.ContentView";

  private String _no_show_message;

  /**
   * Loaded once in the constructor; updateTitle picks one of them by mode and error flag.
   */
  private final String _title_blank, _title_both, _title_request, _title_response, _title_replay_error,
      _title_replay_request, _title_replay_response;

  private final IAction _show_links_to_hidden_action;

  /**
   * The values also index _panels_by_mode. Index 0 is unused, which is why that array has length
   * 4.
   */
  private static final int SHOW_MODE_REQUEST = 1, SHOW_MODE_RESPONSE = 2, SHOW_MODE_BOTH = 3;

  private final ContentViewPanel[][] _panels_by_mode = new ContentViewPanel[4][];

  private LiveSashForm _sash;

  private ContentViewPanel _request_panel;

  private ContentViewPanel _response_panel;

  public ContentView() {
    this._no_show_message = TextFactory.getText("ContentView.noselect_message");
    this._title_blank = TextFactory.getText("No_Content");
    this._title_both = TextFactory.getText("Content_for:");
    this._title_request = TextFactory.getText("Request_content_for:");
    this._title_response = TextFactory.getText("Response_content_for:");
    this._title_replay_error = TextFactory.getText("ContentView.replayError");
    this._title_replay_request = TextFactory.getText("ContentView.replayError.request");
    this._title_replay_response = TextFactory.getText("ContentView.replayError.response");
    // Check box action in the view menu. Its state is saved under SETTING_SHOW_HIDDEN, defaults to
    // true, and is exposed through getShowHiddenResourcesAction.
    this._show_links_to_hidden_action = new Action(TextFactory.getText("ContentView.showHiddenLinks"), IAction.AS_CHECK_BOX) {
      
    };
  }

  public static final String SETTINGS_GROUP = "view.ContentView";

  /**
   * Keys inside SETTINGS_GROUP, shared by initSettings (read) and dispose (write).
   */
  private static final String SETTING_HEX = "hex", SETTING_LOCK = "lock", SETTING_AUTO = "auto",
      SETTING_MODE = "mode", SETTING_REQ_WEIGHT = "req_weight", SETTING_RES_WEIGHT = "res_weight",
      SETTING_BEAUTIFY = "beautify", SETTING_SHOW_HIDDEN = "show_hidden";

  @Override
  public void dispose() {
    // Saves the same keys that initSettings reads, then disposes the browser-launch hider and the
    // right toolbar manager before the superclass.
    PropertiesStore store = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(
        SETTINGS_GROUP));

    store.setBooleanProperty(SETTING_AUTO, this._auto_mode);
    store.setIntProperty(SETTING_MODE, this._show_mode);
    store.setBooleanProperty(SETTING_HEX, this._show_hex);
    store.setBooleanProperty(SETTING_LOCK, this._lock_tabs);
    if (this._format_action != null)
      store.setBooleanProperty(SETTING_BEAUTIFY, this._format_action.isChecked());
    // Holds the weights from the last request panel resize, or the loaded weights if no resize
    // happened.
    store.setIntProperty(SETTING_REQ_WEIGHT, this._sash_sizes[0]);
    store.setIntProperty(SETTING_RES_WEIGHT, this._sash_sizes[1]);
    store.setBooleanProperty(SETTING_SHOW_HIDDEN, this._show_links_to_hidden_action.isChecked());

    if (this._hider != null)
      this._hider.dispose();

    this._right_toolbar.dispose();

    // Super for completeness' sake
    super.dispose();
  }

  @Override
  public String getHelpContextId() {
    return "com.dalvinia.analyzer.help.content_view";
  }

  @Override
  public String getToolTipForTitle() {
    return TextFactory.getText("ContentView.tooltip");
  }

  // The tool bar components
  private ToolItem _request_button, _response_button, _both_button, _auto_button;

  private ToolItem _hex_button, _lock_button,
      _export_request_button, _export_response_button;

  private Label _title;

  private ToolBarManager _right_toolbar;

  /**
   * The find and beautify contributions are added to the manager, and update(false) creates their
   * items before the lock, hex and export ToolItems are appended to the same bar.
   */
  private void createRightToolbarItems(ToolBar bar) {
    this._right_toolbar = new ToolBarManager(bar);

    {
      // Add the global find action if one is registered
      IAction find_action = getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.FIND.getId());
      // Null when no handler is registered for the global FIND id; the toolbar then has no find
      // item.
      if (find_action != null)
        this._right_toolbar.add(find_action);
    }

    if (this._format_action != null)
      this._right_toolbar.add(this._format_action);

    // Create all of the right toolbar items
    this._right_toolbar.update(false);
    
    this._lock_button = new ToolItem(bar, SWT.CHECK);
    this._lock_button.setImage(WPImageCache.getInstance().getImage("lock.gif"));
    this._lock_button.setToolTipText(TextFactory.getText("ContentView.lock_button"));
    this._lock_button.addSelectionListener(this);

    this._hex_button = new ToolItem(bar, SWT.CHECK);
    this._hex_button.setImage(WPImageCache.getInstance().getImage("content-hex-mode.gif"));
    this._hex_button.setToolTipText(TextFactory.getText("ContentView.hex_view_button"));
    this._hex_button.addSelectionListener(this);

    this._export_request_button = new ToolItem(bar, SWT.PUSH);
    this._export_request_button.setImage(WPImageCache.getInstance().getImage("export-request.gif"));
    this._export_request_button.setToolTipText(TextFactory.getText("ContentView.export_req_button"));
    this._export_request_button.addSelectionListener(this);

    this._export_response_button = new ToolItem(bar, SWT.PUSH);
    this._export_response_button.setImage(WPImageCache.getInstance().getImage("export-response.gif"));
    this._export_response_button.setToolTipText(TextFactory.getText("ContentView.export_res_button"));
    this._export_response_button.addSelectionListener(this);
  }

  /**
   * Radio ToolItems next to each other in one bar form a group, so selecting one deselects the
   * others. The three fixed modes each get a ShowModeChanger, while the auto item goes to
   * widgetSelected.
   */
  private ToolBar createLeftTopToolBar(Composite composite) {
    ToolBar bar = new ToolBar(composite, SWT.HORIZONTAL | SWT.FLAT);

    this._request_button = new ToolItem(bar, SWT.RADIO);
    this._request_button.setImage(WPImageCache.getInstance().getImage("content-show-left.png"));
    this._request_button.setToolTipText(TextFactory.getText("ContentView.request_button"));
    this._request_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_REQUEST));

    this._both_button = new ToolItem(bar, SWT.RADIO);
    this._both_button.setImage(WPImageCache.getInstance().getImage("content-show-both.png"));
    this._both_button.setToolTipText(TextFactory.getText("ContentView.both_button"));
    this._both_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_BOTH));

    this._response_button = new ToolItem(bar, SWT.RADIO);
    this._response_button.setImage(WPImageCache.getInstance().getImage("content-show-right.png"));
    this._response_button.setToolTipText(TextFactory.getText("ContentView.response_button"));
    this._response_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_RESPONSE));

    this._auto_button = new ToolItem(bar, SWT.RADIO);
    this._auto_button.setImage(WPImageCache.getInstance().getImage("content-show-auto.png"));
    this._auto_button.setToolTipText(TextFactory.getText("ContentView.auto_button"));
    this._auto_button.addSelectionListener(this);

    return bar;
  }

  private void configureMenuDropDown() {
    IMenuManager menu = getViewSite().getActionBars().getMenuManager();
    menu.add(this._show_links_to_hidden_action);
  }

  /**
   * This is an internal function invoked by our viewer that creates all of the SWT components and returns the
   * root object.
   */
  @Override
  public Control createView(Composite composite) {
    Composite container = new Composite(composite, SWT.NONE);
    // The top row goes in NORTH and the sash fills CENTER.
    BorderLayout layout = new BorderLayout(SWT.NONE, 2);
    //Whip up the tool bar and the Title
    layout.setInsets(0, 5, 5, 5);
    container.setLayout(layout);

    final ToolBar rightToolBar;
    {
      final Composite topRow = new Composite(container, SWT.NONE);
      topRow.setLayoutData(BorderLayout.NORTH);

      // Three columns: left toolbar, title label and right toolbar, all with zero margins.
      final GridLayout gridLayout = new GridLayout(3, false);
      gridLayout.marginBottom = 0;
      gridLayout.marginTop = 0;
      gridLayout.marginLeft = 0;
      gridLayout.marginRight = 0;
      gridLayout.marginHeight = 0;
      gridLayout.marginWidth = 0;
      topRow.setLayout(gridLayout);

      {
        final ToolBar lefttToolBar = createLeftTopToolBar(topRow);
        lefttToolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
      }

      this._title = new Label(topRow, SWT.NONE);
      this._title.setText(this._title_blank);
      // Only the title grabs spare horizontal space, which pushes the right toolbar to the far
      // edge.
      this._title.setLayoutData(new GridData(SWT.FILL, 2, true, false));

      // Created before the right toolbar is filled, because createRightToolbarItems adds this
      // action.
      this._format_action = ContentViewerFactory.createBeautifyAction(this);

      rightToolBar = new ToolBar(topRow, SWT.HORIZONTAL | SWT.FLAT);
      rightToolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
    }

    this._sash = new LiveSashForm(container, SWT.HORIZONTAL);
    this._sash.setLayoutData(BorderLayout.CENTER);

    // Runs before the panels are built. attachControlListeners does nothing while _find_support is
    // null, and it stays null when createFindActions returns null.
    attachFindSupport();

    IExtensionRegistry registry = Platform.getExtensionRegistry();

    // Each panel takes its viewers from its own extension point; setShowReponse tells it which
    // side of the message it shows.
    this._request_panel = new ContentViewPanel(this._sash, this, registry
        .getExtensionPoint("com.dalvinia.wpicore.requestContentViewer"));
    this._request_panel.setShowReponse(false);

    this._response_panel = new ContentViewPanel(this._sash, this, registry
        .getExtensionPoint("com.dalvinia.wpicore.responseContentViewer"));
    this._response_panel.setShowReponse(true);

    // Mode-to-panels table. selectShowMode and the auto handler compare the old and new entries to
    // decide which panels to clear or load.
    this._panels_by_mode[SHOW_MODE_REQUEST] = new ContentViewPanel[] { this._request_panel };
    this._panels_by_mode[SHOW_MODE_RESPONSE] = new ContentViewPanel[] { this._response_panel };
    this._panels_by_mode[SHOW_MODE_BOTH] = new ContentViewPanel[] { this._request_panel, this._response_panel };

    this._sash.setChildBorder(this._request_panel, 16);
    this._sash.setChildBorder(this._response_panel, 16);

    // Needs _format_action, which is set above.
    createRightToolbarItems(rightToolBar);

    // Runs after every widget exists, because it sets button selections, panel modes and sash
    // weights.
    initSettings();

    configureMenuDropDown();

    this._request_panel.addControlListener(new ControlListener() {
      @Override
      public void controlMoved(ControlEvent e) {
      }

      @Override
      public void controlResized(ControlEvent e) {
        // Moving the sash or resizing the view resizes the request panel, so the weights captured
        // here are the ones dispose saves.
        ContentView.this._sash_sizes = ContentView.this._sash.getWeights();
      }
    });

    this._hider = new ViewHider(this);

    // The hider is registered instead of the view, and dispose disposes it.
    BrowserLaunchSynchronizer.addListener(this._hider);

    return container;
  }

  private void initSettings() {
    // Retrieve profile related settings
    PropertiesStore store = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(
        SETTINGS_GROUP));

    // Defaults: auto on, both panels, tabs unlocked, hex on, beautify off, hidden links shown.
    this._auto_mode = store.getBooleanProperty(SETTING_AUTO, true);
    this._show_mode = store.getIntProperty(SETTING_MODE, SHOW_MODE_BOTH);
    this._lock_tabs = store.getBooleanProperty(SETTING_LOCK, false);
    this._lock_button.setSelection(this._lock_tabs);
    this._request_panel.setManualMode(this._lock_tabs);
    this._response_panel.setManualMode(this._lock_tabs);

    this._show_hex = store.getBooleanProperty(SETTING_HEX, true);
    this._hex_button.setSelection(this._show_hex);

    if (this._format_action != null)
      this._format_action.setChecked(store.getBooleanProperty(SETTING_BEAUTIFY, false));

    // Apply the hex mode to both panels
    this._request_panel.setHexView(this._show_hex);
    this._response_panel.setHexView(this._show_hex);

    this._show_links_to_hidden_action.setChecked(store.getBooleanProperty(SETTING_SHOW_HIDDEN, true));

    this._sash_sizes = new int[2];
    // The defaults 1 and 3 give the request panel a quarter of the sash width and the response
    // panel three quarters.
    this._sash_sizes[0] = store.getIntProperty(SETTING_REQ_WEIGHT, 0x01);
    this._sash_sizes[1] = store.getIntProperty(SETTING_RES_WEIGHT, 0x03);
    this._sash.setWeights(this._sash_sizes);

    // In auto mode only the auto item is marked and nothing is maximized; the first selection
    // picks the layout.
    if (this._auto_mode) {
      this._auto_button.setSelection(true);
    } else {
      // A stored mode outside 1 to 3 leaves every radio item unselected. Both mode needs no
      // maximized control.
      switch (this._show_mode) {
        case ContentView.SHOW_MODE_BOTH:
          this._both_button.setSelection(true);
          break;
        case ContentView.SHOW_MODE_REQUEST:
          this._request_button.setSelection(true);
          this._sash.setMaximizedControl(this._request_panel);
          break;
        case ContentView.SHOW_MODE_RESPONSE:
          this._response_button.setSelection(true);
          this._sash.setMaximizedControl(this._response_panel);
          break;
      }
    }
  }

  void attachControlListeners(ContentViewer viewer, Control control) {
    if (this._find_support != null)
      this._find_support.attachControlListeners(viewer, control);
  }

  private void attachFindSupport() {
    Runnable r = TextEditorPluginBridge.createFindActions(this, getViewSite().getActionBars());
    if (r != null)
      this._find_support = new FindSupport(r);
  }

  /**
   * Returns false for objects that are not transaction selections and for selections without a
   * request, and true otherwise. _selection and _isError are updated before either check, so they
   * already reflect the new object.
   */
  @Override
  public boolean showSelection(Object obj) {
    if (!(obj instanceof iTransactionSelection))
      return false;

    iTransactionSelection old_selection = this._selection;
    this._selection = (iTransactionSelection) obj;

    this._isError = this._selection instanceof ErrorSelection;

    if (this._selection.getRequest() == null) {
      // _selection keeps the request-less selection, so a later mode switch can still pass it to
      // panels.
      this._no_show_message = TextFactory.getText("ContentView.noselect_message");
      return false;
    }

    // When the request and response are the same instances as before, the method returns early and
    // leaves the panels and title untouched.
    if (isSameContent(old_selection, this._selection))
      return true;

    if (this._auto_mode)
      selectContentPanelsVisibility();

    // Only visible panels get the transaction. Hidden ones are loaded when selectShowMode or the
    // auto handler reveals them.
    if (this._show_mode == SHOW_MODE_REQUEST || this._show_mode == SHOW_MODE_BOTH)
      this._request_panel.showTransaction(this._selection);
    if (this._show_mode == SHOW_MODE_RESPONSE || this._show_mode == SHOW_MODE_BOTH)
      this._response_panel.showTransaction(this._selection);

    updateTitle();
    return true;
  }

  /**
   * Equal when both are null, or when both are non-null and share the same request and the same
   * response by identity. Two null responses count as the same.
   */
  public static boolean isSameContent(iTransactionSelection sel1, iTransactionSelection sel2) {
    if (sel1 == null)
      return sel2 == null;
    if (sel2 == null)
      return false;

    return sel1.getRequest() == sel2.getRequest() && sel1.getResponse() == sel2.getResponse();
  }

  /**
   * Treats a zero-length body like a missing one, so auto mode hides a panel whose body is empty.
   */
  private static MessageBody getBody(HttpMessage message) {
    if (message == null)
      return null;

    MessageBody body = message.getBody();
    if (body != null && body.getLength() == 0)
      body = null;
    return body;
  }

  /**
   * Example: a request with no body gives response-only mode; a request body with a zero-length
   * response gives request-only mode. When both bodies are missing, the request check wins and the
   * response is shown.
   */
  private void selectContentPanelsVisibility() {
    if (this._selection == null)
      return;
    MessageBody request_body = getBody(this._selection.getRequest());
    MessageBody response_body = getBody(this._selection.getResponse());

    if (request_body == null) {
      this._show_mode = SHOW_MODE_RESPONSE;
      updateControlPane(this._response_panel);
    } else if (response_body == null) {
      this._show_mode = SHOW_MODE_REQUEST;
      updateControlPane(this._request_panel);
    } else {
      this._show_mode = SHOW_MODE_BOTH;
      updateControlPane(null);
    }
  }

  /**
   * Updates the sash control state and the Export button enablement state based from which panel is occupying the
   * whole tab
   * 
   * @param control the content panel occupying the tab or null
   */
  private void updateControlPane(final Control control) {
    final AsyncUpdater u = AsyncUpdater.getInstance();

    // A null control lets both panels share the sash again.
    u.maximizeSashControl(this._sash, control);

    // Example: with the response panel maximized, export request is disabled and export response
    // is enabled. With null, both are enabled.
    u.updateEnabledState(this._export_request_button, control != this._response_panel);
    u.updateEnabledState(this._export_response_button, control != this._request_panel);
  }

  @Override
  public String getNoDisplayMessage() {
    return this._no_show_message;
  }

  /**
   * The title pairs the mode, with error variants for ErrorSelection, with the testcase's title
   * for the transaction. The full URL, built with the transaction's secure flag, is passed as the
   * label's extra argument.
   */
  private void updateTitle() {
    String text = null;

    switch (this._show_mode) {
    case SHOW_MODE_BOTH:
      if (this._isError)
        text = this._title_replay_error;
      else
        text = this._title_both;
      break;
    case SHOW_MODE_REQUEST:
      if (this._isError)
        text = this._title_replay_request;
      else
        text = this._title_request;
      break;
    case SHOW_MODE_RESPONSE:
      if (this._isError)
        text = this._title_replay_response;
      else
        text = this._title_response;
      break;
    }
    // text stays null only for a mode outside 1 to 3, which also gives the blank title.
    if (text == null || this._selection == null) {
      AsyncUpdater.getInstance().updateLabel(this._title, this._title_blank);
    } else {
      AsyncUpdater.getInstance().updateLabel(
          this._title,
          text + " "
              + this._selection.getTestcase().getTitle(this._selection.getTransaction()), //$NON-NLS-1$
          this._selection.getRequest().getFullURL(this._selection.getTransaction().isSecure()));
    }
  }

  /**
   * @see com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView#testcaseClosed()
   */
  @Override
  protected void testcaseClosed() {
    // Closing a testcase or the repository leaves nothing to show, so both panels are emptied.
    clearViewers();
  }

  /*
   * (non-Javadoc)
   * @see com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView#repositoryClosed()
   */
  @Override
  protected void repositoryClosed() {
    clearViewers();
  }

  private void clearViewers() {
    this._request_panel.clearViewers();
    this._response_panel.clearViewers();

    // With a null selection, mode switches load nothing and the next showSelection compares
    // against null.
    this._selection = null;
  }

  /**
   * Bound to one radio item. It acts only when that item turns on, because a radio group also
   * notifies the item being turned off.
   */
  class ShowModeChanger extends SelectionAdapter {

    private final int _target_mode;

    ShowModeChanger(int nth) {
      this._target_mode = nth;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      if (((ToolItem) e.widget).getSelection())
        selectShowMode(this._target_mode);
    }
  }

  /**
   * Leaves auto mode even when the mode is unchanged. Panels only in the old set are cleared and
   * panels only in the new set are loaded. Example: going from both to request clears the response
   * panel and leaves the request panel as is; going from request to response clears one panel and
   * loads the other.
   */
  void selectShowMode(final int mode) {
    this._auto_mode = false; // since this will be a manually set mode
    if (this._show_mode == mode)
      return;

    final ContentViewPanel[] prev_panels = this._panels_by_mode[this._show_mode];
    final ContentViewPanel[] new_panels = this._panels_by_mode[mode];

    for (ContentViewPanel panel : prev_panels) {
      if (ArrayUtils.indexOf(new_panels, panel) < 0)
        panel.clearViewers(); // the plainer way of hiding
    }

    if (this._selection != null) {
      for (ContentViewPanel panel : new_panels) {
        if (ArrayUtils.indexOf(prev_panels, panel) < 0)
          panel.showTransaction(this._selection);
      }
    }

    this._show_mode = mode;
    ContentViewPanel panel = null;
    // A single visible panel is maximized; both mode passes null to restore the split.
    if (new_panels.length == 1)
      panel = new_panels[0];
    updateControlPane(panel);
    updateTitle();
  }

  public void widgetDefaultSelected(SelectionEvent e) {
    // Default selection is ignored
  }

  public void widgetSelected(SelectionEvent e) {
    if (e.getSource() == this._auto_button) {
      // Radio items also send an event to the item being turned off; only a selected auto item
      // enters auto mode.
      if (this._auto_button.getSelection()) {
        // Saved before selectContentPanelsVisibility overwrites _show_mode, so the loop compares
        // against the previous panel set. With no selection, the mode stays as it was.
        final int old_mode = this._show_mode;
        this._auto_mode = true;
        selectContentPanelsVisibility();
        // Panels revealed by the new mode were cleared while hidden, so they load the selection.
        for (ContentViewPanel panel : this._panels_by_mode[this._show_mode]) {
          if (this._selection != null && ArrayUtils.indexOf(this._panels_by_mode[old_mode], panel) < 0)
            panel.showTransaction(this._selection);
        }
        updateTitle();
      }
    } else if (e.getSource() == this._export_request_button) {
      if (this._selection != null) {
        // The toolbar's shell is the parent passed to exportContent.
        Shell parent = ((ToolItem) e.widget).getParent().getShell();
        this._request_panel.exportContent(parent, this._selection);
      }
    } else if (e.getSource() == this._export_response_button) {
      if (this._selection != null) {
        Shell parent = ((ToolItem) e.widget).getParent().getShell();
        this._response_panel.exportContent(parent, this._selection);
      }
    } else if (e.getSource() == this._hex_button) {
      // Hex view and tab lock apply to both panels, whichever are visible.
      this._show_hex = this._hex_button.getSelection();

      // Show as one
      this._request_panel.setHexView(this._show_hex);
      this._response_panel.setHexView(this._show_hex);
    } else if (e.getSource() == this._lock_button) {
      this._lock_tabs = this._lock_button.getSelection();
      this._request_panel.setManualMode(this._lock_tabs);
      this._response_panel.setManualMode(this._lock_tabs);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getAdapter(Class adapter) {
    // Returns the focused text viewer's find/replace target; in every other case the superclass
    // answers.
    if (adapter == IFindReplaceTarget.class && this._find_support != null) {
      ISourceViewer viewer = this._find_support._active_source_viewer;
      if (viewer != null)
        return viewer.getFindReplaceTarget();
    }
    return super.getAdapter(adapter);
  }

  IBeautifyAction getBeautifyAction() {
    return this._format_action;
  }
  
  public IAction getShowHiddenResourcesAction() {
    return this._show_links_to_hidden_action;
  }
}
