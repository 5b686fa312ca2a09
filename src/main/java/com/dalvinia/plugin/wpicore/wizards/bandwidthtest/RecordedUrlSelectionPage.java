/*
 * Wizard page for choosing the one HTTP transaction whose bandwidth is measured, from recordings,
 * from a live browser recording, or from a URL typed in and requested on the spot. Recordings go
 * through setRecordings and populateViewer into a multi-view URL viewer and a
 * BandwidthTransactionAnalyzer that proposes a best candidate. Row selection flows through
 * setSelectedTransaction, which sets page completion, the URL field, the rule icons and a
 * background validation on the wizard. Rule and host filters go through addFilter and removeFilter
 * into two nested AndTransactionFilter sets. Changes to those sets clear the per-group transaction
 * cache, refresh the viewer and reset the analyzer.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.NotComparator;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ReportImageRegistry;
import com.dalvinia.jface.progress.UrlRequestRunnable;
import com.dalvinia.jface.viewers.EmptyTreeNodeFilter;
import com.dalvinia.jface.viewers.TypedViewerFilter;
import com.dalvinia.net.EffectiveSpeedMeasurement;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.SpeedMeasurement;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionAnalyzer;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.BodyParserEOS;
import com.dalvinia.net.http.parsing.BodyParserFactory;
import com.dalvinia.net.http.parsing.ContentParserFactory;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.ZlibContentParser;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.FlatUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.SelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupTree;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page used to select an HTTP transaction for which to measure bandwidth. The user may record a webpage
 * to choose a transaction from or type in a URL to issue a request for the URL on the fly.
 *
 * <p/>Transactions are filtered by group analysis rules, which decide the transaction shown for each URL group,
 * and by selection rules, which decide which transactions are candidates for the measurement.
 */
class RecordedUrlSelectionPage extends WizardPage implements CompletablePage
{
  public RecordedUrlSelectionPage(String pageName)
  {
    super(pageName);
    // Stays incomplete until setSelectedTransaction receives a non-null transaction.
    setPageComplete(false);  // must pick a URL

    // Add a default rule that prevents transactions from being used in analysis that failed to communicate
    _selection_analysis_rules.addFilter(_group_analysis_rules);
    // The group rules object was itself nested into the selection rules just above, so this filter
    // also takes part in selection analysis.
    _group_analysis_rules.addFilter(new NetworkFailureFilter());
  }

  /**
   * Builds the controls top to bottom: viewer, manual URL row, rules, options. createTree must run
   * before createRules, because createRules attaches filters to each viewer in
   * _viewer.getViewers().
   */
  @Override
  public void createControl(Composite parent)
  {
    Composite page = new Composite(parent, SWT.NONE);
    _images = ReportImageRegistry.createRegistry(page);

    page.setLayout(new GridLayout());

    final boolean both_grab_excess = true;
    final boolean neither_grab_excess = !both_grab_excess;

    // URL viewer
    final GridData viewer_data = new GridData(SWT.FILL, SWT.FILL, both_grab_excess, both_grab_excess);
    createTree(page).getControl().setLayoutData(viewer_data);

    // manual entry
    final GridData manual_url_entry_data = new GridData(SWT.FILL, SWT.FILL, neither_grab_excess,
        neither_grab_excess);
    createManualUrlEntrySection(page).setLayoutData(manual_url_entry_data);

    // Filter rules
    final GridData rules_area_data = new GridData(SWT.FILL, SWT.FILL, neither_grab_excess, neither_grab_excess);
    createRules(page).setLayoutData(rules_area_data);

    // options
    final GridData options_area_data = new GridData(SWT.FILL, SWT.FILL, neither_grab_excess, neither_grab_excess);
    createOptions(page).setLayoutData(options_area_data);

    setControl(page);

    // setRecordings only stores the collection when no viewer exists yet, so recordings given
    // before the controls were built are loaded here.
    if (_recordings != null)
    {
      populateViewer();
    }
  }

  /**
   * Three-column row of label, text field and Add button. Add starts disabled and is enabled by
   * _manual_url_change_listener once the text parses as an HttpUrl. One listener object handles
   * both a click on Add and Enter in the field.
   */
  private Control createManualUrlEntrySection(Composite parent)
  {
    _manual_url_selection_section = new Composite(parent, SWT.NONE);
    _manual_url_selection_section.setLayout(new GridLayout(3, false));

    final Label field_label = new Label(_manual_url_selection_section, SWT.NONE);
    field_label.setText(TextFactory.getText("URL"));
    field_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    _url_entry_field = new Text(_manual_url_selection_section, SWT.BORDER);
    _url_entry_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    _url_entry_field.addModifyListener(_manual_url_change_listener);

    _add_entered_url = new Button(_manual_url_selection_section, SWT.PUSH);
    _add_entered_url.setText(TextFactory.getText("Add"));
    _add_entered_url.setEnabled(false);
    _add_entered_url.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    final SelectionListener select_new_url_listener = new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        selectNewUrl();
      }

      // Enter in the text field arrives here even while Add is disabled, so the same conditions
      // that keep Add disabled are checked again: a parsed URL, and no browser thread in
      // _browser_launcher.
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        // only when a valid URL is entered and no recording is running
        if (_manual_url != null && _browser_launcher.get() == null)
        {
          selectNewUrl();
        }
      }
    };
    _add_entered_url.addSelectionListener(select_new_url_listener);
    _url_entry_field.addSelectionListener(select_new_url_listener);

    return _manual_url_selection_section;
  }

  /**
   * Shows the manual-entry container as the only recording. The tree is made visible only if
   * earlier manual requests have already put transactions in it.
   */
  void switchToManualUrlEntryMode()
  {
    createManualTransactionContainer();
    setRecordings(Collections.singletonList(_added_transactions), _added_transactions.getCompositeSize() > 0);
  }

  /**
   * Needs _manual_url to be non-null. Resolves the host first: the URL's own host, or the host
   * filter's host when the URL has none. With a host filter set and a URL that holds only a path,
   * the filter's host is used. A host that doesn't match the filter, or no host with no filter,
   * shows an error and sends nothing.
   */
  void selectNewUrl()
  {
    String host_port = _manual_url.getHostPort();
    if (_host_filter != null)
    {
      if (host_port == null)
      {
        host_port = _host_filter._host;
      }
      else if (!_host_filter.hostPortMatches(host_port))
      {
        setUrlErrorMessage(TextFactory.getText("BandwidthWizard.urlselection.wronghost"));
        return;
      }
    }
    else if (host_port == null)
    {
      setUrlErrorMessage(TextFactory.getText("BandwidthWizard.urlselection.nohost"));
      return;
    }

    final iProxyAddressFactory proxy_factory = ProxyAddressFactoryFactory.createDefault();

    final NetworkContext context = new NetworkContext(proxy_factory);
    initInWizardContext(context);

    // create a new transaction in a runnable
    boolean use_proxy = false;
    try
    {
      if (proxy_factory.useProxy())
      {
        final String url;
        if (_manual_url.getProtocol() == null)
        {
          final StringBuilder buf = new StringBuilder(80);
          buf.append("http://");
          buf.append(host_port);
          final String path_query = _manual_url.getPathQuery();
          if (!path_query.startsWith("/"))
          {
            buf.append('/');
          }
          buf.append(path_query);
          url = buf.toString();
        }
        else
        {
          url = _url_entry_field.getText();
        }
        use_proxy = proxy_factory.getProxyAddress(HostHeaderParser.getHost(host_port), url) != null;
      }
    }
    catch (Exception e)
    {
      // fall back on plain request
      Debug.log.out("RecordedUrlSelectionPage.createNewUrl() - unable to determine proxification" +
          " for url " + _url_entry_field.getText() + ", assuming none", e);
      // use_proxy stays false, and the context's proxy calculator is replaced so that it agrees
      // with a direct request.
      context.setProxyCalculator(new NoProxyCalculator());
    }

    final HttpRequest request = HttpRequestFactory.createGET(_manual_url, use_proxy);
    final HttpTransaction txn = new HttpTransaction();
    txn.setRequest(request);
    txn.setSecure(_manual_url.isSecure());

    // metrics required later on
    final HttpTransactionMetrics metrics = new HttpTransactionMetrics();
    // getMetrics is read later by the Size and TTFB columns and by the scalar rules' getMetric, so
    // the metrics object is attached before the request runs.
    txn.setMetrics(metrics);

    // Created before the request so that _added_transactions is non-null when the response is
    // stored below.
    createManualTransactionContainer();

    final UrlRequestRunnable runnable = new UrlRequestRunnable(context, txn);
    try
    {
      final IWizardContainer container = getContainer();
      // Runs forked and cancelable. A cancel arrives as InterruptedException and ends the method
      // silently. A failure inside the runnable is shown as the page error.
      container.run(true, true, runnable);
    }
    catch (InterruptedException e)
    {
      return;
    }
    catch (InvocationTargetException e)
    {
      setErrorMessage(ExceptionUtils.getMessageForUser(e));
      return;
    }

    final HttpResponse response = runnable.getResponse();
    if (response != null)
    {
      txn.setResponse(response);
      _added_transactions.add(new WebPage(txn));

      // The manual container joins the recordings only once. Later requests are added to the
      // container that is already in the list.
      if (!_recordings.contains(_added_transactions))
      {
        // add testcase to recordings
        final List<HTTPTestCase> new_recordings = new ArrayList<HTTPTestCase>(_recordings);
        new_recordings.add(_added_transactions);
        setRecordings(new_recordings, true);
      }

      // update rules as needed for the new transaction
      for (ToggleRule rule : _toggle_rules)
      {
        if (!rule.isEnabled())
        {
          continue;
        }

        if (!rule._filter.select(txn))
        {
          rule.setEnabled(false);
        }
      }

      // A failing scalar rule has its threshold moved to the transaction's own metric. With a
      // response-size threshold of 10000 and a 4000-byte response, 4000 >= 10000 fails, so the
      // value becomes 4000, which passes. A TTFB threshold of 5000 and a TTFB of 7000 becomes
      // 7000.
      for (ScalarRule scalar_rule : _scalar_rules)
      {
        if (!scalar_rule._filter.select(txn))
        {
          scalar_rule.setValue(scalar_rule._filter.getMetric(txn));
        }
      }

      final Control viewer_ctl = _viewer.getControl();
      // The selection is queued on the display to run after this method returns instead of running
      // immediately.
      viewer_ctl.getDisplay().asyncExec(new Runnable()
      {
        public void run()
        {
          _viewer.select(txn);
        }
      });
      viewer_ctl.setVisible(true);  // make sure viewer is shown since it updated
    }
    else
    {
      // When no response came back, the runnable's error is expected to describe why.
      setUrlErrorMessage(runnable.getError().getDescription());
    }
  }

  /**
   * Each message registers its own one-shot listener, which clears the error at the next edit of
   * the URL field and then removes itself.
   */
  private void setUrlErrorMessage(String msg)
  {
    setErrorMessage(msg);
    _url_entry_field.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        setErrorMessage(null);
        _url_entry_field.removeModifyListener(this);
      }
    });
  }

  /**
   * Lazily creates the one test case that every manually requested transaction is added to, so
   * entries build up across requests.
   */
  private void createManualTransactionContainer()
  {
    if (_added_transactions == null)
    {
      _added_transactions = new HTTPTestCase(TextFactory.getText("BandwidthWizard.urlselection.addedtxns.name"));
    }
  }

  /**
   * Lays out the rules in a two-column group. Toggle rules add or remove their filter when
   * switched. Scalar rules are always part of the group rules and only change their threshold. The
   * end of the method wires the viewer-side filters that hide groups with nothing to analyse.
   */
  private Control createRules(Composite parent)
  {
    final Group rule_frame = new Group(parent, SWT.NONE);
    rule_frame.setText(TextFactory.getText("BandwidthWizard.urlselection.rule.title"));
    final GridLayout rule_layout = new GridLayout(2, true);
    rule_layout.horizontalSpacing = 20;
    rule_frame.setLayout(rule_layout);

    final GridDataFactory rule_layout_factory = GridDataFactory.fillDefaults();

    // no SSL
    createToggleRule(rule_frame, rule_layout_factory, "nossl", NoSecurityFilter.INSTANCE);

    // GET
    createToggleRule(rule_frame, rule_layout_factory, "get", new TransactionFilter()
    {
      public boolean select(HttpTransaction txn)
      {
        return HttpRequestMethod.GET.equals(txn.getRequest().getRequestLine().getMethod());
      }
    });

    // persistent connections
    createToggleRule(rule_frame, rule_layout_factory, "persistentcon", new TransactionFilter()
    {
      // Passes only if the request isn't HTTP/1.0, no response Connection header says "close", and
      // the body isn't read until end of stream.
      public boolean select(HttpTransaction txn)
      {
        final HttpRequest request = txn.getRequest();
        if (HttpVersion.V10.equals(request.getRequestLine().getVersion()))
        {
          return false;  // obviously, if the request is 1.0 persistent isn't possible
        }

        final HttpResponse response = txn.getResponse();
        final HeaderSet headers = response.getHeaders();
        int index = -1;
        // Each call passes the last found index to continue the search, so every Connection header
        // is checked. A negative result ends the loop.
        while ((index = headers.findHeaderByID(HeaderID.CONNECTION, index)) >= 0)
        {
          if ("close".equalsIgnoreCase(headers.getHeaderValueMap(index).getBaseValue()))
          {
            return false;
          }
        }

        // a body read until end of stream means the connection is not persistent
        try
        {
          return BodyParserFactory.determineParserType(response, request) != BodyParserEOS.class;
        }
        catch (RuntimeException e)
        {
          Debug.log.out("RecordedUrlSelectionPage.createRules$select([persistant connections])" +
              " - unable to determine parser for recorded transaction", e);
          return false;
        }
      }
    });

    // static
    createToggleRule(rule_frame, rule_layout_factory, "static", new TransactionFilter()
    {
      public boolean select(HttpTransaction txn)
      {
        return _static_analyzer.appearsStatic(txn);
      }
    });

    // non-compressible
    _rule_not_compressible = createToggleRule(rule_frame, rule_layout_factory, "nocompress",
        new TransactionFilter()
        {
          // While Accept-Encoding is kept, a response handled by a Zlib-type content parser passes
          // at once. Otherwise, and always once the header is to be removed, a response passes
          // only if the static analyzer doesn't see it as text content. The options checkbox
          // therefore re-checks this rule when it is toggled.
          public boolean select(HttpTransaction txn)
          {
            if (!willRemoveAcceptEncoding())
            {
              // check if data compression is used
              final Class<?> content_parser_type =
                  ContentParserFactory.getContentParserType(txn.getResponse());
              if (ZlibContentParser.class.isAssignableFrom(content_parser_type))
              {
                return true;
              }
            }

            // determine if response could be compressible but isn't
            return !_static_analyzer.isTextResponseContent(txn);
          }
        });

    // response-size threshold
    final SpinnerRuleConfig response_size_config = new SpinnerRuleConfig();
    response_size_config._increment = 1000;
    response_size_config._page_increment = 100000;
    // Passes transactions whose response size is at least the threshold. The spinner steps by 1000
    // bytes, and by 100000 per page.
    createScalarRule(rule_frame, rule_layout_factory, "respsize", response_size_config,
        TextFactory.getText("bytes"),
        new ScaledViewerFilter()
        {
          public int getMetric(HttpTransaction txn)
          {
            return (int)txn.getMetrics().getResponseSize();
          }

          public boolean compareToScalar(int metric)
          {
            return metric >= _scalar;
          }
        });

    // time-to-first-byte threshold
    final SpinnerRuleConfig ttfb_config = new SpinnerRuleConfig();
    // The values are in thousandths of a second: 5000 shows as 5.000 and 60000 caps the threshold
    // at one minute, with steps of 0.1 s and 1 s. Transactions pass when their TTFB is at most the
    // threshold.
    ttfb_config._digits = 3;
    ttfb_config._init_value = 5000;  // force 5 second default
    ttfb_config._max_value = 60000;
    ttfb_config._increment = 100;
    ttfb_config._page_increment = 1000;
    createScalarRule(rule_frame, rule_layout_factory, "ttfb", ttfb_config,
        Duration.Unit.SECONDS.abbreviatedString(),
        new ScaledViewerFilter()
        {
          public int getMetric(HttpTransaction txn)
          {
            return (int)txn.getMetrics().getTimeToFirstByte();
          }

          public boolean compareToScalar(int metric)
          {
            return metric <= _scalar;
          }
        });

    // set the filters on the viewers
    final EmptyTreeNodeFilter remove_empty_groups_filter = new EmptyTreeNodeFilter()
    {
      // Counts a group as a leaf when it has a transaction for analysis, so it is judged as a row
      // of its own and not as a node whose children may all have been filtered away.
      @Override
      protected boolean isLeaf(Object element, Object[] children)
      {
        return super.isLeaf(element, children) ||
            (element instanceof UrlMatchGroup &&
                lookupTransactionForAnalysis((UrlMatchGroup)element) != null);
      }
    };

    // avoid including UrlMatchGroups that don't have exact matches
    final TypedViewerFilter<UrlMatchGroup> has_match_filter =
        new TypedViewerFilter<UrlMatchGroup>(UrlMatchGroup.class, true)
        {
          @Override
          protected boolean selectType(Viewer viewer, Object parentElement,
                                       UrlMatchGroup element)
          {
            // Keeps a group that still has children or whose exact matches yield a transaction
            // passing the group rules.
            return element.hasChildren() || lookupTransactionForAnalysis(element) != null;
          }
        };

    for (UrlViewer viewer : _viewer.getViewers())
    {
      if (viewer instanceof UrlGroupTree)
      {
        final UrlGroupTree tree = (UrlGroupTree)viewer;
        tree.addFilter(has_match_filter);
        // The label cache is the same map that groupAnalysisCriteriaChanged clears, so tree labels
        // and this page always agree on which transaction a group stands for.
        tree.setTreeLabelProviderCache(_txn_analysis_map);
      }
      else
      {
        // non-tree viewers filter their transactions by the group analysis rules directly
        viewer.addFilter(_group_analysis_rules);
      }

      // The flat list gets no empty-node filter, since it is the only viewer left out of it.
      if (!(viewer instanceof FlatUrlViewer))
      {
        viewer.addFilter(remove_empty_groups_filter);
      }
    }

    return rule_frame;
  }

  boolean willRemoveAcceptEncoding()
  {
    // False until createOptions has built the checkbox, and false while it is unchecked.
    return _remove_accept_encoding != null && _remove_accept_encoding.getSelection();
  }

  private Control createOptions(Composite parent)
  {
    final Group options_frame = new Group(parent, SWT.NONE);
    options_frame.setLayout(new RowLayout(SWT.HORIZONTAL));
    options_frame.setText(TextFactory.getText("BandwidthWizard.urlselection.option.title"));

    _remove_accept_encoding = new Button(options_frame, SWT.CHECK);
    _remove_accept_encoding.setText(TextFactory.getText(
        "BandwidthWizard.urlselection.option.noacceptenc"));
    // Does nothing while the non-compressible rule is off. If no transaction is selected, or the
    // selection still passes, the group analysis is redone under the new option. Otherwise the
    // rule is switched off instead.
    _remove_accept_encoding.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        if (_rule_not_compressible.isEnabled())
        {
          // the not-compressible rule may now pass
          if (_selected_transaction == null || _rule_not_compressible._filter.select(
              _selected_transaction))
          {
            groupAnalysisCriteriaChanged();
          }
          else
          {
            _rule_not_compressible.setEnabled(false);
          }
        }
      }
    });

    return options_frame;
  }

  /**
   * Labels come from the text key "BandwidthWizard.urlselection.rule." plus the id. Switching the
   * rule on or off adds or removes its filter. setVisualApproval shows a pass or fail icon for the
   * given transaction, and no icon for null. The rule is appended to _toggle_rules in creation
   * order.
   */
  private ToggleRule createToggleRule(Composite parent, GridDataFactory layout_factory,
                                      String id, TransactionFilter filter)
  {
    final ToggleRule rule = new ToggleRule(parent, TextFactory.getText(
        "BandwidthWizard.urlselection.rule." + id), filter)
    {
      @Override
      protected void changeEnabled(boolean enabled)
      {
        if (enabled)
        {
          addFilter(_filter);
        }
        else
        {
          removeFilter(_filter);
        }
      }

      @Override
      public void setVisualApproval(HttpTransaction txn)
      {
        final Image image;
        if (txn != null)
        {
          if (_filter.select(txn))
          {
            image = _images.get("pass.gif");
          }
          else
          {
            image = _images.get("fail.gif");
          }
        }
        else
        {
          image = null;
        }

        _button.setImage(image);
      }
    };

    _toggle_rules.add(rule);
    rule.getControl().setLayoutData(layout_factory.create());
    return rule;
  }

  /**
   * The filter is added to the group rules for good. Only the threshold changes, and every change
   * clears the group cache and refreshes through groupAnalysisCriteriaChanged.
   */
  private ScalarRule createScalarRule(Composite parent, GridDataFactory layout_factory,
                                      String id, SpinnerRuleConfig config, String suffix,
                                      ScaledViewerFilter filter)
  {
    final ScalarRule rule = new ScalarRule(parent, TextFactory.getText(
        "BandwidthWizard.urlselection.rule." + id), config, suffix, filter)
    {
      @Override
      protected void changeScalar()
      {
        groupAnalysisCriteriaChanged();
      }
    };

    _group_analysis_rules.addFilter(filter);
    rule.getControl().setLayoutData(layout_factory.create());
    _scalar_rules.add(rule);

    return rule;
  }

  /**
   * Single-selection viewer offering three views: URL group tree, recorded order and flat list.
   * Each column resolves a row through getTransactionForAnalysis, so a group row shows the values
   * of its best transaction, and a row without one stays blank. Initial visibility comes from
   * _tree_visible, because setRecordings may have set it before the viewer existed.
   */
  protected UrlViewer createTree(Composite parent)
  {
    _viewer = new SelectableUrlViewer(parent, SWT.BORDER | SWT.SINGLE,
        UrlViewerFactory.URL_GROUP_TREE, UrlViewerFactory.RECORDED_ORDER, UrlViewerFactory.FLAT_LIST);
    initializeDialogUnits(_viewer.getControl());

    // add relevant columns
    _viewer.addColumn(createSpeedColumn("Speed", EffectiveSpeedMeasurement.INSTANCE));

    final ColumnConfig size_column = new ColumnConfig();
    size_column._heading = TextFactory.getText("Size");
    size_column.setWidth(convertWidthInCharsToPixels(10));
    size_column._style = SWT.RIGHT;
    size_column._label_provider = new CellLabelProvider()
    {
      public void update(ViewerCell cell)
      {
        final HttpTransaction txn = getTransactionForAnalysis(cell.getElement());
        if (txn != null)
        {
          cell.setText(NumberUtil.formatBytes(txn.getMetrics().getResponseSize()));
        }
      }
    };
    setAnalysisSorter(size_column, new Comparator<HttpTransaction>()
    {
      public int compare(HttpTransaction txn1, HttpTransaction txn2)
      {
        return Utils.compareLongs(txn1.getMetrics().getResponseSize(),
            txn2.getMetrics().getResponseSize());
      }
    });
    _viewer.addColumn(size_column);

    final ColumnConfig ttfb_column = new ColumnConfig();
    ttfb_column._heading = TextFactory.getText("TTFB");
    ttfb_column.setWidth(convertWidthInCharsToPixels(6));
    ttfb_column._style = SWT.RIGHT;
    ttfb_column._label_provider = new CellLabelProvider()
    {
      public void update(ViewerCell cell)
      {
        final HttpTransaction txn = getTransactionForAnalysis(cell.getElement());
        if (txn != null)
        {
          cell.setText(DateUtil.toDurationString(
              txn.getMetrics().getTimeToFirstByte(), 2));
        }
      }
    };
    setAnalysisSorter(ttfb_column, new Comparator<HttpTransaction>()
    {
      public int compare(HttpTransaction txn1, HttpTransaction txn2)
      {
        return Utils.compareLongs(txn1.getMetrics().getTimeToFirstByte(),
            txn2.getMetrics().getTimeToFirstByte());
      }
    });
    _viewer.addColumn(ttfb_column);

    final TreeSelectionListener txn_selector = new TreeSelectionListener();
    // Post-selection events and open events both feed the same listener, so selecting a row and
    // opening it update the page the same way.
    _viewer.getPostSelectionProvider().addPostSelectionChangedListener(txn_selector);
    _viewer.addOpenListener(txn_selector);

    _viewer.getControl().setVisible(_tree_visible);
    updateAutoExpansion();
    return _viewer;
  }

  private void updateAutoExpansion()
  {
    // -1 is used while a host filter is set, and 2 levels without one. Only UrlGroupTree viewers
    // take the level.
    int expansion_level = -1;
    if (_host_filter == null)
    {
      // expand two levels when no host filter is set
      expansion_level = 2;
    }

    for (UrlViewer viewer : _viewer.getViewers())
    {
      if (!(viewer instanceof UrlGroupTree))
      {
        continue;
      }

      final UrlGroupTree tree = (UrlGroupTree)viewer;
      tree.setAutoExpansionLevel(expansion_level);
    }
  }

  /**
   * SpeedMeasurement gives bytes per second. The bits-versus-bytes choice is read once, when the
   * label provider is created: 125000 B/s shows as 1000000 bits/s when conversion is on. Sorting
   * always uses the raw bytes value, so the order doesn't depend on the display unit.
   */
  private ColumnConfig createSpeedColumn(String key, final SpeedMeasurement speed_calculator)
  {
    final ColumnConfig column = new ColumnConfig();
    column._heading = TextFactory.getText(key);
    column.setWidth(convertWidthInCharsToPixels(10));
    column._style = SWT.RIGHT;
    column._label_provider = new CellLabelProvider()
    {
      public void update(ViewerCell cell)
      {
        final HttpTransaction txn = getTransactionForAnalysis(cell.getElement());
        if (txn == null)
        {
          return;
        }

        final double speed_bps = speed_calculator.getSpeedBps(txn);
        final String speed_str;
        if (_bytes_to_bits)
        {
          speed_str = NumberUtil.formatBitsTransferSpeed((float)(speed_bps * 8.));
        }
        else
        {
          speed_str = NumberUtil.formatBytesTransferSpeed((float)speed_bps);
        }
        cell.setText(speed_str);
      }

      private final boolean _bytes_to_bits =
          SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled();
    };
    setAnalysisSorter(column, new Comparator<HttpTransaction>()
    {
      public int compare(HttpTransaction txn1, HttpTransaction txn2)
      {
        return Double.compare(speed_calculator.getSpeedBps(txn1),
            speed_calculator.getSpeedBps(txn2));
      }
    });
    return column;
  }

  /**
   * open also moves the wizard to the next page, but only when the refreshed selection made the
   * page complete.
   */
  class TreeSelectionListener implements ISelectionChangedListener, IOpenListener
  {
    private void updateFromSelection(ISelection selection)
    {
      setSelectedTransaction(getTransactionForAnalysis(getElement(selection)));
    }

    public void selectionChanged(SelectionChangedEvent event)
    {
      updateFromSelection(event.getSelection());
    }

    public void open(OpenEvent event)
    {
      // make sure the current selection is up to date
      updateFromSelection(event.getSelection());

      if (isPageComplete())
      {
        // advance to the next page as a convenience
        final IWizardContainer container = getContainer();
        container.showPage(getNextPage());
      }

    }
  }

  /**
   * Returns the first element of a non-empty structured selection. Any other selection gives null.
   */
  Object getElement(ISelection selection)
  {
    Object element = null;
    if (!selection.isEmpty() && selection instanceof IStructuredSelection)
    {
      element = ((IStructuredSelection)selection).getFirstElement();
    }
    return element;
  }

  /**
   * The column gets two sorters, the second built from NotComparator.not(txn_sorter). Both wrap
   * the comparator in TransactionAnalysisComparator.
   */
  private void setAnalysisSorter(ColumnConfig column,
                                 Comparator<HttpTransaction> txn_sorter)
  {
    column.setElementSorter(new TransactionAnalysisComparator(txn_sorter),
        new TransactionAnalysisComparator(NotComparator.not(txn_sorter)));
  }

  class TransactionAnalysisComparator implements Comparator<Object>
  {
    private final Comparator<HttpTransaction> _txn_comparator;

    TransactionAnalysisComparator(Comparator<HttpTransaction> txn_comparator)
    {
      _txn_comparator = txn_comparator;
    }

    /**
     * Null handling happens outside the wrapped comparator, so rows with no transaction sort last
     * with both column sorters. A group without a best transaction compared with any transaction
     * always returns 1. Two rows that resolve to the same instance, or both to null, compare
     * equal.
     */
    public int compare(Object obj1, Object obj2)
    {
      final HttpTransaction txn1 = getTransactionForAnalysis(obj1);
      final HttpTransaction txn2 = getTransactionForAnalysis(obj2);
      if (txn1 == txn2)
      {
        return 0;
      }
      if (txn1 == null)
      {
        return 1; // non-transaction objects sorted at end of list
      }
      if (txn2 == null)
      {
        return -1;
      }
      return _txn_comparator.compare(txn1, txn2);
    }
  }

  HttpTransaction getSelectedTransaction()
  {
    return _selected_transaction;
  }

  /**
   * The URL field is filled with the selection's full URL while the change listener is detached.
   * The page therefore stays complete, _manual_url stays null and Add stays disabled until the
   * user edits the field. The Accept-Encoding option is enabled only when the request carries that
   * header. The host for background validation comes from the request URL, or from the Host header
   * when the URL has none.
   */
  protected void setSelectedTransaction(HttpTransaction selected_txn)
  {
    _selected_transaction = selected_txn;
    setPageComplete(selected_txn != null);

    final String manual_url;
    if (selected_txn != null)
    {
      final HttpRequest request = selected_txn.getRequest();
      manual_url = request.getFullURL(selected_txn.isSecure());
    }
    else
    {
      manual_url = "";
    }
    _url_entry_field.removeModifyListener(_manual_url_change_listener);
    _url_entry_field.setText(manual_url);
    _url_entry_field.addModifyListener(_manual_url_change_listener);
    _manual_url = null;
    _add_entered_url.setEnabled(false);

    for (ToggleRule rule : _toggle_rules)
    {
      rule.setVisualApproval(selected_txn);
    }

    // only enable the "Accept-Encoding" check-box if the header is present
    if (selected_txn != null)
    {
      final HttpRequest request = selected_txn.getRequest();
      _remove_accept_encoding.setEnabled(
          request.getHeaders().findHeaderByID(HeaderID.ACCEPT_ENCODING) >= 0);

      String host_port = request.getRequestLine().getUrl().getHostPort();
      if (host_port == null)
      {
        host_port = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
      }
      getBandwidthWizard().backgroundValidateSelection(host_port, selected_txn.isSecure(),
          request.getFullURL(selected_txn.isSecure()));
    }

    setErrorMessage(null);
  }

  /**
   * Considers only exact matches that pass the group rules, and keeps the one with the latest Date
   * header. A 304 is skipped once a non-304 is the best so far. A non-304 must still pass the same
   * date test to replace a 304. When dates are equal, the later one in iteration wins. A candidate
   * without a parsable Date can only replace a best that also has none. With a 200 then a later
   * 304, the 200 stays. With a 304 then an older 200, the 304 stays.
   */
  private HttpTransaction getBestTransactionForAnalysis(UrlMatchGroup group)
  {
    final Collection transactions =
        group.getExactMatches();
    if (transactions.isEmpty())
    {
      return null;
    }

    // grab the most recent load, preferring full responses over not-modified ones
    HttpTransaction best_txn = null;
    int best_status_code = -1;  // start with something that doesn't capture HTTP_NOT_MODIFIED
    Date best_date = null;

    for (HttpTransaction txn : (Collection<HttpTransaction>)transactions)
    {
      if (!_group_analysis_rules.select(txn))
      {
        continue;
      }

      final HttpResponse response = txn.getResponse();
      final int http_status_code = response.getStatusLine().getStatusCode();
      if (http_status_code == HttpConstants.STATUS_NOT_MODIFIED && best_txn != null &&
          best_status_code != HttpConstants.STATUS_NOT_MODIFIED)
      {
        continue;  // prefer any other return code over not-modified
      }

      Date response_date = null;
      final String response_date_str = response.getHeaders().getHeaderValueByID(HeaderID.DATE);
      if (response_date_str != null)
      {
        try
        {
          response_date = HttpParsers.parseDate(response_date_str);
        }
        catch (ParseException e)
        {
          Debug.log.out("RecordedUrlSelectionPage.getBestTransaction" +
                        " - unable to parse date header \"" + response_date_str + '\"');
        }
      }

      if (best_date == null || (response_date != null && !response_date.before(best_date)))
      {
        best_txn = txn;
        best_status_code = http_status_code;
        best_date = response_date;
      }
    }

    return best_txn;
  }

  /** cache of URL -> transaction to avoid extra work */
  final Map<UrlMatchGroup, HttpTransaction> _txn_analysis_map =
      new WeakHashMap<UrlMatchGroup, HttpTransaction>(100);

  /**
   * Null until createTree runs, which is why several methods check it before use.
   */
  SelectableUrlViewer _viewer;

  /**
   * A transaction stands for itself, a group for its cached best transaction, and anything else
   * for null.
   */
  protected HttpTransaction getTransactionForAnalysis(Object obj)
  {
    if (obj instanceof HttpTransaction)
    {
      return (HttpTransaction)obj;
    }

    if (obj instanceof UrlMatchGroup)
    {
      return lookupTransactionForAnalysis((UrlMatchGroup)obj);
    }

    return null;
  }

  HttpTransaction lookupTransactionForAnalysis(UrlMatchGroup group)
  {
    final HttpTransaction txn;
    // containsKey is checked rather than a null from get, so a cached null result counts as
    // computed.
    if (_txn_analysis_map.containsKey(group))
    {
      txn = _txn_analysis_map.get(group);
    }
    else
    {
      txn = getBestTransactionForAnalysis(group);
      _txn_analysis_map.put(group, txn);
    }
    return txn;
  }

  /**
   * The analyzer field is nulled for the duration, so the removeFilter and addFilter calls below
   * don't each reset it. It is restored in finally and reset once at the end. Returning early for
   * the same host still runs finally, and skips that reset. A null host_port just removes any
   * current filter.
   */
  void setHostFilter(String host_port)
  {
    final BandwidthTransactionAnalyzer old_txn_analyzer = _bandwidth_txn_analyzer;
    _bandwidth_txn_analyzer = null;  // prevent analyzer from kicking off when child filters update

    try
    {
      if (_host_filter != null)
      {
        if (_host_filter._host.equals(host_port))
        {
          return;  // nothing to change
        }

        removeFilter(_host_filter);
      }

      if (host_port == null)
      {
        _host_filter = null;
      }
      else
      {
        _host_filter = new HostnameFilter(host_port);
        addFilter(_host_filter);
      }

      if (_viewer != null)
      {
        updateAutoExpansion();
      }
    }
    finally
    {
      _bandwidth_txn_analyzer = old_txn_analyzer;
    }

    if (old_txn_analyzer != null)
    {
      old_txn_analyzer.reset();  // starts candidate search on background thread
    }
  }

  /**
   * Filters of type TransactionAndGroupFilter go to the viewer, when it exists, and to the
   * selection rules. The analyzer is reset only if its current best candidate fails the new
   * filter. Any other filter goes into the group rules, which sit inside the selection rules and
   * so also limit selection, and the group cache is rebuilt.
   */
  void addFilter(TransactionFilter filter)
  {
    if (filter instanceof TransactionAndGroupFilter)
    {
      if (_viewer != null)
      {
        _viewer.addFilter((TransactionAndGroupFilter)filter);
      }
      _selection_analysis_rules.addFilter(filter);

      if (_bandwidth_txn_analyzer != null)
      {
        // selected transaction must pass the new filter
        final HttpTransaction best_candidate = _bandwidth_txn_analyzer.getBestCandidate();
        if (best_candidate != null && !filter.select(best_candidate))
        {
          _bandwidth_txn_analyzer.reset();  // starts candidate search on background thread
        }
      }
    }
    else
    {
      _group_analysis_rules.addFilter(filter);
      groupAnalysisCriteriaChanged();
    }
  }

  void removeFilter(TransactionFilter filter)
  {
    if (filter instanceof TransactionAndGroupFilter)
    {
      if (_viewer != null)
      {
        _viewer.removeFilter((TransactionAndGroupFilter)filter);
      }
      _selection_analysis_rules.removeFilter(filter);

      if (_bandwidth_txn_analyzer != null)
      {
        // less likely a selected transaction will be removed, but could be when
        // host filter is switched for selection analysis
        _bandwidth_txn_analyzer.reset(); // starts candidate search on background thread
      }
    }
    else
    {
      // Removing a group rule can change the best transaction of any group, so the whole cache is
      // cleared.
      _group_analysis_rules.removeFilter(filter);
      groupAnalysisCriteriaChanged();
    }
  }

  void groupAnalysisCriteriaChanged()
  {
    // clear cached selection, this forces the viewer to relabel all rows and picks the
    // best transaction for display
    _txn_analysis_map.clear();
    if (_viewer != null)
    {
      _viewer.refresh();
    }

    if (_bandwidth_txn_analyzer != null)
    {
      _bandwidth_txn_analyzer.reset();  // starts candidate search on background thread
    }
  }

  /**
   * The old analyzer is disposed before the recordings are swapped. The viewer is filled only if
   * it exists, while visibility is stored in either case for createTree to apply.
   */
  public void setRecordings(Collection<HTTPTestCase> new_recordings, boolean make_visible)
  {
    disposeTransactionAnalyzer();

    _recordings = new_recordings;
    if (_viewer != null)
    {
      populateViewer();
    }
    setTreeVisible(make_visible);
  }

  private void setTreeVisible(boolean visible)
  {
    _tree_visible = visible;
    if (_viewer != null)
    {
      _viewer.getControl().setVisible(visible);
    }
  }

  /**
   * Needs _viewer to be non-null. When nothing is selected, it asks the new analyzer for a
   * candidate. If there is none, it switches off every enabled toggle rule and asks again. If a
   * candidate is found, it selects it and switches on each disabled rule the candidate passes. The
   * analyzer is stored in the field only at the end, so filter changes made while toggling rules
   * here find no analyzer to reset.
   */
  private void populateViewer()
  {
    disposeTransactionAnalyzer();

    _viewer.setInput(_recordings);
    assert _bandwidth_txn_analyzer == null;

    final BandwidthTransactionAnalyzer analyzer = new BandwidthTransactionAnalyzer(_toggle_rules,
        _selection_analysis_rules, _viewer.getControl().getDisplay(), _recordings);

    if (_viewer.getSelection().isEmpty())
    {
      HttpTransaction candidate = analyzer.getBestCandidate();
      if (candidate == null)
      {
        // no available candidates, deactivate filters until we get one
        boolean deactivated_some = false;
        for (ToggleRule rule : _toggle_rules)
        {
          if (rule.isEnabled())
          {
            rule.setEnabled(false);
            deactivated_some = true;
          }
        }

        if (deactivated_some)
        {
          analyzer.reset();  // starts candidate search on background thread
          candidate = analyzer.getBestCandidate();
        }
      }

      if (candidate != null)
      {
        _viewer.select(candidate);

        // turn on unset rules that the new selection passes
        for (ToggleRule rule : _toggle_rules)
        {
          if (!rule.isEnabled() && rule._filter.select(candidate))
          {
            rule.setEnabled(true);
          }
        }
      }
    }

    // add the listener after rule adjustments to avoid two analysis runs
    analyzer.addListener(_bandwidth_txn_listener);
    _bandwidth_txn_analyzer = analyzer;
  }

  void initInWizardContext(NetworkContext request_context)
  {
    // Used both for manual requests and for recordings, so each gets the same save delegate and no
    // incoming bandwidth cap.
    request_context.setContentSaveDelegate(LargeTransactionRecordingContext.INSTANCE);
    request_context.setIncomingBandwidthLimit(NetworkSpeedSettingManager.UNLIMITED);
  }

  /**
   * Reuses one recording test case across calls. The page is disabled except for the manual URL
   * section, and is re-enabled once the browser has been launched. The recording runs in the
   * wizard container, polling the browser thread. Recorder, grouper and streaming settings are
   * changed for the recording and restored in finally, whether it ends normally, is cancelled or
   * fails.
   */
  void recordNewTestcase()
  {
    if (_recorded_testcase == null)
    {
      _recorded_testcase = new HTTPTestCase(
          TextFactory.getText("BandwidthWizard.urlselection.recording.name"));
    }

    final Control control = getControl();
    final ControlEnableState disable_state = ControlEnableState.disable(
        control, Collections.singletonList(_manual_url_selection_section));
    setRecordings(Collections.singletonList(_recorded_testcase), true);

    final Repository repository = getRepository();
    final IRunnableWithProgress recording_runnable = new IRunnableWithProgress()
    {
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
      {
        monitor.beginTask(TextFactory.getText("Recording..."), -1);
        final Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();

        final Recorder recorder = Recorder.getInstance();
        recorder.setBrowser(browser);
        recorder.setRepository(repository);
        recorder.setTestcase(_recorded_testcase);

        final NetworkContext network_context = recorder.getNetworkContext();
        initInWizardContext(network_context);

        final WebPageGrouper grouper = recorder.getWebPageGrouper();
        // The current grouping and streaming settings are saved before being overridden and are
        // put back in the finally block below.
        final boolean group_web_pages = grouper.isRecordWebPpages();
        grouper.setRecordWebPages(false);

        final SystemProperties props = SystemProperties.getInstance();
        final boolean load_cache_recording = props.isStreamingEnabled();
        props.setStreamingEnabled(true);

        recorder.setRecording(true);
        Thread thread = null;
        try
        {
          thread = BrowserLaunchSynchronizer.configureAndLaunchBrowser(browser, recorder);
          setRecordingThread(thread);
          // syncExec makes the worker wait until the controls are re-enabled on the UI thread
          // before it starts polling.
          control.getDisplay().syncExec(new Runnable()
          {
            public void run()
            {
              disable_state.restore();
            }
          });

          while (true)
          {
            if (monitor.isCanceled())
            {
              throw new InterruptedException();
            }

            // The one-second join timeout bounds how long a cancel request goes unnoticed.
            thread.join(1000L);
            if (!thread.isAlive())
            {
              break;
            }
          }
        }
        catch (InterruptedException e)
        {
          // compareAndSet clears the slot only if it still holds this thread, so a thread set
          // later through setRecordingThread is left in place.
          _browser_launcher.compareAndSet(thread, null);
          thread.interrupt();  // ask the thread to go away
          throw e;
        }
        finally
        {
          _browser_launcher.compareAndSet(thread, null);
          recorder.setRecording(false);

          props.setStreamingEnabled(load_cache_recording);

          grouper.setRecordWebPages(group_web_pages);

          // set network context back to not saving responses
          network_context.setContentSaveDelegate(NetworkContext.RECORDING_SAVE_DELEGATE);

          // clean up assigned values
          recorder.setTestcase(null);
          recorder.setRepository(null);
          recorder.setBrowser(null);
        }

        monitor.done();
      }
    };
    try
    {
      // Cancelling ends up in the InterruptedException branch and needs no message. Either way the
      // disabled state is restored and the wizard buttons are refreshed afterwards.
      getContainer().run(true, true, recording_runnable);
    }
    catch (InterruptedException e)
    {
      // recording cancelled
    }
    catch (InvocationTargetException e)
    {
      Debug.log.out("RecordedUrlSelectionPage.recordNewTestcase() - unable to complete recording", e);
      setErrorMessage(ExceptionUtils.getMessageForUser(e));
    }
    disable_state.restore();
    getContainer().updateButtons();
  }

  /**
   * Interrupts the current browser thread, if any, and leaves the slot empty.
   */
  void stopRecording()
  {
    setRecordingThread(null);
  }

  /**
   * getAndSet swaps atomically, because both the UI thread and the recording worker touch this
   * slot. Only the replaced thread is interrupted.
   */
  void setRecordingThread(Thread thread)
  {
    final Thread old_thread = _browser_launcher.getAndSet(thread);
    if (old_thread != null)
    {
      old_thread.interrupt();
    }
  }

  private void disposeTransactionAnalyzer()
  {
    if (_bandwidth_txn_analyzer != null)
    {
      _bandwidth_txn_analyzer.dispose();
      _bandwidth_txn_analyzer = null;
    }
  }

  /**
   * Disposes the analyzer and closes the shared static analyzer used by the static and
   * non-compressible rules.
   */
  @Override
  public void dispose()
  {
    super.dispose();
    disposeTransactionAnalyzer();
    _static_analyzer.close();
  }

  Repository getRepository()
  {
    return getBandwidthWizard().getRepository();
  }

  private BandwidthTestWizard getBandwidthWizard()
  {
    return (BandwidthTestWizard)getWizard();
  }

  /**
   * Passes the current recordings and the selected transaction to the wizard. revert clears both.
   */
  public void complete()
  {
    final BandwidthTestWizard bandwidth_wizard = getBandwidthWizard();
    bandwidth_wizard.setRecordings(_recordings);
    bandwidth_wizard.setTransaction(_selected_transaction);
  }

  public void revert()
  {
    final BandwidthTestWizard bandwidth_wizard = getBandwidthWizard();
    bandwidth_wizard.setRecordings(null);
    bandwidth_wizard.setTransaction(null);
  }

  private static final int URL_VIEWER_FLAT_TAB_INDEX = 2;

  /**
   * Filled by createToggleRule in creation order. populateViewer and selectNewUrl walk this list
   * to switch rules on and off.
   */
  private final List<ToggleRule> _toggle_rules = new LinkedList<ToggleRule>();
  private final List<ScalarRule> _scalar_rules = new LinkedList<ScalarRule>();

  ImageRegistry _images;

  private Composite _manual_url_selection_section;
  Text _url_entry_field;
  Button _add_entered_url;
  HttpUrl _manual_url;
  private Button _remove_accept_encoding;

  private boolean _tree_visible = true;

  /**
   * Nested inside the selection rules. Holds the network failure filter, every scalar filter, and
   * each filter routed by addFilter that isn't a TransactionAndGroupFilter.
   */
  final AndTransactionFilter _group_analysis_rules = new AndTransactionFilter();
  private final AndTransactionFilter _selection_analysis_rules = new AndTransactionFilter();
  /**
   * Null when no host restriction applies. It also supplies the host for manual URLs given without
   * one.
   */
  private HostnameFilter _host_filter = null;

  ToggleRule _rule_not_compressible;

  /**
   * Null until setRecordings is first called.
   */
  private Collection<HTTPTestCase> _recordings;
  HttpTransaction _selected_transaction;
  HTTPTestCase _recorded_testcase = null;
  private HTTPTestCase _added_transactions = null;
  /**
   * Holds the running browser thread while a recording is in progress. A non-null value also
   * blocks Enter in the URL field from sending a request.
   */
  final AtomicReference<Thread> _browser_launcher = new AtomicReference<Thread>();
  /**
   * Null while no recordings are loaded, during populateViewer, and for the duration of
   * setHostFilter.
   */
  private BandwidthTransactionAnalyzer _bandwidth_txn_analyzer;

  final HttpTransactionAnalyzer _static_analyzer = new HttpTransactionAnalyzer();

  private final BandwidthTransactionAnalysisListener _bandwidth_txn_listener =
      new BandwidthTransactionAnalysisListener()
      {
        @Override
        public void candidateDiscovered(HttpTransaction txn)
        {
          // A null candidate, or a discovery before the viewer exists, leaves the selection
          // unchanged.
          if (_viewer != null && txn != null)
          {
            _viewer.select(txn);
          }
        }
      };

  private final ModifyListener _manual_url_change_listener = new ModifyListener()
  {
    // Any edit makes the page incomplete, so a typed URL has to be added and selected before
    // moving on. Text that fails to parse clears _manual_url and disables Add.
    public void modifyText(ModifyEvent e)
    {
      // ready for selection once named properly
      final String url = _url_entry_field.getText();
      try
      {
        _manual_url = new HttpUrl(url);
      }
      catch (Exception o_O)
      {
        _manual_url = null;
      }
      _add_entered_url.setEnabled(_manual_url != null);
      setPageComplete(false);
    }
  };
}
