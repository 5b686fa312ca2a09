package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.actors.Actor;

/**
 * Initialization context passed to the factory methods of individual
 * {@link DataSource} implementations. Allows those implementations to carry
 * valuable information about the value that they represent, beyond just the
 * ability to produce that value.
 */
public class DataSourceInitializer {

	private DataSourceInitializer(DataSourceMetaData meta) {
		_meta = meta;
	}

	public DataSourceMetaData getMetaData() {
		return _meta;
	}

	/**
	 * Create an initialization context that reuses the meta data of
	 * {@code source}.
	 */
	public static DataSourceInitializer createCopyContext(DataSource source) {
		// The same DataSourceMetaData instance is passed on, not copied. It is null if the source
		// has none.
		return new DataSourceInitializer(source.getMetaData());
	}
	
	/**
	 * Create a new initialization context with a {@link DataSourceMetaData} 
	 * instance initialized with {@code author}.
	 */
	public static DataSourceInitializer createNewContext(DataSourceAuthor author) {
		return new DataSourceInitializer(new DataSourceMetaData(author));
	}

	/**
	 * Create a new initialization context with a {@link DataSourceMetaData} 
	 * instance initialized with a new instance of {@link HumanDataSourceAuthor}.
	 */
	public static DataSourceInitializer createUserInitiatedContext() {
		// Each call gets its own HumanDataSourceAuthor instance.
		return createNewContext(new HumanDataSourceAuthor());
	}

	/**
	 * Create a new initialization context with a {@link DataSourceMetaData} 
	 * instance initialized with {@link AutomatedDataSourceAuthor#Automatic}.
	 */
	public static DataSourceInitializer createAutomaticContext() {
		return createNewContext(AutomatedDataSourceAuthor.Automatic);
	}

	public static DataSourceInitializer upgradeTag( final Actor actor ) {
		return upgradeTag( actor.getTag() );
	}

	/**
	 * The prefixes are tested in order. A null tag means human-authored, and any unmatched tag
	 * becomes Automatic. Human, ASM and AuthenticationWizard are exactly the authors that
	 * DataSourceAnalyzer treats as dynamic content.
	 */
	public static DataSourceInitializer upgradeTag( final String tag ) {
		final DataSourceAuthor author;
		if (tag == null) {
			author = new HumanDataSourceAuthor();
		}
		else if (tag.startsWith("DynamicField#")) {
			author = AutomatedDataSourceAuthor.ASM;
		}
		else if (tag.startsWith("Authorization")) {
			author = AutomatedDataSourceAuthor.AuthenticationWizard;
		}
		else {
			author = AutomatedDataSourceAuthor.Automatic;
		}
		return createNewContext(author);
	}

	/**
	 * Return a shared initialization context that carries no meta data. Use
	 * this method for cases where {@link DataSource} instances are
	 * manufactured due to upgrades to newer file versions, but there's no way
	 * to tag those sources when creating it.
	 * 
	 */
	public static DataSourceInitializer noFurtherContext() {
		return upgrader;
	}
	/**
	 * A single shared instance works because its only state is a null meta.
	 */
	private static final DataSourceInitializer upgrader = new DataSourceInitializer(null);

	private final DataSourceMetaData _meta;
}
