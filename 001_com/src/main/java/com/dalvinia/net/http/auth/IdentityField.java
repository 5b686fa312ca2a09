package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.EnumMap;

/**
 * Data Source and TX Parameter Identity Associations.
 */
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
     * A null suffix acts as empty. For example, USERNAME with "2" gives "Username2".
     */
    public String toTextFactoryKey(String suffix) {
        if ( null == suffix )
            suffix = "";

        String name = name();
        StringBuilder buf = new StringBuilder(name.length() + suffix.length());
        buf.append(name.toLowerCase());
        // The name is lower-cased first, then its original upper-case first letter is restored.
        buf.setCharAt(0, name.charAt(0));
        buf.append(suffix);
        return buf.toString();
    }

    /** @return The data source assigned to this field. */
    public abstract DataSource getSource(Identity id);

    /** @return The fixed value assigned to this field, or null. */
    public abstract String getValue(FixedIdentity id);

    /**
     * @param id An existing identity.
     * @param source The new data source for this field.
     * @return id, or a modification of it's structure, to reflect the new data source.
     */
    public Identity setSource(Identity id, DataSource source) {
        EnumMap<IdentityField,DataSource> params = mapFields(id);
        // Map.put returns the previous value. If it is already this exact source, the identity is
        // unchanged; otherwise a SimpleIdentity is built from all fields.
        if ( params.put(this, source) == source ) {
            return id;
        } else {
            return new SimpleIdentity(params);
        }
    }

    /**
     * @param id The existing identity for an HTTP authentication.
     * @return The associated identity, mapped by field.
     */
    public static EnumMap<IdentityField,DataSource> mapFields(Identity id) {
        // Fields with a null source are left out, so the map holds only defined fields.
        EnumMap<IdentityField,DataSource> params = new EnumMap<IdentityField,DataSource>(IdentityField.class);
        for ( IdentityField field : IdentityField.values() ) {
            DataSource src = field.getSource(id);
            if ( null != src )
                params.put(field, src);
        }
        return params;
    }
}
