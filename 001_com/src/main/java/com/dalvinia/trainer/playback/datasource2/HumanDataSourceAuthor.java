package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * This class is a DataSourceAuthor that passes along the Java default
 * system property "user.name". Two authors are equal as long
 * as the user name matches.
 */
public class HumanDataSourceAuthor implements DataSourceAuthor, Serializable {

    /**
     * Read once, when the instance is created. Being serializable, a deserialized author keeps the
     * name it was created with, not the reading machine's user.
     */
    private String _name = System.getProperty("user.name");

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HumanDataSourceAuthor)) {
            return false;
        }
        return _name.equals(((HumanDataSourceAuthor)other)._name);
    }

    @Override
    public int hashCode() {
        // Mixes in the class name, so this hash differs from a bare hash of the same name string.
        return getClass().getName().hashCode() ^ _name.hashCode();
    }

    @Override
    public String toString() {
        return "HumanDataSourceAuthor: "+_name;
    }

    static final long serialVersionUID = 9214477200359894610L;
}
