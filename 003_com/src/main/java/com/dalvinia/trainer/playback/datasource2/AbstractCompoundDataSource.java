package com.dalvinia.trainer.playback.datasource2;

/** A {@link DataSource} object using composition of other objects.
 * Note that unlike the {@link ValueObject} interface, implementors are required to properly
 * handle reference equality.
 */
public abstract class AbstractCompoundDataSource extends AbstractDataSource implements CompoundDataSource {
	private static final long serialVersionUID = 5448132134233768199L;

	/**
	 * @param initializer 
	 */
	public AbstractCompoundDataSource(DataSourceInitializer initializer) {
		super(initializer);
	}
	
	@Override
	public DataSource replaceReferences(DataSourceReplacementContext context) {
		// The base step asks the context whether this object itself is being substituted. Children
		// are examined only when it comes back unchanged as this.
		DataSource s = super.replaceReferences(context);
		if (s == this) {
			// Both s and this will be the same if the context didn't recognize itself as being substituted and thus to be replaced
			s = wrapChildReplacements(context);
			// The context gets the final say, given both the original and the rebuilt object. s is
			// still this when no child changed.
			s = context.finishReplacement(this, s);
		}
		return s;
	}
	
	/**
	 * @param context The replacement context. If it has been determined that this object's sub-objects should be
	 * replaced, this method should return a new object constructed to include the replacements that have been found.
	 * Note <i>replacements</i> in this context may be null, in which case the effect upon this object should produce the effect
	 * of removing that object reference.
	 * On the other hand if no replacements have been found that would affect this object, <code>this</code> should be returned.
	 * @return the object to replace this object
	 */
	protected abstract DataSource wrapChildReplacements(DataSourceReplacementContext context);
}
