/*
 * An undoable command that removes every data source matched by a selector from a set of test
 * cases. Execute makes three passes in order. The first rewrites each transaction's request data
 * source and feeds the resulting replacements into a shared context. The second applies that
 * context to the extractors, validators and transaction processors. The third applies it to each
 * test case's identities. Each pass records what it changed so doUndo can put the originals back,
 * and map is the filter both contexts consult.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A command that will remove {@link DataSource}s in multiple {@link HTTPTestCase}s.
 */
public class RemoveDataSourceCommand
   extends Command
   implements DataSourceReplacementContext.ReplacementFilter
{
   /**
    * These three start null and are filled by execute, so execute must run before doUndo.
    */
   List<RememberedDataSource> _remembered_sources;
   List<ActorAssociation<?>> _changed_actors;
   HashMap<HTTPTestCase,HashMap<String,Identity>> _remembered_identities;
   private final DataSourceSelector<DataSource> _selector;
   private final Collection<HTTPTestCase> _testcases;

   public RemoveDataSourceCommand(
      HTTPTestCase testcase,
      DataSourceSelector<DataSource> selector)
   {
      this(Collections.singleton(testcase),selector);
   }

   public RemoveDataSourceCommand(
      Collection<HTTPTestCase> testcases,
      DataSourceSelector<DataSource> selector)
   {
      super("Remove DataSources",HTTPTestCase.class);
      if (testcases == null)
         throw new NullPointerException("testcases");
      _testcases = testcases;
      if (selector == null)
         throw new NullPointerException("selector");
      _selector = selector;
   }

   public DataSource map(
      DataSource orig,
      DataSourceReplacementContext context)
   {
      // Null tells the replacement context to drop the source. An unselected source comes back as
      // the same instance, which callers detect by identity.
      if (_selector.select(orig))
         return null;
      return orig;
   }

   public void execute()
   {
      execute(new CommandEvent(this,CommandEvent.EXECUTE,getTargetClass()));
      
      _remembered_sources = new ArrayList<RememberedDataSource>();
      // A single context serves every actor and identity replacement. It is built without a
      // removal context and learns what to replace through suggestReplacements from each changed
      // request.
      final DataSourceReplacementContext actorcontext =
         new DataSourceReplacementContext(
            this,
            DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
            null);
      
      new TestCaseEnumerator(
         _testcases,
         new TestCaseEnumerationAdapter()
         {
            public void transaction(
               HttpTransaction txn,
               int number)
            {
               RequestDataSource request = txn.peekRequestDataSource();
               if (request == null)
                  return;
               // Each request gets a fresh context built around its own request, so removals are
               // resolved against that transaction.
               DataSourceReplacementContext requestcontext =
                  new DataSourceReplacementContext(
                     RemoveDataSourceCommand.this,
                     DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
                     new DataSourceRemovalContext(txn.getRequest()));
               RequestDataSource replaced = (RequestDataSource)request.replaceReferences(requestcontext);
               // The same instance means nothing in this request was selected, so nothing is
               // remembered or suggested.
               if (replaced == request)
                  return;
               // Recorded before the request is swapped, giving one undo entry per changed
               // transaction in the order the changes were made.
               _remembered_sources.add(new RememberedDataSource(txn));
               txn.setRequestDataSource(replaced);
               // Passing this request's replacements to the shared context makes the later actor
               // and identity passes replace references to the same sources consistently.
               actorcontext.suggestReplacements(requestcontext);
            }
         }).enumerate();

      _changed_actors = new ArrayList<ActorAssociation<?>>();
      new TestCaseEnumerator(
         _testcases,
         new TestCaseEnumerationAdapter()
         {
            public void transaction(
               HttpTransaction txn,
               int number)
            {
               processActors(txn,ActorListAccessor.EXTRACTORS);
               processActors(txn,ActorListAccessor.VALIDATORS);
               processActors(txn,ActorListAccessor.TRANSACTION_PROCESSORS);
            }
            
            private <A extends Actor> void processActors(HttpTransaction txn, ActorListAccessor<A> accessor)
            {
               ActorList<A> actors = accessor.getListFrom(txn);
               // Walking backwards means a removal never shifts an index still to be visited; e.g.
               // removing index 2 of three actors leaves 0 and 1 in place.
               for(int idx=(actors.size()-1); idx>=0; idx--)
               {
                  A actor = actors.get(idx);
                  if (actor == null)
                     continue;
                  // The cast checks that the replacement has the list's actor type, and a null
                  // result passes through it unchanged.
                  A replacement = accessor.getActorType().cast(actor.replaceReferences(actorcontext));
                  if (replacement == actor)
                     continue;
                  if (replacement == null)
                  {
                     // A negative index, -(idx + 1), records a removal; on undo the actor is
                     // inserted back at idx.
                     _changed_actors.add(new ActorAssociation(actors,-idx - 1,actor));
                     actors.removeActor(idx);
                  }
                  else
                  {
                     _changed_actors.add(new ActorAssociation(actors,idx,actor));
                     actors.setActor(idx,replacement);
                  }
               }
            }
         }).enumerate();
      
      // A copy of each identity map is kept before any identity is replaced, so undo has the old
      // values.
      _remembered_identities = new HashMap<HTTPTestCase,HashMap<String,Identity>>();
      for(HTTPTestCase tc:_testcases)
      {
         HashMap<String,Identity> old_idents = new HashMap<String, Identity>(tc.getIdentities());
         _remembered_identities.put(tc,old_idents);
         for(Map.Entry<String,Identity> i:tc.getIdentities().entrySet())
            tc.setIdentity(i.getKey(),i.getValue().replaceReferences(actorcontext));
      }
   }

   public void doUndo()
   {
      ListIterator<RememberedDataSource> datasourceit = _remembered_sources.listIterator(_remembered_sources.size());
      while(datasourceit.hasPrevious())
         datasourceit.previous().restore();
      _remembered_sources = null;
      
      // Reverse order is required: execute recorded changes from high to low index, e.g. on
      // [a,b,c] removing c (-3) then a (-1) leaves [b]. Undoing -1 first gives [a,b], then -3
      // gives [a,b,c]; undoing in forward order would insert at index 2 of [b].
      ListIterator<ActorAssociation<?>> actorit = _changed_actors.listIterator(_changed_actors.size());
      while(actorit.hasPrevious())
         actorit.previous().restore();
      _changed_actors = null;
      
      // Every remembered identity is written back under its original name.
      for(Map.Entry<HTTPTestCase,HashMap<String,Identity>> e:_remembered_identities.entrySet())
      {
         for(Map.Entry<String, Identity> i:e.getValue().entrySet())
            e.getKey().setIdentity(i.getKey(),i.getValue());
      }
   }
   
   public boolean referencesObject(Object o)
   {
      // True for the collection itself or for any test case inside it.
      if ((_testcases == o) || (_testcases.contains(o)))
         return true;
      return false;
   }

   /**
    * One undoable actor change. A negative index -(idx + 1) means the actor was removed from idx;
    * otherwise it was replaced at that index.
    */
   static class ActorAssociation<A extends Actor>
   {
      private final int _index;
      private final ActorList<A> _actors;
      private final A _actor;

      ActorAssociation(
         ActorList<A> actors,
         int index,
         A actor)
      {
         _actors = actors;
         _index = index;
         _actor = actor;
      }

      public void restore()
      {
         // For a removal, at = -index - 1; the actor is appended and entries from at onward shift
         // up one. E.g. index -2 on [a,c] gives at = 1: [a,c,b], then [a,c,c], then [a,b,c].
         if (_index < 0)
         {
            final int at = -_index - 1;
            _actors.addActor(_actor);
            for (int i = _actors.size() - 1; i > at; --i)
               _actors.setActor(i,_actors.get(i - 1));
            _actors.setActor(at,_actor);
         }
         else
            _actors.setActor(_index,_actor);
      }
   }
}
