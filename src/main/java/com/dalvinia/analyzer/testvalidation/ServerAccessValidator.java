/*
 * Checks, before a load test, every host a request could be sent to against the domain ownership
 * configuration granted for the profile. loadProfile must run first: it resets the set of checked
 * sources and builds the validator, or leaves none when no configuration is returned. transaction
 * then resolves the URL's HOSTPORT component to its data source and has the estimator enumerate
 * that source's possible values. For each value it builds a URL and asks the validator whether
 * connecting is allowed. A denied privilege or server becomes a ReplayValidationFailure, while
 * running out of data during estimation is only logged, once per instance.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.util.Debug;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.PublicServerOwnershipValidator;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.privilege.PrivilegeDeniedException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceValueEstimator;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.HashSet;
import java.util.Set;

/**
 * Examines the potential values a hostport value can take on so that it
 * can alert the user prior to replay about any server domains that are
 * not allowed.
 */
class ServerAccessValidator extends LoadProfileEnumerationAdapter {
    public ServerAccessValidator(Repository repo) {
        _estimator = new DataSourceValueEstimator(repo);
    }
    
    @Override
    public void loadProfile(LoadProfile profile) {
        super.loadProfile(profile);
        
        _sources.clear();
        // Dynamic testcases, or a client-certificate playback style with dynamic content, make the
        // request flexible about IPs; together with the maximum user count this selects the
        // configuration.
        boolean flexibleIPs = profile.includesDynamicTestcases();
        flexibleIPs = flexibleIPs || ClientCertificateManager.getInstance().playbackStyleIncludesDynamicContent();
        long max_potential_users = profile.getMaximumPotentialUsers();

        try {
            DomainOwnershipConfiguration cfg = PrivilegeManager.getInstance().getDomainOwnershipConfiguration(max_potential_users, flexibleIPs);
            if ( cfg == null ) {
                _validator =  null;
            } else {
                // Host checks resolve names through the profile's proxy calculator and a local
                // hostname resolver.
                NetworkContext context = new NetworkContext( profile.getProxyConfiguration().getStrategy().getProxyCalculator(), null, LocalHostnameResolverFactory.INSTANCE.createResolver() );
        
                _validator = new PublicServerOwnershipValidator(null, cfg, context);
            }
        } catch (PrivilegeDeniedException ex) {
            throw new ReplayValidationFailure(ex);
        }
    }
    
    @Override
    public void transaction(final HttpTransaction txn, int index) throws ReplayValidationFailure {
        if ( _validator == null ) {
            // No domain ownership restrictions apply.
            return;
        }
        
        HttpRequestFieldFacade proxy = new HttpRequestFieldFacade(txn);
        FieldFacade ff = proxy.getUrl().getComponents().get("HOSTPORT");
        if ( ff == null ) {
            Debug.log.out("ServerAccessValidator.transaction() - found transaction with no hostport?");
            return;
        }
        
        DataSource src = ff.getCurrentSource(false);
        if ( src == null ) {
            Debug.log.out("ServerAccessValidator.transaction() - found transaction with unresolvable hostport?");
            return;
        }
        
        // Each data source is checked once per profile, because the set is cleared in loadProfile.
        if ( _sources.add(src) == false ) {
            // Shortcut it - the estimation value procedure will handle all the other
            // HTTPTransactions that reference this same datasource, so we don't need to
            // waste time verifying it again.
            return;
        }
        
        try {
            _estimator.estimateValues(src, new DataSourceValueEstimator.ValueEnumerationListener() {

                @Override
                public void tryValue(DataSourceAssembler assembler, DataSource src) throws OutOfDataError {
                    String host = DataSourceAssembler.getValueAsString(assembler, src);
                    HttpRequest req = txn.getRequest();
                    String url_path_query = req.getRequestLine().getUrl().getPathQuery();
                    boolean secure = txn.isSecure();
                    String url_str = (secure ? "https://" : "http://") + host + url_path_query;
                    try {
                        _validator.checkServerConnectionPrivilege(host, secure, url_str);
                    } catch (ServerAccessDeniedException ex) {
                        // Thrown from inside the callback, so it ends the estimation and leaves
                        // transaction at the first denied host value.
                        throw new ReplayValidationFailure(ex);
                    }

                }

            });
        } catch (OutOfDataError ex) {
            // Values tried before the data ran out were still checked. Later sources are still
            // estimated, but only the first failure is logged.
            if ( _log_out_of_data ) {
                Debug.log.out("ServerAccessValidator.transaction() - unable to estimate host:", ex);
                _log_out_of_data = false;
            }
        }
    }
    
    
    private final Set<DataSource> _sources = new HashSet<DataSource>(500);
    
    private final DataSourceValueEstimator _estimator;
    /**
     * Replaced on every loadProfile call; null means no checks are made for that profile.
     */
    PublicServerOwnershipValidator _validator;
    private boolean _log_out_of_data = true;
    
}
