/*
 * Holds the four credential sources of an identity (username, password, domain, workstation), any
 * of which may be null to mean the field is absent. Sources can be given directly, looked up by
 * field name in a DataSet, or taken from a field-keyed map. replaceReferences builds a new
 * instance rather than changing this one. hasProContent reports whether any present field is
 * backed by something other than a constant source.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.DataSet;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;
import java.util.Map;

public class SimpleIdentity implements Identity, Serializable {

  /**
   * Stores the sources as given, with no null checks; a null source marks that field as absent for
   * IdentityField.mapFields and HttpAuthenticationScheme.validateIdentity.
   */
  public SimpleIdentity(DataSource username, DataSource password,
          DataSource domain, DataSource workstation) {
    _username_source = username;
    _password_source = password;
    _domain_source = domain;
    _workstation_source = workstation;
  }

  public SimpleIdentity(DataSourceInitializer dsinit, DataSet ds,
          String usernamefield, String passwordfield, String domainfield,
          String workstationfield) {
    // Each field name is resolved separately, so passing null for, say, domainfield leaves only
    // the domain source null.
    this(toDataSource(dsinit, ds, usernamefield), toDataSource(dsinit, ds,
            passwordfield),
            toDataSource(dsinit, ds, domainfield),
            toDataSource(dsinit, ds, workstationfield));
  }

  /**
   * A null field name yields a null source instead of a lookup, which lets callers leave optional
   * fields unset.
   */
  private static DatasetParameterSource toDataSource(DataSourceInitializer dsinit,
          DataSet ds, String field) {
    if (field == null) {
      return null;
    }
    return new DatasetParameterSource(dsinit, ds.getParamID(field));
  }

  /**
   * Keys missing from the map come back from Map.get as null, so they become absent fields.
   */
  public SimpleIdentity(Map<IdentityField, ? extends DataSource> values) {
    this(values.get(IdentityField.USERNAME),
            values.get(IdentityField.PASSWORD),
            values.get(IdentityField.DOMAIN),
            values.get(IdentityField.WORKSTATION));
  }

  @Override
  public DataSource getUsernameSource() {
    return _username_source;
  }

  @Override
  public DataSource getPasswordSource() {
    return _password_source;
  }

  @Override
  public DataSource getDomainSource() {
    return _domain_source;
  }

  @Override
  public DataSource getWorkstationSource() {
    return _workstation_source;
  }

  @Override
  public Identity replaceReferences(DataSourceReplacementContext references) {
    // Null fields stay null; each present source is asked for its own replacement, and this
    // instance is left unchanged.
    SimpleIdentity id = new SimpleIdentity(
            _username_source == null ? null : _username_source.replaceReferences(references),
            _password_source == null ? null : _password_source.replaceReferences(references),
            _domain_source == null ? null : _domain_source.replaceReferences(references),
            _workstation_source == null ? null : _workstation_source.replaceReferences(references));
    return id;
  }

  @Override
  public boolean hasProContent() {
    // mapFields leaves out null fields, so absent fields never count; an identity with all four
    // fields null returns false.
    for (DataSource ds : IdentityField.mapFields(this).values()) {
      if (!(ds instanceof ConstantDataSource)) {
        return true;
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
