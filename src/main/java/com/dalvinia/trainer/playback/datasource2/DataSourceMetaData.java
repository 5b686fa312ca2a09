/*
 * Immutable record of a data source's author, owner and creation time; changing the owner builds a
 * new record, which also gets a new edit time. The no-argument form defaults to the automatic
 * author.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.util.Date;

public class DataSourceMetaData implements Serializable {
    public DataSourceMetaData() {
        this(AutomatedDataSourceAuthor.Automatic);
    }

    public DataSourceMetaData(DataSourceAuthor author) {
        this(author, null);
    }

    public DataSourceMetaData(DataSourceAuthor author, String owner) {
        _author = author;
        _owner = owner;
    }

    public boolean isUserAuthored() {
        // False for a null author.
        return _author instanceof HumanDataSourceAuthor;
    }

    public DataSourceAuthor getAuthor() {
        return _author;
    }

    public Date getEditDate() {
        return new Date(_edit_date);
    }

    public String getOwner() {
        return _owner;
    }

    public DataSourceMetaData setOwner(String owner) {
        return new DataSourceMetaData(_author, owner);
    }

    private final DataSourceAuthor _author;
    /**
     * Milliseconds at construction; getEditDate wraps it in a new Date on each call.
     */
    public final long _edit_date = System.currentTimeMillis();
    public final String _owner;
    static final long serialVersionUID = 6131936849886737L;

}
