/*
 * An identity made of four data sources (username, password, domain, workstation), any of which
 * may be null. They can be given directly, built from dataset parameter names, or taken from a
 * field map. getDependencies gathers the four sources, and replaceReferences copies the identity
 * with each non-null source swapped through the replacement context. hasDynamicContent walks each
 * source's tree looking for anything other than a fixed value.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.DataSet;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimpleIdentity implements Identity, Serializable {

    /**
     * Create a new Identity instance with the provided values
     * 
     * @param username
     *            the username
     * @param password
     *            the password
     * @param domain
     *            the domain
     * @param workstation
     *            the workstation
     */
    public SimpleIdentity(DataSource username, DataSource password, DataSource domain, DataSource workstation) {
        _username_source = username;
        _password_source = password;
        _domain_source = domain;
        _workstation_source = workstation;
    }

    public SimpleIdentity(DataSourceInitializer init_context, DataSet values,
            String username_param_name, String password_param_name, String domain_param_name, String workstation_param_name) {
        // Each name becomes a dataset parameter source; a null name leaves that field null.
        this(toDataSource(init_context, values, username_param_name),
                toDataSource(init_context, values, password_param_name),
                toDataSource(init_context, values, domain_param_name),
                toDataSource(init_context, values, workstation_param_name));
    }

    /**
     * The parameter is looked up by name in values only when a name is given, so values is read
     * only for non-null names.
     */
    private static DatasetParameterSource toDataSource(DataSourceInitializer init_context, DataSet values, String param_name) {
        if (param_name == null) {
            return null;
        } else {
            return new DatasetParameterSource(init_context, values.getParamID(param_name));
        }
    }

    public SimpleIdentity(Map<IdentityField, ? extends DataSource> field_map) {
        // A field absent from the map becomes a null source.
        this(field_map.get(IdentityField.USERNAME), field_map.get(IdentityField.PASSWORD), field_map
                .get(IdentityField.DOMAIN), field_map.get(IdentityField.WORKSTATION));
    }

    /**
     * @return The username
     */
    @Override
    public DataSource getUsernameSource() {
        return _username_source;
    }

    /**
     * @return The password
     */
    @Override
    public DataSource getPasswordSource() {
        return _password_source;
    }

    /**
     * @return The domain
     */
    @Override
    public DataSource getDomainSource() {
        return _domain_source;
    }

    /**
     * @return The workstation
     */
    @Override
    public DataSource getWorkstationSource() {
        return _workstation_source;
    }

    @Override
    public Set<DataSource> getDependencies() {
        // HashSet keeps at most one null and collapses a source used for two fields, so the set
        // can hold fewer than four entries.
        Set<DataSource> deps = new HashSet<DataSource>();
        deps.add(_username_source);
        deps.add(_password_source);
        deps.add(_domain_source);
        deps.add(_workstation_source);
        return deps;
    }

    @Override
    public Identity replaceReferences(DataSourceReplacementContext swap) {
        // Null fields stay null; every other source is replaced through swap and the result is a
        // new SimpleIdentity.
        return new SimpleIdentity(_username_source == null ? null : _username_source
                .replaceReferences(swap), _password_source == null ? null
                : _password_source.replaceReferences(swap), _domain_source == null ? null
                : _domain_source.replaceReferences(swap), _workstation_source == null ? null
                : _workstation_source.replaceReferences(swap));
    }

    @Override
    public boolean hasDynamicContent() {
        // Returns true at the first node in any dependency tree that is not a FixedValueSource; an
        // identity built only from fixed values yields false.
        for (final DataSource dependency : getDependencies()) {
            for (final DataSource current : DataSourceAnalyzer.dataSourceIterator(dependency)) {
                if (current instanceof DataSource && !(current instanceof FixedValueSource)) {
                    return true;
                }
            }
        }
        return false;
    }

    private final DataSource _username_source;
    private final DataSource _password_source;
    private final DataSource _domain_source;
    private final DataSource _workstation_source;

    private static final long serialVersionUID = 5916942208663265441L;
}
