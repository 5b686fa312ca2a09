/*
 * Enumerates the four identity fields, and each constant maps itself to the matching getter on
 * Identity (a data source) and on FixedIdentity (a resolved string). mapFields turns an identity
 * into a map holding only its non-null sources, and setSource builds on that map to produce an
 * identity with one field replaced.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.EnumMap;

public enum IdentityField {
  USERNAME {
    @Override
    public DataSource getSource(Identity id) {
      return id.getUsernameSource();
    }

    @Override
    public String getValue(FixedIdentity id) {
      return id.getUsername();
    }
  },
  PASSWORD {
    @Override
    public DataSource getSource(Identity id) {
      return id.getPasswordSource();
    }

    @Override
    public String getValue(FixedIdentity id) {
      return id.getPassword();
    }
  },
  DOMAIN {
    @Override
    public DataSource getSource(Identity id) {
      return id.getDomainSource();
    }

    @Override
    public String getValue(FixedIdentity id) {
      return id.getDomain();
    }
  },
  WORKSTATION {
    @Override
    public DataSource getSource(Identity id) {
      return id.getWorkstationSource();
    }

    @Override
    public String getValue(FixedIdentity id) {
      return id.getWorkstation();
    }
  };

  /**
   * Lowercases the constant name, puts its first letter back in upper case and appends the suffix;
   * USERNAME with suffix "Label" gives "UsernameLabel", and a null suffix gives just "Username".
   */
  public String toTextFactoryKey(String suffix) {
    if (suffix == null) {
      suffix = "";
    }
    String name = name();
    StringBuilder buf = new StringBuilder(name.length() + suffix.length());
    buf.append(name.toLowerCase());
    buf.setCharAt(0, name.charAt(0));
    buf.append(suffix);
    return buf.toString();
  }

  /**
   * @return the data source the given identity holds for this field
   */
  public abstract DataSource getSource(Identity id);

  public abstract String getValue(FixedIdentity id);

  /**
   * Returns the same identity object when the new source is the very same object already stored (a
   * reference comparison), including null for a field that was absent. Otherwise a new
   * SimpleIdentity is built from the map, where a null entry reads back as an absent field.
   */
  public Identity setSource(Identity id, DataSource source) {
    EnumMap<IdentityField, DataSource> params = mapFields(id);
    DataSource old = params.put(this, source);

    // If there was no change, return the old ID.
    if (old == source) {
      return id;
    }

    return new SimpleIdentity(params);
  }

  /**
   * Only non-null sources are put in the map, so it holds between zero and four entries and a
   * missing key means the field is absent.
   */
  public static EnumMap<IdentityField, DataSource> mapFields(Identity id) {
    EnumMap<IdentityField, DataSource> params
            = new EnumMap<IdentityField, DataSource>(IdentityField.class);
    for (IdentityField field : IdentityField.values()) {
      DataSource src = field.getSource(id);
      if (src != null) {
        params.put(field, src);
      }
    }
    return params;
  }
}
