package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A DataSource which gets its values by evaluating a script against
 * the user-state.
 */
@SuppressWarnings("unchecked")
public class ScriptedSource<Implementation extends IDataSourceAssembler>
                extends AbstractCompoundDataSource<Implementation>
{
    /**
     * The script used to transform the parameters into a value.
     */
    DatasourceScript _script;
    
    /**
     * The set of DataSources which we refer to (calculated dynamically
     * from the set of user-parameters).
     * 
     * Not serialized; rebuilt on demand.
     */
    private transient Set<DataSource<Implementation>> _sources;
    
    
    static final long serialVersionUID = 8130234458205350534L;

    /**
     * Create a DataSource whose value is set based on a script and
     * parameters specified by the user.
     */
    public ScriptedSource(final DatasourceScript script)
    {
        this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),
             script);
    }
    
    @SuppressWarnings("rawtypes")
    public ScriptedSource(final DataSourceInitializer init,
                          final DatasourceScript script)
    {
        super(init);
        
        _script = script;
    }

    @Override
    public void write(final Implementation assembler) throws OutOfDataError
    {
        // Write the appropriate bytes. 
        final Object result = _script.getValue(assembler.getAssembler()
                                                        .getContextualUserState()
                                                        .dubiousGetBackingUserState());
        // A null result writes nothing at all.
        if (result == null)
            return;
        
        // toString() is encoded with the platform default charset.
        assembler.getAssembler().write(result.toString().getBytes());
    }
    
    /**
     * @return the script used to transform the parameters into a value
     */
    public DatasourceScript getScript()
    {
        return _script;
    }
    
    /*
     * This DataSource doesn't have any child components - it is based on
     * what user-parameters exist, so there isn't anything it can replace.
     */
    @Override
    protected DataSource wrapChildReplacements(final DataSourceReplacementContext replacements)
    {
        // The only references are the UserStateSource entries built by getReferences. A
        // replacement for any of them is rejected with an exception; otherwise this instance is
        // returned unchanged.
        for (final DataSource<Implementation> source : getReferences())
        {
            /*
             * If any replacement would be applied, throw an exception.
             */
            if (replacements.hasReplacementFor(source))
                throw new DataSourceReplacementException("not implemented for ScriptedSource");
        }
        return this;
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        /*
         * Keep track of any sources to which this DataSource refers.
         * We can create more of them on demand.
         */
        if (_sources == null)
        {
            final UserState user_state = new UserState();
            _script.initUserState(user_state);
            
            _sources = new HashSet<DataSource<Implementation>>();
            
            for (final String name : user_state.getUserVariableNames())
            {
                _sources.add(new UserStateSource<Implementation>(DataSourceInitializer.createAutomaticContext(),
                                                                 name));
            }
        }
        
        return _sources;
    }

    @Override
    public String toString()
    {
        return TextFactory.getText("script");
    }    
}
