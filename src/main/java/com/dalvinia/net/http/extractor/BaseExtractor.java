package com.dalvinia.net.http.extractor;

import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for implementing HTTP extractor actions.
 *
 */
public abstract class BaseExtractor extends BaseActor implements Serializable, HttpExtractor
{
    protected BaseExtractor(){}

    /**
     * Copy constructor for cloning.
     */

    protected BaseExtractor(BaseExtractor be)
    {
        // Only the tag is copied; subclasses copy their own state.
        _tag = be._tag;
    }


    public void setTag(String tag){ _tag = tag; }
    public String getTag(){ return _tag; }
    /**
     * tag must not be null. An untagged extractor never matches.
     */
    public boolean isTagged(String tag){ if (tag.equals(_tag)) return true; else return false; }


    public String toString(){ return getClass().getName(); }
    public String getSuperString()
    {
        // Subclasses append this to their own description, so an untagged extractor adds nothing.
        if (_tag == null) return "";
        else return ", tag=" + _tag;
    }
    protected String _tag = null;

    /**
     * @return Predefined priority order value
     */
    @Override
    @Deprecated
    public int getPriority(){ return 100; }

    // ========================================================================
    /**
     * Names of the user variables assigned by this extractor: the single
     * variable name, or none if there is no variable name.
     */

    @Override
    public Set<String> getUserVariableNames()
    {
        String var = getVariableName();
        Set<String> vars;
        if (var == null) {
            // Both sets returned here are immutable; callers must copy them before adding.
            vars = Collections.emptySet();
        }
        else {
            vars = Collections.singleton( var );
        }

        return vars;
    }


    @Override
    public Set<Object> getMatchComponents()
    {
        // Copied into a HashSet so the result can be changed without touching the immutable name
        // set.
        return new HashSet<Object>( getUserVariableNames() );
    }


    @Override
    public String getDependantVariable(){ return null; }

    @Override
    public Set<DataSource<Http>> getDependencies()
    {
        String depvar = getDependantVariable();
        // An extractor that reads a user variable reports that variable, through a
        // UserStateSource, as its only dependency.
        if (depvar != null) {
            return Collections.singleton( (DataSource<Http>) new UserStateSource<Http>( DataSourceInitializer.upgradeTag(this), depvar ) );
        }
        else {
            return super.getDependencies();
        }
    }


    // ========================================================================

    @Override
    public Object clone()
    {
        try { return super.clone(); }
        catch (CloneNotSupportedException e){ throw new RuntimeException("Clone not supported?", e); }
    }


    /**
     * Default indicator of extraction being marked as required.  Extractors
     * which have the ability to be marked as optional should override
     * this.
     *
     * @return {@code true}: this extractor has not been marked as optional
     */

    @Override
    public boolean isRequired(){ return true; }

    // ========================================================================
    public static boolean _debug_show_extraction = DebugProperties.getDebugState("BaseExtractor.show_extraction");

    private static final long serialVersionUID = 1834514055575360496L;
}
