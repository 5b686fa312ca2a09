/*
 * Carries the metadata a new or rewritten data source should take on, chosen by a static factory.
 * Owned contexts copy a source's metadata with a new owner, copy contexts share the source's
 * metadata object, new contexts start from an author, and upgradeTag picks the author from a tag
 * prefix. noFurtherContext hands out one shared instance with null metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.actors.Actor;

public class DataSourceInitializer {
    private DataSourceInitializer(DataSourceMetaData meta) {
        _meta = meta;
    }

    public DataSourceMetaData getMetaData() {
        return _meta;
    }

    public static DataSourceInitializer createOwnedContext(DataSource source, String owner) {
        DataSourceMetaData meta = source.getMetaData();
        if (meta != null) {
            // setOwner returns a fresh copy, so the source's own metadata is left alone; a source
            // without metadata gets one with a null author.
            meta = meta.setOwner(owner);
        } else {
            meta = new DataSourceMetaData(null, owner);
        }
        return new DataSourceInitializer(meta);
    }

    /**
     * Creates initializer using the meta data from source.
     *
     * @param source source to copy meta data from
     * @return initializer
     */
    public static DataSourceInitializer createCopyContext(DataSource source) {
        // Shares the same metadata object, which may be null.
        return new DataSourceInitializer(source.getMetaData());
    }

    public static DataSourceInitializer createNewContext(DataSourceAuthor author) {
        return new DataSourceInitializer(new DataSourceMetaData(author));
    }

    public static DataSourceInitializer createUserInitiatedContext() {
        return createNewContext(new HumanDataSourceAuthor());
    }

    public static DataSourceInitializer createAutomaticContext() {
        return createNewContext(AutomatedDataSourceAuthor.Automatic);
    }

    public static DataSourceInitializer upgradeTag(Actor actor) {
        return upgradeTag(actor.getTag());
    }

    /**
     * Create upgrading context that searches the tag prefix to determine the author.
     *
     * @param tag tag
     * @return context
     */
    public static DataSourceInitializer upgradeTag(String tag) {
        DataSourceAuthor author;
        // A null tag means a human author; "DynamicField#" selects ASM, "Authorization" selects
        // AuthenticationWizard, anything else Automatic, so "Authorization header" gives
        // AuthenticationWizard.
        if (tag == null) {
            author = new HumanDataSourceAuthor();
        } else {
            if (tag.startsWith("DynamicField#")) {
                author = AutomatedDataSourceAuthor.ASM;
            } else if (tag.startsWith("Authorization")) {
                author = AutomatedDataSourceAuthor.AuthenticationWizard;
            } else {
                author = AutomatedDataSourceAuthor.Automatic;
            }
        }
        return createNewContext(author);
    }

    public static DataSourceInitializer noFurtherContext() {
        return upgrader;
    }

    private static final DataSourceInitializer upgrader = new DataSourceInitializer(null);
    private final DataSourceMetaData _meta;
}
