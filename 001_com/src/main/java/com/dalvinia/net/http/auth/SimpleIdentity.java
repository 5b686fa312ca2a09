/*
 * Holds four optional data sources for the username, password, domain and workstation parts of an
 * identity. Every constructor ends in the four-argument one, and a null source means that part is
 * absent. replaceReferences builds a new identity from rebound copies of the non-null sources.
 * hasProContent reports whether any mapped field is backed by something other than a constant.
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

/**
 * A Simple identity has distinct fields for the username, password, domain and workstation
 */
public class SimpleIdentity implements Identity, Serializable {

    public SimpleIdentity(DataSource username, 
                          DataSource password, 
                          DataSource domain,
                          DataSource workstation) {
        _username_source = username;
        _password_source = password;
        _domain_source = domain;
        _workstation_source = workstation;
    }
    /**
     * Each non-null field name is resolved to a parameter ID in the dataset. A null field name
     * gives a null source and skips the lookup, so an identity can leave out, say, its domain and
     * workstation.
     */
    public SimpleIdentity(DataSourceInitializer dsinit,
                          DataSet ds,
                          String usernamefield,
                          String passwordfield,
                          String domainfield,
                          String workstationfield) {
        this (toDataSource(dsinit, ds,usernamefield),
              toDataSource(dsinit, ds, passwordfield),
              toDataSource(dsinit, ds, domainfield),
              toDataSource(dsinit, ds, workstationfield));
    }
    private static DatasetParameterSource toDataSource(DataSourceInitializer dsinit,
                                                       DataSet ds,
                                                       String field) {
        if (field == null) {
            return null;
        } else {
            return new DatasetParameterSource(dsinit, ds.getParamID(field));
        }
    }
    /**
     * A key missing from the map gives a null source, because Map.get returns null for it.
     */
    public SimpleIdentity(Map<IdentityField, ? extends DataSource> values) {
        this (values.get(IdentityField.USERNAME),
              values.get(IdentityField.PASSWORD),
              values.get(IdentityField.DOMAIN),
              values.get(IdentityField.WORKSTATION));
    }
        public DataSource getUsernameSource() {
            return _username_source;
        }

        public DataSource getPasswordSource() {
            return _password_source;
        }

        public DataSource getDomainSource() {
            return _domain_source;
        }

        public DataSource getWorkstationSource() {
            return _workstation_source;
        }

    /**
     * This identity is left untouched and a fresh one is returned. Null sources stay null, since
     * calling replaceReferences on them would throw.
     */
    public Identity replaceReferences(DataSourceReplacementContext references) {
        SimpleIdentity id = new SimpleIdentity(
              _username_source ==null ? null 
                 : _username_source.replaceReferences(references),
              _password_source == null ? null 
                : _password_source.replaceReferences(references),
                
              _domain_source ==null ? null 
                : _domain_source.replaceReferences(references),
                 _workstation_source == null? null:
                 _workstation_source.replaceReferences(references));
        return id;
    }

    /**
     * Returns true as soon as any value from IdentityField.mapFields(this) is not a
     * ConstantDataSource. A null value, if the map holds one, also counts, because instanceof is
     * false for null. Returns false only when every value is a constant or the map is empty.
     */
    public boolean hasProContent() {
        for (DataSource ds : IdentityField.mapFields(this).values()){
            if (!(ds instanceof ConstantDataSource)){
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
