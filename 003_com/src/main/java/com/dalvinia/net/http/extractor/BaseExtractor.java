package com.dalvinia.net.http.extractor;

import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A base implementation of HttpExtractor, to be used by implementations of HttpExtractor.
 */
@SuppressWarnings("serial")
public abstract class BaseExtractor
extends BaseActor
implements Serializable, HttpExtractor
{
	/** Clients can assign a name to the instance by using the tag.  Tags
	 * are typically used when doing extract-before-defined binding or for
	 * debugging/interface purposes. */
    public void setTag (final String tag) { _tag = tag; }
    public String getTag() { return _tag; }

    /** Check if the tag of this <code>HttpExtractor</code> is equal to the given <code>String</code>. */
    public boolean isTagged (final String tag) { return tag.equals(_tag) ? true : false; }
    
    public String toString() { return getClass().getName(); }
    
    public String getSuperString()
    {
        // An empty string lets callers append the result unconditionally.
        if (_tag == null)
        {
            return "";
        }
        return ", tag=" + _tag;
    }
    
    @Deprecated
    public int getPriority() { return 100; }
    
    /**
     * The following is provided for extraction before bind.  Default implementation
     * is to suggest that the extractor does not depend on anything
     * in particular.  This should be the expected condition for a lot of
     * extractor types.
     * 
     * (non-Javadoc)
     * @see com.dalvinia.net.http.extractor.HttpExtractor#getDependencies()
     */
	public Set<DataSource> getDependencies()
	{
		// A named dependency becomes a single user-state source keyed by this extractor's upgraded
		// tag. Without one, the actor's own dependencies apply.
		String dependency = getDependantVariable(); 
		if (dependency != null)
		{
			return Collections.singleton((DataSource) new UserStateSource(
					DataSourceInitializer.upgradeTag(this),dependency));
		}
		else
		{
			return super.getDependencies();
		}
	}
	
	/**
	 * A helper method that allow extractors to advertise that they depend on
	 * a particular variable, rather than requiring a call to pass a dependency
	 * object to {@link #setDependencies(Set)}. By default, this method
	 * returns null, indicating no known dependency.  Instances
	 * may override this method, as well as override {@link #setDependencies(java.util.Set)},
	 * to indicate when specific variable dependencies exist.
	 * 
	 * @return the name of the variable on which this extractor depends.
	 */
	public String getDependantVariable()
	{
		return null;
	}

    public boolean isRequired() { return true; }
    
    /**
     * Each extractor should update the user_state to define the variable it extracts. If
     * the implementing class does not extract a variable, then null must be returned.
     * 
     * @return 	the name of the variable withing user_state this extractor extracts, or null
     * if no variable is extracted. 
     */
    public Set<String> getUserVariableNames()
	{
		final String var_name = getVariableName();
		// This returns an empty set, never null, when no variable is extracted.
		return var_name == null ? Collections.<String>emptySet() : Collections.singleton(var_name);
	}

    /**
     * Set this to true to show what is extracted from the HTTP response.
     */
    public static boolean _debug_show_extraction = DebugProperties.getDebugState("BaseExtractor.show_extraction");
    
    /**
     * An optional tag -- this is free-for-all system that users can attach
     * information to for debugging, tagging and identification purposes.
     */
    protected String _tag = null;

	/** (non-Javadoc)
	 * @see com.dalvinia.net.http.extractor.HttpExtractor#clone()
	 */
	public Object clone()
	{
		try {
			// The checked CloneNotSupportedException is rethrown unchecked, so callers need no
			// handler.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException("Clone not supported?");
		}
	}
	
    private static final long serialVersionUID = 1834514055575360496L;
}
