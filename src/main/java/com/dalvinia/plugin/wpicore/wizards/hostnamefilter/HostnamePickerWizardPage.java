/*
 * Picks a primary hostname for a recorded HTTP test case and offers it as the default in a
 * read-only combo box. configure() walks the test case's transactions, gathering referrer facts
 * and response byte totals per hostname. It then sorts the distinct hostnames twice with a local
 * comparator: the first sort, with referrer analysis, chooses _default; the second, without it,
 * sets the display order while keeping _default first. createControl fills the combo from that
 * list, getSelection maps the combo index back into it, and combo selection events are forwarded
 * to listeners added through addListener.
 */
package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences;
import com.dalvinia.swt.Spacer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Container for hostname selection; provides defaults based on our heuristics, while
 * allowing user to override defaults.
 */
public class HostnamePickerWizardPage extends WizardPage
{
    /**
     * Construct a new hostname picker wizard page.
     */
    public HostnamePickerWizardPage(String pageName, HTTPTestCase testcase)
    {
        super(pageName);
        _testcase = testcase;
        // preferences is null here, so the comparator skips its likelihood-hint step. _default is
        // also still null, so no hostname gets the default bonus on this first pass.
        configure(null);
    }

    /**
     * Creates the control for this wizard page.
     */
    @Override
    public void createControl(final Composite parent)
    {
        setTitle(TextFactory.getText("HostnamePickerWizardPage.title"));
        setDescription(TextFactory.getText("HostnamePickerWizardPage.description"));
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        Text description = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
        description.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        description.setText(TextFactory.getText("HostnamePickerWizardPage.primary_hostname_explanation"));

        new Spacer(composite, 0, 25).setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));

        Label label = new Label(composite, SWT.NONE);
        label.setText(TextFactory.getText("HostnamePickerWizardPage.primary_hostname"));
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        _selector = new Combo(composite, SWT.READ_ONLY);
        _selector.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        // Items are added in _hostnames order, so a combo index is also an index into _hostnames.
        // getSelection relies on this for as long as the list keeps the order it had here.
        for (String hostname : _hostnames)
            _selector.add(hostname);
        // Index 0 is normally _default, because configure sorts it first. The lookup by name below
        // overrides this choice whenever _default is among the items.
        if (_selector.getItemCount() > 0)
            _selector.select(0);
        if (_default != null && _selector.indexOf(_default) >= 0 )
            _selector.select(_selector.indexOf(_default));

        // Forward selection events to the registered listeners.
        _selector.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                notifyListeners(event);
            }});

        setControl(composite);
    }

    /**
     * Collects the recorded hostnames and orders them, choosing the default primary hostname.
     */
    public void configure(HostnamePreferences preferences)
    {
        // Cache the transaction-level details for bandwidth heuristic below
        final HashSet<String> hostnames_with_proxy_check_as_referrer = new HashSet<String>();
        final HashSet<String> hostnames_with_no_referrer = new HashSet<String>();
        final HashMap<String, Integer> page_transaction_bytes_by_hostname = new HashMap<String, Integer>();
        final HashMap<String, Integer> total_transactions_by_hostname = new HashMap<String, Integer>();
        final HashSet<String> seenHostnames = new HashSet<String>();

        // Reset hostnames on every call
        _hostnames.clear();
        // Transactions with no response, or with a response type of 0, still add their hostname to
        // the list but add nothing to the referrer sets or byte totals. A hostname seen only in
        // such transactions is compared with zero bytes through getOrDefault.
        for (HttpTransaction transaction : (Collection<HttpTransaction>) (Collection) _testcase.getTransactions(false)) {
            String hostname = transaction.getRequest().getRecordedHostname();
            // seenHostnames ensures each hostname enters _hostnames once, in the order it was
            // first seen.
            if (seenHostnames.add(hostname))
                _hostnames.add(hostname);
            if (transaction.getResponse() == null)
                continue;
            if (HttpTypeClassifier.getResponseType(transaction.getResponse()) == 0)
                continue;

            String referer = transaction.getRequest().getHeaders().getHeaderValueByID(HeaderID.REFERER);
            if (referer != null)
            {
                // The referrer only has to contain the diagnostic root URL, plain or secure, for
                // the hostname to count as requested from that page.
                if (referer.contains(SystemProperties.getInstance().getDiagnosticRootUrl()) ||
                    referer.contains(SystemProperties.getInstance().getDiagnosticRootSecureUrl()))
                    hostnames_with_proxy_check_as_referrer.add(hostname);
            }
            else
            {
                hostnames_with_no_referrer.add(hostname);
            }
            if (!page_transaction_bytes_by_hostname.containsKey(hostname))
                page_transaction_bytes_by_hostname.put(hostname, 0);
            if (!total_transactions_by_hostname.containsKey(hostname))
                total_transactions_by_hostname.put(hostname, 0);
            if (WebPageGrouper.isWebPage(transaction))
                page_transaction_bytes_by_hostname.put(hostname, page_transaction_bytes_by_hostname.get(hostname) + transaction.getResponse().getLength());
            // Despite its name, this map sums the response lengths of every counted transaction,
            // web page or not, so it includes the page bytes added just above.
            total_transactions_by_hostname.put(hostname, total_transactions_by_hostname.get(hostname) + transaction.getResponse().getLength());
        }

        class HostnameComparator implements Comparator<String>
        {
            final boolean _use_referrer_analysis;
            HostnameComparator(boolean useReferrerAnalysis)
            {
                _use_referrer_analysis = useReferrerAnalysis;
            }

            @Override
            public int compare(String o1, String o2)
            {
                // A negative result puts o1 first. Example: if o1 is the current default (-1) and
                // o2 was requested from the diagnostic page (+1), the result is 0, so the tie
                // falls through to the preference hint and then to byte counts.
                int result = 0;

                // 1.  Prefer the current default hostname
                if (o1.equals(_default))
                    result -= 1;
                if (o2.equals(_default))
                    result += 1;
                if (_use_referrer_analysis) {
                    // 2.  Prefer hostnames requested with the proxy check page as referrer or with no referrer
                    if (hostnames_with_proxy_check_as_referrer.contains(o1))
                        result -= 1;
                    if (hostnames_with_proxy_check_as_referrer.contains(o2))
                        result += 1;
                    if (hostnames_with_no_referrer.contains(o1))
                        result -= 1;
                    if (hostnames_with_no_referrer.contains(o2))
                        result += 1;
                }
                // The hint of o2 is compared against o1, so a higher hint sorts earlier. This step
                // applies only when configure was given preferences.
                if (result == 0 && preferences != null)
                    result = Integer.valueOf(preferences.primaryHostnameLikelihoodHint(o2)).compareTo(preferences.primaryHostnameLikelihoodHint(o1));
                // 3.  Prefer hostnames with the most web page response bytes
                if (result == 0)
                    result = Integer.valueOf(page_transaction_bytes_by_hostname.getOrDefault(o2, 0)).compareTo(page_transaction_bytes_by_hostname.getOrDefault(o1, 0));
                // 4.  Prefer hostnames with the most total response bytes
                if (result == 0)
                    result = Integer.valueOf(total_transactions_by_hostname.getOrDefault(o2, 0)).compareTo(total_transactions_by_hostname.getOrDefault(o1, 0));
                return result;
            }
        };

        // This pass uses the _default left by any earlier call (null on the first), so a
        // previously chosen default keeps a one-point head start.
        Collections.sort(_hostnames, new HostnameComparator(true));
        // First element is the default.
        if (_hostnames.size() > 0)
            _default = _hostnames.get(0);
        else
            _default = "";
        // Without the referrer step, every comparison that involves _default returns a nonzero
        // result before the tie-breakers. _default therefore stays at index 0, and the rest are
        // ordered by hint and bytes.
        Collections.sort(_hostnames, new HostnameComparator(false));
    }

    public String getSelection()
    {
        // Before createControl, or with nothing selected, this falls back to the first hostname,
        // which configure makes the default. An empty list gives "".
        if (_selector == null || _selector.getSelectionIndex() < 0)
            return _hostnames.size() == 0 ? "" : _hostnames.get(0);
        return _hostnames.get(_selector.getSelectionIndex());
    }

    public void addListener(Listener listener)
    {
        _listeners.add(listener);
    }

    /**
     * createControl's combo listener calls this to relay each selection event unchanged to every
     * registered listener, in the order they were added.
     */
    public void notifyListeners(Event event)
    {
        for (Listener listener : _listeners)
            listener.handleEvent(event);
    }

    private final List<Listener> _listeners = new ArrayList<Listener>();
    private ArrayList<String> _hostnames = new ArrayList<String>();
    private String _default = null;
    private Combo _selector;

    private final HTTPTestCase _testcase;
}
