package com.dalvinia.trainer.playback.datasource2;

public abstract class AbstractCompoundDataSource<Implementation> 
extends AbstractDataSource<Implementation> 
implements CompoundDataSource<Implementation>
{
	private static final long serialVersionUID = 5448132134233768199L;

	/**
	@see {@link AbstractDataSource#AbstractDataSource(DataSourceInitializer)}
	 */
	public AbstractCompoundDataSource(DataSourceInitializer init) {
		super(init);
	}
	@Override
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> replacements) {
		// The base lookup covers a direct substitution of this source. Only when that leaves this
		// unchanged are the children rewritten.
		DataSource<Implementation> replacement = super.replaceReferences(replacements);

		if(replacement == this) {
			replacement = wrapChildReplacements(replacements);
			// Both the original and the rebuilt source are handed to the context, even when no
			// child changed and both are this.
			replacement = replacements.finishReplacement(this, replacement);
		}

		return replacement;
	}

	/**
	Return a representation of this DataSource after replacement of any
	<code>DataSource</code> referenced by this <code>DataSource</code>.
	Implementations of this method should never return <code>this</code> unless
	<code>replacements</code> has no entry for any values
	<code>this.getReferences()</code>
	@param replacements A mapping of <code>DataSource</code>s to their
	replacements
	@return A representation of this DataSource after <code>replacements</code>
	has been applied.
	 */
	protected abstract DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> replacements);
}
