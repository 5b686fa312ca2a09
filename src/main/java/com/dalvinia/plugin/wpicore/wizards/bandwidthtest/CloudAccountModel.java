/*
 * Keeps one CloudAccountUsage per configured cloud account, re-synchronising that set with the
 * stored configurations on construction and on every reloadAccounts call, then telling registered
 * listeners. Usage objects for accounts that survive a reload are kept, so their enabled flag and
 * engine count persist.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

class CloudAccountModel {

    CloudAccountModel() {
        reloadAccounts();
    }

    public boolean isEmpty() {
        return _cloud_accounts.isEmpty();
    }

    public Collection<CloudAccountUsage> getUsages() {
        return Collections.unmodifiableCollection(_cloud_accounts.values());
    }

    public CloudAccountUsage getUsage(CloudAccountConfiguration config) {
        return _cloud_accounts.get(config);
    }

    interface AccountChangeListener {

        void accountsReloaded();
    }

    public void addListener(AccountChangeListener listener) {
        Assert.isNotNull(listener);
        _listeners.add(listener);
    }

    public void reloadAccounts() {
        //
        // Identify and remove accounts which are no longer in use
        //
        final Set<CloudAccountConfiguration> known_accounts = _cloud_accounts.keySet();
        final Collection<CloudAccountConfiguration> discovered_accounts = CloudAccountConfiguration.readConfigurations();

        // keySet is a view, so retainAll removes map entries for vanished accounts; matching
        // relies on the configuration's equals and hashCode. Example: known {A,B} and read {B,C}
        // keeps B's existing usage, then only C is added.
        known_accounts.retainAll(discovered_accounts);

        // Identify any new accounts to be added
        discovered_accounts.removeAll(known_accounts);
        for (CloudAccountConfiguration account : discovered_accounts)
            _cloud_accounts.put(account, new CloudAccountUsage(account));

        // Listeners are told after every reload, even when nothing changed; the constructor's
        // reload runs before any can register.
        for (AccountChangeListener listener : _listeners)
            listener.accountsReloaded();
    }

    /**
     * The currently-defined (and active) cloud accounts for this user.
     */
    private final Map<CloudAccountConfiguration, CloudAccountUsage> _cloud_accounts = new HashMap<CloudAccountConfiguration, CloudAccountUsage>();

    private final Collection<AccountChangeListener> _listeners = new LinkedList<AccountChangeListener>();
}
