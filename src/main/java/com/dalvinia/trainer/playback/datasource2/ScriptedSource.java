/*
 * Produces its value by running a script against the backing user state of the assembler's
 * contextual user state, then writing the result's text as bytes. The user variables that the
 * script sets up are reported as its references; they are found lazily by initializing a scratch
 * UserState and wrapping each variable name in a UserStateSource. Replacing any of those
 * references is refused with an exception.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ScriptedSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{
   DatasourceScript _script;
   private transient Set<DataSource<Implementation>> _sources;

   static final long serialVersionUID = 8130234458205350534L;

   public ScriptedSource(DatasourceScript script)
   {
      // Starts a new context attributed to the operating-system user.
      this(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),script);
   }

   public ScriptedSource(DataSourceInitializer init, DatasourceScript script)
   {
      super(init);
      _script = script;
   }

   public void write(final Implementation assembler) throws OutOfDataError
   {
      final Object result = _script.getValue(assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState());
      // A null script result writes nothing.
      if (result == null) return;
      // String.getBytes() encodes with the platform default charset.
      assembler.getAssembler().write(result.toString().getBytes());
   }

   public DatasourceScript getScript()
   {
      return _script;
   }

   @Override
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      for (DataSource<Implementation> source : this.getReferences())
         if (replacements.hasReplacementFor(source))
            throw new DataSourceReplacementException("not implemented for ScriptedSource");
      return this;
   }

   @Override
   public Collection<DataSource<Implementation>> getReferences()
   {
      // The set is transient, so it is rebuilt on first use after deserialization as well as after
      // construction.
      if (_sources == null)
      {
         // the script's user variables are discovered by initializing a scratch user state
         final UserState user_state = new UserState();
         _script.initUserState(user_state);
         _sources = new HashSet<DataSource<Implementation>>();
         for (String name : user_state.getUserVariableNames())
            _sources.add(new UserStateSource<Implementation>(DataSourceInitializer.createAutomaticContext(), name));
      }
      return _sources;
   }

   @Override
   public String toString()
   {
      return TextFactory.getText("script");
   }
}
